/*
 * Screens for parents and for a child's profile, built from the shared Sb design composables. Each
 * one reads AppViewModel.state through collectAsState, so it recomposes whenever that state
 * changes. User actions leave the screen either as AppViewModel calls (credentials, Classroom
 * connection, backup, photos) or as onRoute and onBack callbacks, which leave navigation to the
 * caller. State that belongs to one screen only, such as typed credentials, a status message, the
 * setup step or a photo reload counter, is held in remember and is not written to the view model.
 * Screens that need a child look it up by id in the children list and handle a missing child
 * themselves.
 */
package com.ralmeza.studybuddy.ui.design

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CameraAlt
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ralmeza.studybuddy.AppViewModel
import com.ralmeza.studybuddy.account.ParentProfileUi
import com.ralmeza.studybuddy.account.ParentProfileViewModel
import com.ralmeza.studybuddy.config.ClassroomResult
import com.ralmeza.studybuddy.config.ClaudeLogin
import com.ralmeza.studybuddy.data.Conversations
import com.ralmeza.studybuddy.tutor.ChildProgress
import com.ralmeza.studybuddy.ui.BrandTokens
import com.ralmeza.studybuddy.ui.GoogleRestoreButton
import com.ralmeza.studybuddy.wire.KirtiFeed
import java.io.File

// Parent-side feature screens, one composable per feature.

@Composable fun ConversationsFeature(app: AppViewModel, onBack: () -> Unit) {
    val s by app.state.collectAsState()
    SbScreen(Audience.PARENT, "Conversations",
        "Everything Buddy and your child said. Voice is shown as text.", onBack) {
        // The empty message depends on the whole conversation list, not on any one child; cards
        // come from the per-child loop below.
        if (s.conversations.isEmpty())
            Body("No conversations yet. They appear here after your child talks to Buddy.")
        s.children.forEach { child ->
            val list = Conversations.forChild(s.conversations, child.id)
            // A child with no matching conversations gets no card at all, so children without
            // history are simply absent from the screen.
            if (list.isNotEmpty()) Pastel(Color.White) {
                ConversationsFeatureContent(child, list)
            }
        }
    }
}

// Provides the child band derived from this child's profile to the content.
@Composable fun CompositionBand(childId: String?, app: AppViewModel, content: @Composable () -> Unit) {
    val s by app.state.collectAsState()
    // If no child has this id, child is null and null is what bandFor receives.
    val child = s.children.find { it.id == childId }
    // Every composable inside content can read the band through LocalChildBand.current, as
    // ChildProfileFeature does for its SbScreen audience.
    CompositionLocalProvider(LocalChildBand provides bandFor(child), content = content)
}

// Classroom: store credentials on-device, attempt connection,
// show the status plainly.
@Composable fun ClassroomFeature(app: AppViewModel, onBack: () -> Unit) {
    val s by app.state.collectAsState()
    val cfg by app.effectiveConfig.collectAsState()
    // The typed username and password live only in this composition and are never put into app
    // state until Save is pressed.
    var user by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    // A null status means no message is shown; it holds the latest save or connect outcome.
    var status by remember { mutableStateOf<String?>(null) }
    SbScreen(Audience.PARENT, "Google Classroom", "Let Buddy see your child's assignments.", onBack) {
        Body("The login is encrypted on this phone and never shown again.")
        // The saved-login line is driven by the persisted classroom status, while the fields below
        // always start empty.
        if (s.classroom.status == "saved") StatusLine("✓", "A Classroom login is saved on this phone.")
        Field("Classroom username or email", user, { user = it })
        Field("Classroom password", pass, { pass = it }, secret = true)
        // Save stays disabled until both fields contain non-whitespace text.
        PrimaryButton("Save Classroom login", enabled = user.isNotBlank() && pass.isNotBlank()) {
            // The fields are cleared right after the credentials are handed to the view model, so
            // the password does not stay in screen state.
            app.saveClassroomCreds(user, pass); user = ""; pass = ""
            status = "Saved. The login is encrypted on this phone."
        }
        Eyebrow("Connection")
        // Connect is offered only once the effective config carries a connector URL; until then
        // the screen just shows a waiting note.
        if (cfg.classroom.connectorUrl == null) {
            Body("Waiting for the Study Buddy team to enable Classroom sync.")
        } else {
            SecondaryButton("Connect") {
                status = "Connecting…"
                // The callback replaces the interim "Connecting…" text with the outcome, for
                // example Items with titles ["Maths", "Art"] gives "Connected. Found: Maths, Art".
                app.connectClassroom { r ->
                    status = when (r) {
                        is ClassroomResult.Items -> if (r.titles.isEmpty()) "Connected. No assignments found yet."
                        else "Connected. Found: " + r.titles.joinToString(", ")
                        ClassroomResult.NotConfigured -> "Classroom sync is not ready yet. Please try again later."
                        // A null result is treated as a failed connection.
                        null -> "Could not connect. Please try again."
                    }
                }
            }
        }
        // Each outcome is passed to M11Status, which renders it through the Body lambda.
        status?.let { M11Status(it) { msg -> Body(msg) } }
    }
}

// Family settings: parent profile, AI engine, usage, plan, privacy,
// reminders, Classroom and backup.
@Composable fun FamilyAccountFeature(app: AppViewModel, onRoute: (String) -> Unit, onBack: () -> Unit, onChildProfiles: () -> Unit, onEmailSignIn: () -> Unit = {}) {
    val s by app.state.collectAsState()
    val ctx = LocalContext.current
    // Parent-profile strip
    val profileVm: ParentProfileViewModel = viewModel()
    // viewModel() returns the ParentProfileViewModel scoped to the current ViewModelStoreOwner, so
    // its ui state outlives recomposition of this screen.
    val profileUi by profileVm.ui.collectAsState()
    SbScreen(Audience.PARENT, "Family account", "AI engine, plan and privacy", onBack) {
        // Input, clear and save go straight to the profile view model; only sign-in is left to the
        // caller through onEmailSignIn.
        ParentMobileCard(
            ui = profileUi,
            onInput = profileVm::onInput,
            onSave = { profileVm.save() },
            onClear = profileVm::clear,
            onSignIn = onEmailSignIn,
        )
        ItemCard(
            "AI engine",
            if (s.llm.provider == "study_buddy") "Study Buddy · Included" else "Your own key",
            icon = SbIcon.CHEVRON, onClick = { onRoute("P17") }
        )
        ItemCard("Usage", "Sessions and allowance", icon = SbIcon.CHEVRON, onClick = { onRoute("P18") })
        ItemCard("Plan & billing", "Parent-only subscription settings", icon = SbIcon.CHEVRON, onClick = { onRoute("P19") })
        ItemCard("Privacy & data", "Export, retention and deletion", icon = SbIcon.CHEVRON, onClick = { onRoute("P20") })
        ItemCard("Reminders", "Homework, recall and play reminders", icon = SbIcon.CHEVRON, onClick = { onRoute("P24") })
        ItemCard(
            "Google Classroom",
            if (s.classroom.status == "saved") "Login saved" else "Connect your child's Classroom",
            icon = SbIcon.CHEVRON, onClick = { onRoute("classroom") }
        )
        // Backup: cloud backup when cloud sync is enabled; a local export otherwise.
        Eyebrow("Backup")
        // The cloudSyncEnabled flag chooses between two backup sets: a cloud backup, restore-code
        // sharing and Google restore, or a single local export shared as text.
        if (app.cloudSyncEnabled) {
            SecondaryButton("Back up to cloud now") {
                app.backupNow { ok ->
                    Toast.makeText(ctx, if (ok) "Backed up to the cloud." else "Backup failed. Try again.", Toast.LENGTH_SHORT).show()
                }
            }
            // The restore-code button is hidden while familyId is blank, so an empty code is never
            // shared.
            if (s.familyId.isNotBlank()) SecondaryButton("Share my restore code", icon = SbIcon.SHARE) {
                shareText(ctx, "Study Buddy restore code: " + s.familyId)
            }
            GoogleRestoreButton(app)
        } else {
            SecondaryButton("Share a local backup", icon = SbIcon.SHARE) { shareText(ctx, app.exportBackup()) }
            Body("Cloud backup turns on once the service is set up. A local backup is available now.")
        }
        // rememberUpdatedState wraps the current state in a State object that always holds the
        // latest s, which the toggle receives instead of a plain snapshot.
        Pastel(Color.White) { with(FamilyAccountFeatureJingleToggle(app, rememberUpdatedState(s))) { invoke() } }
        ItemCard("App tour", "Show the parent tutorial again", icon = SbIcon.PLAY, onClick = { app.replayTutorial() })
        ItemCard("Child profiles", "Go back to Who's learning today?", icon = SbIcon.HOME, onClick = onChildProfiles)
        Centered("Study Buddy · Version 0.2.17 (25)")
    }
}

// Parent-profile strip. Two states: not signed in (a sign-in prompt), or
// signed in (email and mobile-number capture).
@Composable fun ParentMobileCard(
    ui: ParentProfileUi,
    onInput: (String) -> Unit,
    onSave: () -> Unit,
    onClear: () -> Unit,
    onSignIn: () -> Unit,
) {
    Eyebrow("Parent profile")
    // Signed-out parents see only the sign-in card; the mobile-number form needs a signed-in
    // email.
    if (!ui.signedIn) {
        ItemCard(
            "Sign in with email",
            "Add your email to back up this family. A mobile number can be added after that.",
            accent = BrandTokens.butter, icon = SbIcon.LOCK, onClick = onSignIn
        )
        // An early return is allowed here because this composable returns Unit; nothing below it
        // composes while signed out.
        return
    }
    Pastel(Color.White) {
        StatusLine("✉", "Signed in as " + ui.email)
        Field(
            "Mobile number (optional)", ui.input, onInput,
            placeholder = "+91 98765 43210", error = ui.error, keyboard = KeyboardType.Phone
        )
        Body("Only for contacting you about your family account. You always sign in with your email.")
        // Save is enabled when nothing is saving or loading and either some input is typed or a
        // number is already saved, so a blank field can still be saved over an existing number.
        PrimaryButton(
            "Save mobile number",
            loading = ui.saving, loadingLabel = "Saving…",
            enabled = !ui.saving && !ui.loading && (ui.input.isNotBlank() || ui.savedMobile != null),
            onClick = onSave
        )
        // Remove calls onClear and then onSave in that order, and is disabled while a save is in
        // progress.
        if (ui.savedMobile != null) SecondaryButton("Remove mobile number", enabled = !ui.saving, onClick = { onClear(); onSave() })
        ui.message?.let { StatusLine("✓", it) }
    }
}

// Child and device hub: details, buddy, favourites, PIN, homework setup and
// reports, and profile deletion.
@Composable fun ChildDeviceFeature(app: AppViewModel, childId: String, onRoute: (String) -> Unit, onBack: () -> Unit) {
    val s by app.state.collectAsState()
    val child = s.children.find { it.id == childId }
    SbScreen(Audience.PARENT, child?.name ?: "Child", "Profile and this device", onBack) {
        // return@SbScreen leaves only the content lambda, so the screen frame and title ("Child")
        // still show around the message.
        if (child == null) { Body("This profile is not on this phone."); return@SbScreen }
        ItemCard("Details", "Name, date of birth, class and school", icon = SbIcon.CHEVRON, onClick = { onRoute("P05") })
        // The subtitle is the teacher name that KirtiFeed reports for this child id.
        ItemCard("Buddy", KirtiFeed.teacherOf(child.id), icon = SbIcon.CHEVRON, onClick = { onRoute("P06") })
        // joinToString uses ", " between interests; an empty list yields an empty string, which
        // ifBlank replaces with the placeholder.
        ItemCard("Favourites & colours", child.interests.joinToString().ifBlank { "None chosen yet" }, icon = SbIcon.CHEVRON, onClick = { onRoute("P07") })
        // A PIN still at its default gets a highlighted prompt to change it.
        if (child.pinDefaulted) ItemCard("Change PIN", "${child.name}'s PIN is 1234 for now. Choose four new numbers.", icon = SbIcon.LOCK, accent = BrandTokens.butter, onClick = { onRoute("P09") })
        else ItemCard("Change PIN", "Choose four new numbers with ${child.name}", icon = SbIcon.LOCK, onClick = { onRoute("P09") })
        ItemCard("Set up homework", "Bring in homework, build questions, set the reminder", icon = SbIcon.CHEVRON, onClick = { onRoute("setup") })
        ItemCard("Homework reports", "${child.name}'s marked sheets, attempts and highlights", icon = SbIcon.CHEVRON, onClick = { onRoute("kirti-reports") })
        // The toggle receives a State holding the latest app state rather than a copy taken at
        // this composition.
        Pastel(Color.White) { ChildDeviceFeatureToggle(child, app, rememberUpdatedState(s)) }
        TextLink("Delete ${child.name}'s profile") { onRoute("P21") }
    }
}

// My profile: the child's photo, what Buddy knows, and the child's interests.
@Composable fun ChildProfileFeature(app: AppViewModel, childId: String, onBack: () -> Unit, nav: @Composable () -> Unit) {
    val ctx = LocalContext.current
    val s by app.state.collectAsState()
    // If the child is not found, the whole screen composes nothing, including the photo launchers
    // below.
    val child = s.children.find { it.id == childId } ?: return
    val summary = ChildProgress.summary(child, s.homework)
    // Camera and gallery both write to the same file path, so photoRef may not change after a new
    // photo; bumping this counter is what forces the preview below to reload.
    var photoVersion by remember { mutableStateOf(0) }

    // TakePicture writes into the Uri from cameraUri(), and ok tells whether the camera app saved
    // a picture there; only then is that file's path recorded.
    val takePhoto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) { app.setChildPhoto(childId, profileFile(ctx, childId).absolutePath); photoVersion++ }
    }
    // GetContent returns null when the picker is cancelled, and then nothing changes.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            val dest = profileFile(ctx, childId)
            // Any exception while opening or copying the picked image leaves the stored photo
            // unchanged; on success the picked image overwrites the profile file.
            if (runCatching { ctx.contentResolver.openInputStream(uri)?.use { src -> dest.outputStream().use { src.copyTo(it) } } }.isSuccess) {
                app.setChildPhoto(childId, dest.absolutePath); photoVersion++
            }
        }
    }
    // The preview is decoded again only when photoRef or photoVersion changes, using 600 as
    // loadPreview's size argument.
    val bitmap = remember(child.photoRef, photoVersion) { loadPreview(ctx, child.photoRef, 600) }
    // The band wrapper gives this screen a child-specific audience instead of Audience.PARENT.
    CompositionBand(childId, app) {
        SbScreen(LocalChildBand.current, "My profile", child.name, onBack, bottomBar = nav) {
            // Target file for the camera, shared through the app's FileProvider.
            fun cameraUri(): Uri =
                FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", profileFile(ctx, childId))

            // Tapping the photo opens the camera; the gallery icon picks an existing image.
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                BoxWithConstraints(Modifier.size(184.dp).sbTestTag("channel-profile-photo"), contentAlignment = Alignment.Center) {
                    // The surface is the smaller constrained side, 184.dp unless the parent allows
                    // less, so the card stays square.
                    val surface = minOf(maxWidth, maxHeight)
                    // The whole card is a camera tap target; each tap requests a fresh content Uri
                    // for the same file.
                    Card(modifier = Modifier.fillMaxSize().clickable { takePhoto.launch(cameraUri()) }, originSize = 88.dp, surfaceSize = surface, innerPadding = 0.dp, color = BrandTokens.cream, shadow = true, origin = listOf(BrandTokens.duckgold, BrandTokens.peach, BrandTokens.grape)) {
                        if (bitmap != null) Image(bitmap, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                        else {
                            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally, ) {
                                Icon(Icons.Outlined.CameraAlt, null, tint = BrandTokens.inkSoft, modifier = Modifier.size(28.dp))
                                Body("ADD PHOTO", title = true, color = BrandTokens.inkSoft)
                            }
                        }
                    }
                }
            }
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                Row(Modifier.clip(CircleShape), verticalAlignment = Alignment.CenterVertically) {
                    // Both small icons carry semantics descriptions and test tags, because the
                    // icons themselves pass a null content description.
                    Icon(Icons.Outlined.CameraAlt, null, tint = BrandTokens.ink, modifier = Modifier.size(18.dp).semantics { contentDescription = "Add child photo" }.sbTestTag("channel-profile-add-photo").clickable { takePhoto.launch(cameraUri()) })
                    Spacer(Modifier.size(22.dp))
                    Icon(Icons.Outlined.PhotoLibrary, null, tint = BrandTokens.ink, modifier = Modifier.size(18.dp).semantics { contentDescription = "Pick child photo" }.sbTestTag("channel-profile-pick-photo").clickable { pickPhoto.launch("image/*") })
                }
            }
            Body("This stays only on this device. It is the record of what ${child.name}'s homework already knows. Tap the photo to add it.")
            // What Buddy already knows, from data held on this device.
            Card(Modifier.fillMaxWidth(), originSize = 40.dp, surfaceSize = 200.dp, innerPadding = Space.M, color = Color.White, shadow = false, origin = listOf(BrandTokens.sage, BrandTokens.sageDeep)) {
                Eyebrow("What Buddy knows")
                Micro("COMPLETED LESSONS", progress = summary.questionsDone, target = summary.questionsTotal)
                Body("${summary.questionsDone} of ${summary.questionsTotal} questions done", color = BrandTokens.ink)
                // The target never drops below 1, so zero pages reads as 0 of 1 and three pages as
                // 3 of 3.
                Micro("HOMEWORK SHEETS", progress = summary.pages.size, target = maxOf(summary.pages.size, 1))
                if (summary.pages.isEmpty()) Body("No homework added yet.", color = BrandTokens.muted)
                else summary.pages.forEach { page -> Body("• ${page.title}", color = BrandTokens.ink) }
            }
            Micro("INTERESTS")
            // Each interest is shown as a pill with a small spacer under it, labelled by
            // interestLabel rather than by its raw value.
            if (child.interests.isEmpty()) Body("None chosen yet.")
            else child.interests.forEach { Pill(interestLabel(it)); Spacer(Modifier.height(Space.S)) }
        }
    }
}

// Three-step homework setup: bring in homework, build questions, set reminders.
@Composable fun SetupFlowFeature(app: AppViewModel, childId: String, onAddHomework: () -> Unit, onClassroom: () -> Unit, onBack: () -> Unit) {
    val s by app.state.collectAsState()
    val child = s.children.find { it.id == childId }
    // The step counts from 0 and is held with remember only, so it starts again at 0 each time
    // this screen enters composition.
    var step by remember { mutableStateOf(0) }
    // This screen reads serviceConfig directly, not the effectiveConfig flow used by
    // ClassroomFeature.
    val cfg = app.serviceConfig
    SbScreen(Audience.PARENT, "Set up homework", child?.name ?: "", onBack) {
        // StepBar receives a position counted from 1: step 0 shows as 1 of 3.
        StepBar(step + 1, 3)
        when (step) {
            0 -> {
                // The Classroom wording and the Connect button both depend on the same
                // classroom.enabled flag.
                ItemCard("Step 1: bring in homework",
                    if (cfg.classroom.enabled) "Google Classroom is available, or add by photo."
                    else "Add homework by photo or PDF. Your buddy reads the pages.", accent = BrandTokens.mint)
                SecondaryButton("Add homework now", icon = SbIcon.CAMERA, onClick = onAddHomework)
                if (cfg.classroom.enabled) {
                    SecondaryButton("Connect Google Classroom", onClick = onClassroom)
                }
                // Shown only when a Claude sign-in is configured.
                ClaudeLogin.signInUrl(cfg)?.let {
                    // The note appears only when ClaudeLogin.signInUrl returns a non-null URL for
                    // this config; the URL itself is not used here.
                    Body("Buddy's AI is connected through your Claude sign-in.")
                }
                PrimaryButton("Next") { step = 1 }
            }
            1 -> {
                ItemCard("Step 2: your buddy builds the questions",
                    "Your buddy reads each page and lists the questions in order. Your child checks them before they start talking.",
                    accent = BrandTokens.peach)
                PrimaryButton("Next") { step = 2 }
                TextLink("Back") { step = 0 }
            }
            else -> {
                // The else branch covers step 2, the only other value the buttons ever set.
                ItemCard("Step 3: when should Buddy remind ${child?.name ?: ""}?",
                    "Times shown in IST", accent = BrandTokens.butter)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.S),
                    verticalArrangement = Arrangement.spacedBy(Space.S)) {
                    // The hour pills get the child, the view model and the id; a tap on a pill is
                    // what stores the hour, so Done needs no save of its own.
                    with(SetupFlowHourPills(child, app, childId)) { invoke() }
                }
                // Done just returns. The reminder hour was already saved when its pill was tapped.
                PrimaryButton("Done", onClick = onBack); TextLink("Back") { step = 1 }
            }
        }
    }
}

// Where the child's photo is stored on this device.
internal fun profileFile(ctx: Context, childId: String): File =
    File(ctx.filesDir, "profile").apply { mkdirs() }.let { File(it, "$childId.jpg") }

/**
 * Turns a 24-hour value into 12-hour text, for example h=0 gives "12:00 am", h=12 gives "12:00 pm"
 * and h=13 with minute 5 gives "1:05 pm".
 */
internal fun hourLabel(h: Int, minute: Int = 0): String {
    // Hours 0 and 12 both leave a remainder of 0, and the line below shows that as 12.
    val hr = h % 12
    // %02d pads the minute to two digits, and am or pm depends only on whether h is below 12.
    return String.format("%d:%02d %s", if (hr == 0) 12 else hr, minute, if (h < 12) "am" else "pm")
}

// Opens a URL in the system browser; failures are ignored.
fun openUrl(context: Context, url: String) {
    // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context; runCatching swallows any
    // failure, for example when no app can handle the URL.
    runCatching {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}
