package com.ralmeza.studybuddy.nav

import android.Manifest
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.ralmeza.studybuddy.data.Limits
import com.ralmeza.studybuddy.kirti.LikesSync
import com.ralmeza.studybuddy.tutor.SessionCap
import com.ralmeza.studybuddy.ui.design.P07Interests
import com.ralmeza.studybuddy.ui.design.P08Rhythm
import com.ralmeza.studybuddy.ui.design.P09NumberPin
import com.ralmeza.studybuddy.ui.design.hourLabel

/** P07 Interests: picture grid + "Add your own" voice field. */
@Composable
fun P07Route(c: RouteCtx) {
    // The state starts from the flow once. Edits return to the flow only on Continue or Back.
    val selected = remember { mutableStateOf(c.flow.draftInterests) }
    val extra = remember { mutableStateOf("") }
    val hint = remember { mutableStateOf<String?>(null) }
    val listening = remember { mutableStateOf(false) }

    /** Splits what was said or typed into likes, matches each to an option and adds them. */
    fun addOwn(said: String) {
        val added = LikesSync.split(said).map { LikesSync.matchOption(it) }
        selected.value = selected.value + added
        extra.value = ""
        // The hint is cleared when nothing was matched.
        hint.value = if (added.isEmpty()) null else "Added: ${added.joinToString()}"
    }
    val own = c.engine.voice
    fun micTap() {
        when {
            listening.value -> {
                own.cancelListening()
                listening.value = false
            }
            // Voice needs both the permission and an available recognizer. Otherwise the hint
            // points to the pictures.
            c.context.hasPermission(Manifest.permission.RECORD_AUDIO) && own.listeningAvailable -> {
                listening.value = true
                hint.value = "Say what you love, like \"Chase and dinosaurs\"."
                own.listen(
                    onResult = { heard ->
                        listening.value = false
                        addOwn(heard)
                    },
                    onPartial = { hint.value = "Still listening…" },
                    onError = {
                        listening.value = false
                        hint.value = it
                    },
                )
            }
            else -> hint.value = "Voice needs the microphone. You can tap the pictures instead."
        }
    }
    P07Interests(
        selected = selected.value,
        addOwnText = extra.value,
        addOwnHint = hint.value,
        micActive = listening.value,
        onToggle = { e ->
            selected.value = if (e in selected.value) selected.value - e else selected.value + e
        },
        onAddOwnChange = { extra.value = it },
        onMicTap = ::micTap,
        onTypeIt = { if (extra.value.isNotBlank()) addOwn(extra.value) else hint.value = "Type one here, like \"dinosaurs\"." },
        onContinue = { c.flow.draftInterests = selected.value; c.go("P08") },
        onBack = { c.flow.draftInterests = selected.value; c.back() },
    )
}

/** P08 Rhythm: session length, quiet hours and reminder sounds. */
@Composable
fun P08Route(c: RouteCtx) {
    val draft = remember { mutableStateOf(c.flow.draft) }
    val editingQuiet = remember { mutableStateOf(false) }
    // This shows the class default, not the chosen minutes.
    val sessionStr = "Class ${draft.value.schoolClass} default · ${SessionCap.defaultMinutes(draft.value.schoolClass)} minutes"
    val quietStr = "${hourLabel(draft.value.quietStart)} - ${hourLabel(draft.value.quietEnd)}"
    P08Rhythm(
        sessionMinutes = draft.value.minutes,
        sessionStr = sessionStr,
        quietStr = quietStr,
        playReminders = draft.value.playReminders,
        onMinutesChange = { draft.value = draft.value.copy(minutes = it) },
        onEditQuiet = { editingQuiet.value = true },
        onPlayTestSound = { draft.value = draft.value.copy(playReminders = it) },
        onContinue = { c.flow.draft = draft.value; c.go("P09") },
        onBack = { c.flow.draft = draft.value; c.back() },
    )
    if (editingQuiet.value) {
        QuietDialog(draft.value.quietStart, draft.value.quietEnd,
            onPick = { s, e -> draft.value = draft.value.copy(quietStart = s, quietEnd = e) },
            onDismiss = { editingQuiet.value = false })
    }
}

@Composable
private fun QuietDialog(start: Int, end: Int, onPick: (Int, Int) -> Unit, onDismiss: () -> Unit) {
    val opts = listOf(19 to 6, 19 to 7, 20 to 7, 20 to 8, 21 to 7, 21 to 8)
        .map { it to "${hourLabel(it.first)} - ${hourLabel(it.second)}" }
    // The current pair is passed as the selection even when it is not one of the options.
    ChoiceDialog("Quiet hours", opts, start to end, { onPick(it.first, it.second) }, onDismiss)
}

/** P09 Set and confirm PIN: type twice, then save the child or the new PIN. */
@Composable
fun P09Route(c: RouteCtx) {
    // A target exists only in RESET_PIN mode. Otherwise the confirmed PIN creates a new child from
    // the draft.
    val resetTarget = if (c.flow.setupMode == SetupMode.RESET_PIN) c.managed else null
    val first = remember { mutableStateOf<String?>(null) }
    val entry = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }

    // The first confirm only stores the entry and clears the field. The second compares the two,
    // and a mismatch drops both so the parent starts over.
    fun confirm() {
        val firstPin = first.value
        if (firstPin == null) {
            first.value = entry.value; entry.value = ""
        } else if (firstPin != entry.value) {
            first.value = null; entry.value = ""
            error.value = "Those numbers were different. Let's start again."
        } else {
            val pin = entry.value
            if (resetTarget != null) {
                c.app.resetChildPin(resetTarget.id, pin)
                // Set back to ADD so a later setup adds a child instead of resetting this one's
                // PIN again.
                c.flow.setupMode = SetupMode.ADD
                c.back()
            } else {
                val d = c.flow.draft
                // Read before the save so the completion callback routes by the mode that started
                // this setup.
                val mode = c.flow.setupMode
                c.app.updateFamily { it.copy(reminderPrefs = it.reminderPrefs.copy(playSound = d.playReminders)) }
                c.app.addChildFromSetup(d.name, d.schoolClass, d.board, d.school, d.dob,
                    d.mascot, d.interests.toList(), d.palette,
                    Limits(d.minutes, d.quietStart, d.quietEnd),
                    pin) {
                    // The draft is cleared only once the child is added, so it survives until
                    // then.
                    c.flow.draft = ChildDraft()
                    // ADD mode lands on P11, and every other mode goes to C01.
                    c.reset(if (mode == SetupMode.ADD) "P11" else "C01")
                }
            }
        }
    }

    // Keys append up to four digits, "⌫" removes the last one, and any key clears the mismatch
    // message.
    P09NumberPin(
        entry = entry.value,
        confirmStep = first.value != null,
        error = error.value,
        childName = resetTarget?.name,
        onDigit = {
            entry.value = if (it == "⌫") entry.value.dropLast(1) else (entry.value + it).take(4)
            error.value = null
        },
        onConfirm = ::confirm,
        onBack = { c.back() },
    )
}
