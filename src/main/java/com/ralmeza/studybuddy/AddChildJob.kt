/*
 * Creates a basic child profile, binds it to a buddy bot and appends it to the family's children,
 * then calls onDone with no result.
 */
package com.ralmeza.studybuddy

import com.ralmeza.studybuddy.config.BuddyProvisioner
import com.ralmeza.studybuddy.data.ChildProfile
import com.ralmeza.studybuddy.data.Mascot
import com.ralmeza.studybuddy.data.Pins
import java.util.UUID

// Adds a new child, binding it to a buddy inside the same store update so
// the bot load is read from the state being updated.
internal class AddChildJob(
    private val name: String,
    private val schoolClass: Int,
    private val dob: String,
    private val school: String,
    private val mascot: Mascot,
    private val childPin: String,
    private val viewModel: AppViewModel,
    private val onDone: () -> Unit,
) {
    suspend fun execute() {
        // The id is a fresh random UUID, and name, date of birth and school are trimmed; fields
        // not passed here keep ChildProfile's defaults until the copy below adds the bot binding.
        val child = ChildProfile(
            id = UUID.randomUUID().toString(),
            name = name.trim(),
            schoolClass = schoolClass,
            dob = dob.trim(),
            school = school.trim(),
            mascot = mascot,
            pin = Pins.create(childPin),
            pinKind = "number",
        )
        viewModel.store.update { state ->
            val binding = BuddyProvisioner.attach(
                viewModel.serviceConfig.agentBots,
                viewModel.botLoad(state.children),
                child.id,
            )
            state.copy(
                children = state.children + child.copy(
                    botId = binding.botId,
                    agentId = binding.agentId,
                    buddyStatus = binding.status.name.lowercase(),
                ),
            )
        }
        // Runs only after the update has returned, so the new child is already in the store when
        // the caller continues.
        onDone()
    }
}
