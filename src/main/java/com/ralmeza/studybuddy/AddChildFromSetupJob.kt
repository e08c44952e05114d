/*
 * Builds a child profile from the setup form, binds it to a buddy bot inside one store update, and
 * then passes the new child's id to onDone. The id is made before the update so that the callback
 * can report it. The setup-only fields board, interests, limits and palette travel with the basic
 * ones.
 */
package com.ralmeza.studybuddy

import com.ralmeza.studybuddy.config.BuddyProvisioner
import com.ralmeza.studybuddy.data.ChildProfile
import com.ralmeza.studybuddy.data.Limits
import com.ralmeza.studybuddy.data.Mascot
import com.ralmeza.studybuddy.data.Pins
import java.util.UUID

// Like AddChildJob, with the extra setup fields; reports the new child's id.
internal class AddChildFromSetupJob(
    private val name: String,
    private val dob: String,
    private val school: String,
    private val childPin: String,
    private val schoolClass: Int,
    private val board: String,
    private val mascot: Mascot,
    private val interests: List<String>,
    private val limits: Limits,
    private val palette: String?,
    private val viewModel: AppViewModel,
    private val onDone: (String) -> Unit,
) {
    suspend fun execute() {
        // Name, date of birth and school are trimmed, and the PIN goes through Pins.create rather
        // than being kept as typed; the bot fields stay unset until the copy inside the update
        // fills them.
        val child = ChildProfile(
            id = UUID.randomUUID().toString(),
            name = name.trim(),
            schoolClass = schoolClass,
            dob = dob.trim(),
            board = board,
            school = school.trim(),
            mascot = mascot,
            interests = interests,
            pin = Pins.create(childPin),
            pinKind = "number",
            limits = limits,
            palette = palette,
        )
        viewModel.store.update { state ->
            val binding = BuddyProvisioner.attach(
                viewModel.serviceConfig.agentBots,
                viewModel.botLoad(state.children),
                child.id,
            )
            // The binding's status enum name is stored lowercased, so a constant FOO_BAR is kept
            // as foo_bar.
            state.copy(
                children = state.children + child.copy(
                    botId = binding.botId,
                    agentId = binding.agentId,
                    buddyStatus = binding.status.name.lowercase(),
                ),
            )
        }
        onDone(child.id)
    }
}
