package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.ralmeza.studybuddy.ui.design.P04Consent
import com.ralmeza.studybuddy.ui.design.P05CreateChild
import com.ralmeza.studybuddy.ui.design.dobLabel
import com.ralmeza.studybuddy.ui.design.formatDob
import com.ralmeza.studybuddy.ui.design.parseDob
import java.time.LocalDate

/**
 * Consent screen state lives only in this composable until confirm; nothing is saved before
 * onConfirm runs.
 */
@Composable
fun P04Route(c: RouteCtx) {
    // Consent toggles start from the saved consent flag.
    val voice = remember { mutableStateOf(c.family.consentGiven) }
    val photos = remember { mutableStateOf(c.family.consentGiven) }
    val ai = remember { mutableStateOf(c.family.consentGiven) }
    val keep = remember { mutableStateOf(c.family.keepAudio) }
    val details = remember { mutableStateOf(false) }
    // "all" turns all three on unless every one is already on, in which case it turns them all
    // off. Any key not listed toggles keep-audio.
    P04Consent(
        voice = voice.value,
        photos = photos.value,
        ai = ai.value,
        keepAudio = keep.value,
        showDetails = details.value,
        onToggle = { key ->
            when (key) {
                "voice" -> voice.value = !voice.value
                "photos" -> photos.value = !photos.value
                "ai" -> ai.value = !ai.value
                "all" -> { val on = !(voice.value && photos.value && ai.value); voice.value = on; photos.value = on; ai.value = on }
                else -> keep.value = !keep.value
            }
        },
        onToggleDetails = { details.value = !details.value },
        onConfirm = {
            // Record consent and the audio choice, then set up the first child.
            c.app.updateFamily { it.copy(consentGiven = true, keepAudio = keep.value) }
            // Start onboarding with an empty child draft (P05 reads it).
            c.flow.setupMode = SetupMode.ONBOARDING
            c.flow.draft = ChildDraft()
            if (c.family.parentPin == null) c.gate("P05") else c.go("P05")
        },
        onBack = { c.back() },
    )
}

@Composable
fun P05Route(c: RouteCtx) {
    // Editing an existing child prefills the form from its profile.
    val editing = c.flow.setupMode == SetupMode.EDIT
    // A null target makes saveChild create a new child (editingId = null) rather than update one.
    val target = if (editing) c.managed else null
    // Computed once per composition entry. In edit mode with no managed child, this falls back to
    // the flow draft.
    var draft by remember { mutableStateOf(target?.let { draftOf(it) } ?: c.flow.draft) }
    var nameError by remember { mutableStateOf<String?>(null) }
    var dobError by remember { mutableStateOf<String?>(null) }
    var dobOpen by remember { mutableStateOf(false) }
    var classOpen by remember { mutableStateOf(false) }

    P05CreateChild(
        name = draft.name,
        dobLabel = dobLabel(draft.dob),
        classLabel = "Class ${draft.schoolClass} / ${draft.board}",
        school = draft.school,
        nameError = nameError,
        dobError = dobError,
        editing = editing,
        onName = { draft = draft.copy(name = it); nameError = null },
        onPickDob = { dobOpen = true },
        onPickClass = { classOpen = true },
        onSchool = { draft = draft.copy(school = it) },
        onSave = {
            val err = validateChildDraft(draft.name)
            if (err != null) { nameError = err; return@P05CreateChild }
            if (parseDob(draft.dob) == null) { dobError = "Pick a date of birth"; return@P05CreateChild }
            val created = c.app.saveChild(draft, editingId = target?.id)
            if (editing) {
                // Editing keeps the roster and lands on the child's profile.
                c.app.selectChild(created.id)
                c.replaceAll("M01")
            } else {
                // Clearing setup mode and the draft keeps a later visit from reopening this
                // onboarding draft.
                c.flow.setupMode = null
                c.flow.clearDraft()
                // replaceAll leaves nothing on the stack to go back to.
                c.replaceAll("C02")
            }
        },
        onBack = { c.back() },
    )

    // With no parseable date, the picker opens seven years before today.
    if (dobOpen) DateDialog(parseDob(draft.dob) ?: LocalDate.now().minusYears(7), { draft = draft.copy(dob = formatDob(it)); dobError = null }, { dobOpen = false })
    // Eight options: classes 1 to 4, each with CBSE or ICSE, for example (2, "ICSE") labelled
    // "Class 2 / ICSE". Inside flatMap, c is the class number, not the RouteCtx.
    if (classOpen) ChoiceDialog(
        "Class & board",
        options = (1..4).flatMap { c -> listOf("CBSE", "ICSE").map { b -> (c to b) to "Class $c / $b" } },
        current = draft.schoolClass to draft.board,
        onChoose = { draft = draft.copy(schoolClass = it.first, board = it.second) },
        onDismiss = { classOpen = false },
    )
}
