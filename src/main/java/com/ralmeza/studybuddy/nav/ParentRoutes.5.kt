package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.ralmeza.studybuddy.data.ChildProfile
import com.ralmeza.studybuddy.history.HomeActions
import com.ralmeza.studybuddy.kirti.KirtiServices
import com.ralmeza.studybuddy.kirti.LikesSync
import com.ralmeza.studybuddy.tutor.SessionCap
import com.ralmeza.studybuddy.ui.design.P06ChooseBuddy
import com.ralmeza.studybuddy.ui.design.P07Interests

// Builds an editable draft from a saved child profile.
private fun draftOf(ch: ChildProfile) = ChildDraft(
    ch.name, ch.dob, ch.schoolClass, ch.board, ch.school, ch.mascot, ch.interests.toSet(), ch.palette,
    SessionCap.effectiveMinutes(ch.schoolClass, ch.limits.sessionMinutes),
    ch.limits.quietStartHour, ch.limits.quietEndHour,
)

@Composable
fun P06Route(c: RouteCtx) {
    val editing = c.flow.setupMode == SetupMode.EDIT
    // The saved child is only used in EDIT mode. Otherwise the choice always goes into the setup
    // draft, even when a child is managed.
    val managed = if (editing) c.managed else null
    // The start value is read once. Later changes to the child or draft do not reset the picker.
    var mascot by remember { mutableStateOf(managed?.mascot ?: c.flow.draft.mascot) }
    P06ChooseBuddy(
        selected = mascot,
        onSelect = { mascot = it },
        onNext = {
            if (managed != null) {
                c.app.updateChild(managed.id) { it.copy(mascot = mascot) }
                c.back()
            } else {
                c.flow.setDraft(c.flow.draft.copy(mascot = mascot))
                // When no next setup step is returned, the flow falls back to P07.
                c.go(HomeActions.nextSetupStep("P06", top = true) ?: "P07")
            }
        },
        onBack = { c.back() },
        editMode = editing,
    )
}

@Composable
fun P07Route(ctx: RouteCtx) {
    val editing = ctx.flow.setupMode == SetupMode.EDIT
    val managed = if (editing) ctx.managed else null
    var interests by remember { mutableStateOf(managed?.interests?.toSet() ?: ctx.flow.draft.interests) }
    var palette by remember { mutableStateOf(managed?.palette ?: ctx.flow.draft.palette) }
    var voiceMode by remember { mutableStateOf(false) }
    var voicePlaying by remember { mutableStateOf<String?>(null) }
    var ownInterest by remember { mutableStateOf("") }
    val voice = rememberVoice()

    fun addOwn(text: String) {
        val like = text.trim()
        // Duplicates are matched ignoring case, so "Maths" is not added when "maths" is already
        // selected. Input that is blank after trimming is dropped.
        val alreadyExists = interests.any { it.equals(like, ignoreCase = true) }
        if (like.isEmpty() || alreadyExists) return
        interests = interests + like
        // The newly added like is marked as the one playing.
        voicePlaying = like
        ownInterest = ""
    }

    // Sync likes saved on the buddy so they show pre-selected for this child.
    LaunchedEffect(managed?.id) {
        // Only an edited child has an id to fetch likes for. During setup nothing is synced.
        val id = managed?.id ?: return@LaunchedEffect
        val saved = runCatching {
            KirtiServices.ensureAuth(ctx.family.familyId)
            KirtiServices.api(ctx.context).profile(id).likes
        }.getOrNull()
        // Saved likes are only added to the current selection and never remove anything. If auth
        // or the fetch fails, the selection is left as it is.
        if (saved != null) interests = interests + LikesSync.matchOptions(saved)
    }

    P07Interests(
        selected = interests,
        palette = palette,
        voiceMode = voiceMode, playingLyricId = voicePlaying,
        onToggle = {
            interests = if (interests.contains(it)) interests - it else interests + it
        },
        onVoice = {
            voiceMode = true
            voice.listen(ctx.context) { heard ->
                voiceMode = false
                addOwn(heard)
            }
        },
        onPaletteChange = { palette = it },
        onNext = {
            if (managed != null) {
                // The child is saved locally before the likes are pushed to the buddy, then the
                // screen closes.
                ctx.app.updateChild(managed.id) { it.copy(interests = interests.toList(), palette = palette) }
                // Push the chosen interests to the buddy.
                LikesSync.push(ctx.context, ctx.family.familyId, managed.id, interests.toList())
                ctx.back()
            } else {
                ctx.flow.setDraft(ctx.flow.draft.copy(interests = interests, palette = palette))
                ctx.go(HomeActions.nextSetupStep("P07", top = true) ?: "P09")
            }
        },
        onBack = { ctx.back() },
        editMode = editing,
        ownLikeDraft = ownInterest,
        onOwnLikeDraftChange = { ownInterest = it },
        onAddOwnLike = { addOwn(ownInterest) },
        onSkip = if (managed == null) ({ ctx.go(HomeActions.nextSetupStep("P07", top = true) ?: "P09") }) else null,
        childName = managed?.name,
    )
}
