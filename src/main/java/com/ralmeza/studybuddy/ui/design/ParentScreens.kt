/*
 * Stateless Compose screens for the parent side, built on SbScreen with Audience.PARENT. Each
 * screen takes ready values, such as EmailSignInUi, DeleteChildUi or preference objects, and hands
 * every tap back through its callbacks. Three private helpers serve the PIN and code flows:
 * PinDots draws progress, Keypad reports raw key strings including "⌫", and ErrorText shows a
 * message only when there is one. The screens pass in lengths and stages and leave digit handling,
 * checking and submitting to the caller. Every primary and secondary button here passes
 * childTarget = false, and purgeDay formats the deletion dates for P20 and P21.
 */
package com.ralmeza.studybuddy.ui.design

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.ralmeza.studybuddy.account.DeleteChildStage
import com.ralmeza.studybuddy.account.DeleteChildUi
import com.ralmeza.studybuddy.account.EmailSignInStage
import com.ralmeza.studybuddy.account.EmailSignInUi
import com.ralmeza.studybuddy.account.PendingDeletion
import com.ralmeza.studybuddy.data.AccessibilityPrefs
import com.ralmeza.studybuddy.data.Mascot
import com.ralmeza.studybuddy.data.ReminderPrefs
import com.ralmeza.studybuddy.reminders.NotificationSlot
import com.ralmeza.studybuddy.ui.BrandTokens
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

// Parent screens P01–P27: each draws what its route hands it and reports taps through its actions.

// ── Shared pieces of the PIN and code screens ──────────────────────────────

/** Filled and empty dots for a PIN or code being typed. */
@Composable
private fun PinDots(filled: Int, total: Int) {
    // The semantics description states the count in words: 2 filled of 6 reads "2 of 6 entered",
    // so screen readers hear progress instead of each dot.
    Row(Modifier.fillMaxWidth().semantics { contentDescription = "$filled of $total entered" },
        horizontalArrangement = Arrangement.spacedBy(Space.M, Alignment.CenterHorizontally)) {
        // Dot i is filled when i < filled: with filled 2 and total 6, dots 0 and 1 take the action
        // colour and dots 2 to 5 the line colour.
        repeat(total) { i ->
            Box(Modifier.size(18.dp).clip(CircleShape).background(if (i < filled) BrandTokens.action else BrandTokens.line))
        }
    }
}

/** Number pad: digits 1–9, 0 and "⌫"; every tap reports its key. */
@Composable
private fun Keypad(onKey: (String) -> Unit) {
    // Same four-row layout as the child keypad, with a blank key keeping 0 in the middle column.
    listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("", "0", "⌫")).forEach { row ->
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Space.M)) {
            // Blank keys get a transparent background, no click handler and no description, so
            // they hold space but cannot be tapped. "⌫" is announced as "Delete", but onKey still
            // receives "⌫".
            row.forEach { k ->
                Box(
                    Modifier.weight(1f).height(56.dp).clip(RoundedCornerShape(Space.buttonRadius))
                        .background(if (k.isEmpty()) Color.Transparent else BrandTokens.lilac)
                        .then(if (k.isEmpty()) Modifier else Modifier.clickable(role = Role.Button) { onKey(k) })
                        .semantics { if (k.isNotEmpty()) contentDescription = if (k == "⌫") "Delete" else k },
                    contentAlignment = Alignment.Center,
                ) { Text(k, color = BrandTokens.ink, style = MaterialTheme.typography.titleLarge) }
            }
        }
    }
}

/**
 * Uses the theme's error colour. A null message draws nothing, so callers can pass ui.error
 * straight in.
 */
@Composable
private fun ErrorText(text: String?) {
    if (text != null) Text(text, color = MaterialTheme.colorScheme.error, style = smallStyle())
}

// ── P01–P10: open, account, consent, child setup, gate ─────────────────────

@Composable
fun P01Welcome(onNew: () -> Unit, onReturning: () -> Unit) {
    // The back action is null, so the first screen has no back arrow.
    SbScreen(Audience.PARENT, "Welcome to Study Buddy", "A calm homework buddy for your child. Set up takes a few minutes.", null) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) { BrandMark(120.dp) }
        PrimaryButton("I'm new here", childTarget = false, onClick = onNew)
        SecondaryButton("I already have an account", childTarget = false, onClick = onReturning)
    }
}

@Composable
fun P02EmailSignIn(
    ui: EmailSignInUi,
    returning: Boolean,
    onEmailChange: (String) -> Unit,
    onSend: () -> Unit,
    onGoogle: (() -> Unit)?,
    googleBusy: Boolean,
    onBack: () -> Unit,
    emailBusy: Boolean,
    onUseDeviceOnly: (() -> Unit)?,
) {
    // returning only swaps the greeting; the form is the same for new and returning parents.
    SbScreen(Audience.PARENT, if (returning) "Welcome back" else "Hello, grown-up", "We'll email you a 6-digit code.", onBack) {
        Field("Email address", ui.email, onEmailChange, placeholder = "you@example.com", error = ui.error, keyboard = KeyboardType.Email)
        // Send is enabled for any non-blank email and shows "Sending…" while emailBusy; checking
        // the format is left to the caller.
        PrimaryButton("Send code", enabled = ui.email.isNotBlank(), loading = emailBusy, loadingLabel = "Sending…", childTarget = false, onClick = onSend)
        // The Google button shows only when onGoogle is non-null, and while googleBusy it is
        // disabled with a busy label.
        if (onGoogle != null) SecondaryButton(if (googleBusy) "Signing in…" else "Continue with Google", enabled = !googleBusy, childTarget = false, onClick = onGoogle)
        if (onUseDeviceOnly != null) TextLink("Use Study Buddy on this phone only", onClick = onUseDeviceOnly)
    }
}

@Composable
fun P03CheckEmail(
    ui: EmailSignInUi,
    onKey: (String) -> Unit,
    onEnter: () -> Unit,
    onResend: () -> Unit,
    onBack: () -> Unit,
    onWrongEmail: () -> Unit,
) {
    SbScreen(Audience.PARENT, "Check your email", "Type the 6-digit code we sent to ${ui.email}.", onBack) {
        // The emailed code has six places, so the dots follow ui.code.length against 6.
        PinDots(ui.code.length, 6)
        ErrorText(ui.error)
        Keypad(onKey)
        // Continue is enabled only at exactly six characters, and shows "Checking…" while the
        // stage is Verifying.
        PrimaryButton("Continue", enabled = ui.code.length == 6, loading = ui.stage == EmailSignInStage.Verifying,
            loadingLabel = "Checking…", childTarget = false, onClick = onEnter)
        // While resendInSec is above 0, a countdown replaces the resend link: 12 shows "Send again
        // in 12 s". At 0 the link comes back.
        if (ui.resendInSec > 0) Centered("Send again in ${ui.resendInSec} s") else TextLink("Send the code again", onClick = onResend)
        TextLink("Wrong email?", onClick = onWrongEmail)
    }
}

@Composable
fun P04Consent(
    voice: Boolean,
    photos: Boolean,
    ai: Boolean,
    keepAudio: Boolean,
    showDetails: Boolean,
    onToggle: (String) -> Unit,
    onToggleDetails: () -> Unit,
    onConfirm: () -> Unit,
    onBack: () -> Unit,
) {
    SbScreen(Audience.PARENT, "Consent & privacy", "Choose what Buddy may use. You can change this later.", onBack) {
        // "Allow all" reads as on only when voice, photos and ai are all on; keepAudio is not part
        // of it. Each row reports its own key, "all", "voice", "photos", "ai" or "keep", to the
        // one onToggle.
        ToggleRow("Allow all", null, voice && photos && ai) { onToggle("all") }
        ToggleRow("Voice", "Buddy listens while your child talks to it.", voice) { onToggle("voice") }
        ToggleRow("Photos of homework", "Pages are read to build questions.", photos) { onToggle("photos") }
        ToggleRow("AI help", "Replies come from an AI engine, with the answer guard on.", ai) { onToggle("ai") }
        // The subtitle follows keepAudio, so the parent sees the current retention before changing
        // it.
        ToggleRow("Keep audio recordings", if (keepAudio) "Kept for 30 days." else "Deleted after transcription.", keepAudio) { onToggle("keep") }
        TextLink(if (showDetails) "Hide details" else "What is stored?", onClick = onToggleDetails)
        if (showDetails) Body("Study Buddy stores your child's profile, homework and conversations on this phone, and in your family backup when you sign in. Nothing is sold or shown to others.")
        PrimaryButton("I agree", childTarget = false, onClick = onConfirm)
    }
}

@Composable
fun P05CreateChild(
    name: String,
    dobLabel: String,
    classLabel: String,
    school: String,
    nameError: String?,
    dobError: String?,
    editing: Boolean,
    onName: (String) -> Unit,
    onPickDob: () -> Unit,
    onPickClass: () -> Unit,
    onSchool: (String) -> Unit,
    onSave: () -> Unit,
    onBack: () -> Unit,
) {
    // editing switches the title and the button label; the same fields serve both create and edit.
    SbScreen(Audience.PARENT, if (editing) "Edit details" else "Create child", "Who is learning with Buddy?", onBack) {
        Field("Child's first name", name, onName, error = nameError)
        // A blank dobLabel shows "Pick a date". The date itself comes through onPickDob, with
        // dobError shown under the card.
        ItemCard("Date of birth", dobLabel.ifBlank { "Pick a date" }, icon = SbIcon.CHEVRON, onClick = onPickDob)
        ErrorText(dobError)
        ItemCard("Class & board", classLabel, icon = SbIcon.CHEVRON, onClick = onPickClass)
        Field("School (optional)", school, onSchool)
        PrimaryButton(if (editing) "Save" else "Continue", childTarget = false, onClick = onSave)
    }
}

@Composable
fun P06ChooseBuddy(selected: Mascot, onSelect: (Mascot) -> Unit, onNext: () -> Unit, onBack: () -> Unit, editMode: Boolean) {
    SbScreen(Audience.PARENT, "Choose a buddy", "Your child's learning friend.", onBack) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Space.M)) {
            // One equally weighted box per Mascot entry. The selected one gets the lilac
            // background and ", selected" after its enum name in the description.
            Mascot.entries.forEach { m ->
                Box(Modifier.weight(1f).clip(RoundedCornerShape(Space.cardRadius))
                    .background(if (m == selected) BrandTokens.lilac else BrandTokens.card)
                    .clickable(role = Role.Button) { onSelect(m) }
                    .semantics { contentDescription = if (m == selected) "${m.name}, selected" else m.name },
                    contentAlignment = Alignment.Center) { MascotImage(m, 120.dp) }
            }
        }
        PrimaryButton(if (editMode) "Save" else "Continue", childTarget = false, onClick = onNext)
    }
}

/** Colour themes offered for the child's screens. */
private val PALETTES = listOf("lilac" to BrandTokens.lilac, "mint" to BrandTokens.mint, "peach" to BrandTokens.peach, "butter" to BrandTokens.butter)

/**
 * The chips come from the offered lists plus whatever is already selected, and palette keys come
 * from PALETTES; every change goes back through a callback.
 */
@Composable
fun P07Interests(
    selected: Set<String>,
    palette: String?,
    voiceMode: Boolean,
    lastAddedLike: String?,
    onToggle: (String) -> Unit,
    onVoice: () -> Unit,
    onPaletteChange: (String?) -> Unit,
    onNext: () -> Unit,
    onBack: () -> Unit,
    editMode: Boolean,
    ownLikeDraft: String,
    onOwnLikeDraftChange: (String) -> Unit,
    onAddOwnLike: () -> Unit,
    onSkip: (() -> Unit)?,
    childName: String?,
) {
    // The subtitle names the child when childName is set, and otherwise says "your child".
    SbScreen(Audience.PARENT, "Interests & palette", childName?.let { "What does $it love?" } ?: "What does your child love?", onBack) {
        // distinct keeps the first occurrence, so the offered items keep their order and own likes
        // follow them, once each. A selected item that is also offered shows only once.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.S), verticalArrangement = Arrangement.spacedBy(Space.S)) {
            // Own likes added by voice or typing show with the offered ones.
            (CHARACTERS + INTERESTS + selected).distinct().forEach { Pill(interestLabel(it), it in selected) { onToggle(it) } }
        }
        Field("Add your own", ownLikeDraft, onOwnLikeDraftChange, placeholder = "dinosaurs")
        Row(horizontalArrangement = Arrangement.spacedBy(Space.S)) {
            Pill("Add", onClick = onAddOwnLike)
            // While voiceMode is on, the voice pill shows as selected and reads "Listening…";
            // onVoice handles both directions.
            Pill(if (voiceMode) "Listening…" else "Say it", voiceMode, onClick = onVoice)
        }
        // The confirmation line shows only after a like has been added.
        lastAddedLike?.let { Centered("Added: $it") }
        Eyebrow("Palette")
        Row(horizontalArrangement = Arrangement.spacedBy(Space.S)) {
            // Each pill is drawn in its own colour and reports its key string. A null palette
            // leaves no pill selected.
            PALETTES.forEach { (key, color) -> Pill(key, key == palette, container = color) { onPaletteChange(key) } }
        }
        PrimaryButton(if (editMode) "Save" else "Continue", childTarget = false, onClick = onNext)
        // Skip shows only when onSkip is given.
        if (onSkip != null) TextLink("Skip for now", onClick = onSkip)
    }
}

@Composable
fun P08Rhythm(
    sessionMinutes: Int,
    sessionStr: String,
    quietStr: String,
    playReminders: Boolean,
    onMinutesChange: (Int) -> Unit,
    onEditQuiet: () -> Unit,
    onPlayRemindersChange: (Boolean) -> Unit,
    onContinue: () -> Unit,
    onBack: () -> Unit,
) {
    SbScreen(Audience.PARENT, "Set the rhythm", "Short sessions work best.", onBack) {
        Eyebrow("Session length")
        Body(sessionStr)
        Row(horizontalArrangement = Arrangement.spacedBy(Space.S)) {
            // Only 10, 15 and 20 are offered here, while P15 can also cycle to 25; with 25, none
            // of these pills is selected.
            listOf(10, 15, 20).forEach { m -> Pill("$m min", m == sessionMinutes) { onMinutesChange(m) } }
        }
        ItemCard("Quiet hours", quietStr, icon = SbIcon.CHEVRON, onClick = onEditQuiet)
        ToggleRow("Reminder sounds", null, playReminders, onPlayRemindersChange)
        PrimaryButton("Continue", childTarget = false, onClick = onContinue)
    }
}

@Composable
fun P09NumberPin(
    entry: String,
    confirmStep: Boolean,
    error: String?,
    childName: String?,
    onDigit: (String) -> Unit,
    onConfirm: () -> Unit,
    onBack: () -> Unit,
) {
    // Falls back to "your child" when no name is known.
    val who = childName ?: "your child"
    // confirmStep changes the title and the button, so one screen serves first entry and re-entry.
    // Comparing the two entries is left to the caller.
    SbScreen(Audience.PARENT, if (confirmStep) "Type it again" else "Create picture-PIN", "Choose four numbers with $who.", onBack) {
        PinDots(entry.length, 4)
        ErrorText(error)
        Keypad(onDigit)
        // The button is enabled only at exactly four digits.
        PrimaryButton(if (confirmStep) "Save PIN" else "Next", enabled = entry.length == 4, childTarget = false, onClick = onConfirm)
    }
}

/** Parent PIN: create, confirm or unlock; four digits submit on their own. */
@Composable
fun P10ParentGate(
    pinLength: Int,
    mode: GateMode,
    error: String?,
    onKey: (String) -> Unit,
    onBiometric: (() -> Unit)?,
    onBack: (() -> Unit)?,
    onForgot: (() -> Unit)?,
) {
    // Each GateMode has its own title, and the when covers all three.
    val title = when (mode) {
        GateMode.UNLOCK -> "Grown-ups only"
        GateMode.CREATE -> "Create a parent PIN"
        GateMode.CONFIRM -> "Type the PIN again"
    }
    // Unlock asks for the existing PIN; create and confirm share one subtitle.
    SbScreen(Audience.PARENT, title, if (mode == GateMode.UNLOCK) "Type your parent PIN." else "Four numbers only you know.", onBack) {
        // There is no submit button, so acting on the fourth digit has to happen in the caller's
        // onKey.
        PinDots(pinLength, 4)
        ErrorText(error)
        Keypad(onKey)
        // The fingerprint and forgot options show only when their callbacks are non-null, so the
        // caller can hide them per mode.
        if (onBiometric != null) SecondaryButton("Use fingerprint", childTarget = false, onClick = onBiometric)
        if (onForgot != null) TextLink("Forgot PIN?", onClick = onForgot)
    }
}

// ── P11–P16: parent home, handover, settings, schedule, rewards ────────────

@Composable
fun P11ParentHome(
    studyDay: String,
    children: List<ParentChildRow>,
    kirtiReply: String?,
    homeworkStatus: List<String>,
    notificationsOff: Boolean,
    onOpenChild: (String) -> Unit,
    onOpenHandover: () -> Unit,
    onAddChild: () -> Unit,
    onTurnOnReminders: () -> Unit,
    onBackToProfiles: () -> Unit,
    kirtiBanner: String?,
    onKirtiReport: () -> Unit,
    onKirtiHomework: () -> Unit,
    onKirtiHistory: (() -> Unit)?,
    liveChip: @Composable () -> Unit,
    resetPinFor: List<Pair<String, String>>,
    onResetChildPin: (String) -> Unit,
    bottomBar: @Composable () -> Unit,
) {
    // No back action here; studyDay is the subtitle and bottomBar the caller's navigation.
    SbScreen(Audience.PARENT, "Your children", studyDay, null, bottomBar = bottomBar) {
        liveChip()
        if (notificationsOff) ItemCard("Turn on reminders", "Notifications are off, so homework reminders can't reach you.", accent = BrandTokens.butter, icon = SbIcon.CHEVRON, onClick = onTurnOnReminders)
        // Each card's second line joins status and parentOnly with a line break and skips nulls,
        // so both null give an empty line. A tap opens that child by id.
        children.forEach { row ->
            ItemCard("${row.name} · ${row.classLabel}", listOfNotNull(row.status, row.parentOnly).joinToString("\n"), icon = SbIcon.CHEVRON, onClick = { onOpenChild(row.id) })
        }
        // One card per (id, name) pair in resetPinFor; a tap reports only the id.
        resetPinFor.forEach { (id, name) ->
            ItemCard("Change $name's PIN", "$name's PIN is 1234 for now.", accent = BrandTokens.butter, icon = SbIcon.LOCK, onClick = { onResetChildPin(id) })
        }
        if (kirtiBanner != null) ItemCard("Latest report", kirtiBanner, accent = BrandTokens.mint, icon = SbIcon.CHEVRON, onClick = onKirtiReport)
        kirtiReply?.let { Pastel(BrandTokens.lilac) { Body(it) } }
        // Each homework status string becomes its own bulleted line.
        homeworkStatus.forEach { StatusLine("•", it) }
        PrimaryButton("Add homework", childTarget = false, onClick = onKirtiHomework)
        // The history button shows only when onKirtiHistory is given.
        if (onKirtiHistory != null) SecondaryButton("Homework history", childTarget = false, onClick = onKirtiHistory)
        SecondaryButton("Today's handover", childTarget = false, onClick = onOpenHandover)
        SecondaryButton("Add a child", childTarget = false, onClick = onAddChild)
        TextLink("Back to child profiles", onClick = onBackToProfiles)
    }
}

@Composable
fun P12Handover(
    childLine: String,
    title: String,
    handover: String,
    levels: String,
    ask: String,
    recall: String,
    history: List<String>,
    showHistory: Boolean,
    onToggleHistory: () -> Unit,
    onShare: () -> Unit,
    onBack: () -> Unit,
    kirtiSubtitle: String?,
    onKirtiReport: () -> Unit,
    nav: @Composable () -> Unit,
) {
    SbScreen(Audience.PARENT, "Handover", childLine, onBack, bottomBar = nav) {
        // Each Pastel groups its own heading with its text.
        Pastel(BrandTokens.lilac) { Body(title, title = true); Body(handover) }
        Body(levels)
        Pastel(BrandTokens.butter) { Eyebrow("Ask tonight"); Body(ask) }
        Body(recall)
        if (kirtiSubtitle != null) ItemCard("Homework report", kirtiSubtitle, icon = SbIcon.CHEVRON, onClick = onKirtiReport)
        SecondaryButton("Share", childTarget = false, onClick = onShare)
        // The history link shows only when there are earlier sessions, and its label follows
        // showHistory.
        if (history.isNotEmpty()) TextLink(if (showHistory) "Hide earlier sessions" else "Earlier sessions", onClick = onToggleHistory)
        if (showHistory) history.forEach { Body(it) }
    }
}

@Composable
fun P14Settings(
    childName: String,
    family: List<Pair<String, String>>,
    selectedChildId: String?,
    onPickChild: (String) -> Unit,
    onPick: (String) -> Unit,
    onSwitchProfile: () -> Unit,
    onSignIn: (() -> Unit)?,
    onSendReport: () -> Unit,
    crashReportStatus: String?,
    alwaysListen: Boolean,
    onToggleListen: () -> Unit,
    onNav: @Composable () -> Unit,
) {
    // A blank childName shows "Family" as the subtitle.
    SbScreen(Audience.PARENT, "Settings", childName.ifBlank { "Family" }, null, bottomBar = onNav) {
        // Child pills appear only when the family has more than one child; the pill whose id
        // equals selectedChildId is selected.
        if (family.size > 1) FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.S)) {
            family.forEach { (id, name) -> Pill(name, id == selectedChildId) { onPickChild(id) } }
        }
        // Each pair is the key sent to onPick and the label shown; the list order is the order on
        // screen.
        listOf(
            "subjects" to "Subjects & interests", "rhythm" to "Schedule & reminders", "rewards" to "Rewards",
            "teacher" to "Buddy settings", "accessibility" to "Accessibility", "activities" to "Activities",
            "child" to "Child & device", "family" to "Family account",
        ).forEach { (key, label) -> ItemCard(label, null, icon = SbIcon.CHEVRON, onClick = { onPick(key) }) }
        ToggleRow("Always listen", "Buddy listens without a tap on the mic.", alwaysListen) { onToggleListen() }
        if (onSignIn != null) SecondaryButton("Sign in", childTarget = false, onClick = onSignIn)
        SecondaryButton("Send a crash report", childTarget = false, onClick = onSendReport)
        crashReportStatus?.let { Centered(it) }
        TextLink("Switch profile", onClick = onSwitchProfile)
    }
}

@Composable
fun P15Schedule(
    studentName: String,
    sessionMinutes: Int,
    onCycleSession: (Int) -> Unit,
    schedule: List<NotificationSlot>,
    onAddSlot: () -> Unit,
    onEditSlot: (NotificationSlot) -> Unit,
    onDeleteSlot: (NotificationSlot) -> Unit,
    quietStart: Int,
    quietEnd: Int,
    notificationsAllowed: Boolean,
    homeworkNotifications: Boolean,
    playBreakLabel: String,
    onPlayBreak: () -> Unit,
    quietHoursLabel: String,
    onQuietHours: () -> Unit,
    stretchEnabled: Boolean,
    onStretchChange: (Boolean) -> Unit,
    onSave: () -> Unit,
    onBack: () -> Unit,
) {
    SbScreen(Audience.PARENT, "Schedule", studentName, onBack) {
        // Each tap moves to the next session length, wrapping round.
        val lengths = listOf(10, 15, 20, 25)
        // The next length is found by index: 15 is index 1, so a tap sends 20, and 25 wraps to 10.
        // A length not in the list has index -1, and -1 + 1 = 0 also gives 10.
        ItemCard("Session length", "$sessionMinutes minutes", icon = SbIcon.CHEVRON,
            onClick = { onCycleSession(lengths[(lengths.indexOf(sessionMinutes) + 1) % lengths.size]) })
        Eyebrow("Reminders")
        if (schedule.isEmpty()) Body("No reminders yet.")
        // Each slot row has an edit card filling the width and a Remove link beside it; both pass
        // back the whole slot.
        schedule.forEach { slot ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) { ItemCard("${slot.time} · ${slot.subject}", null, icon = SbIcon.CHEVRON, onClick = { onEditSlot(slot) }) }
                TextLink("Remove", centered = false, onClick = { onDeleteSlot(slot) })
            }
        }
        SecondaryButton("Add a reminder", childTarget = false, onClick = onAddSlot)
        // The note shows only when notifications are not allowed and there are reminders to send.
        if (!notificationsAllowed && schedule.isNotEmpty()) Body("Notifications are off. Saving asks to allow them.")
        if (!homeworkNotifications) Body("Homework reminders are off in reminder preferences.")
        ItemCard("Quiet hours", quietHoursLabel, icon = SbIcon.CHEVRON, onClick = onQuietHours)
        ItemCard("Play break", playBreakLabel, icon = SbIcon.CHEVRON, onClick = onPlayBreak)
        ToggleRow("Stretch breaks", null, stretchEnabled, onStretchChange)
        PrimaryButton("Save", childTarget = false, onClick = onSave)
    }
}

@Composable
fun P16Rewards(
    childName: String,
    rows: List<RewardRow>,
    title: String,
    forWhat: String,
    onTitle: (String) -> Unit,
    onForWhat: (String) -> Unit,
    onFulfil: (String) -> Unit,
    onAdd: () -> Unit,
    onBack: () -> Unit,
    onShopItems: () -> Unit,
) {
    SbScreen(Audience.PARENT, "Rewards", "Rewards $childName can earn.", onBack) {
        // Rows are drawn in P16RewardsComparator order, not in the order given.
        rows.sortedWith(P16RewardsComparator).forEach { r ->
            Pastel(Color.White) {
                Body("${r.symbol} ${r.title}", title = true)
                Body(r.status)
                // Mark fulfilled shows only for rewards that were requested and are not yet
                // fulfilled.
                if (r.requested && !r.fulfilled) PrimaryButton("Mark fulfilled", childTarget = false) { onFulfil(r.id) }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.S)) {
                    // Each assignment is a label, an on flag and an action. Tapping an on pill
                    // does nothing, so here an assignment can only be switched on.
                    r.assignments.forEach { (label, on, assign) -> Pill(label, on) { if (!on) assign() } }
                }
            }
        }
        Eyebrow("New reward")
        Field("Reward", title, onTitle, placeholder = "Park trip")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.S)) {
            // EARNED_THROUGH gives key and label pairs. The pill whose key equals forWhat is
            // selected, and a tap reports the key.
            EARNED_THROUGH.forEach { (key, label) -> Pill(label, key == forWhat) { onForWhat(key) } }
        }
        // Adding needs only a non-blank title.
        PrimaryButton("Add reward", enabled = title.isNotBlank(), childTarget = false, onClick = onAdd)
        TextLink("Shop items", onClick = onShopItems)
    }
}

// ── P17–P27: engine, usage, plan, privacy, accessibility, recovery ─────────

@Composable
fun P17AiEngine(
    managed: Boolean,
    provider: String,
    onProvider: (String) -> Unit,
    keyDraft: String,
    onKeyDraft: (String) -> Unit,
    savedKeyHint: String?,
    keyNeedsAttention: Boolean,
    canMeteredMode: Boolean,
    onUseIncluded: () -> Unit,
    onSignInWithClaude: () -> Unit,
    onCheckFormat: () -> Unit,
    onSave: () -> Unit,
    onRemoveKey: (() -> Unit)?,
    onKeyNeedsAttention: () -> Unit,
    shareDiagnostics: Boolean,
    onShareDiag: () -> Unit,
    banner: String?,
    onBack: () -> Unit,
) {
    // managed picks the subtitle and whether the included-engine button shows below.
    SbScreen(Audience.PARENT, "AI engine", if (managed) "Study Buddy · Included" else "Your own key", onBack) {
        banner?.let { Pastel(BrandTokens.mint) { Body(it) } }
        P17AiEngineSection(canMeteredMode, onSignInWithClaude)
        if (!managed) SecondaryButton("Use the included engine", childTarget = false, onClick = onUseIncluded)
        Eyebrow("Your own key")
        Row(horizontalArrangement = Arrangement.spacedBy(Space.S)) {
            // Ids differ from labels here: "chatgpt" shows as OpenAI. The pill whose id equals
            // provider is selected.
            listOf("claude" to "Claude", "gemini" to "Gemini", "chatgpt" to "OpenAI").forEach { (id, label) -> Pill(label, id == provider) { onProvider(id) } }
        }
        savedKeyHint?.let { StatusLine("🔑", it) }
        if (keyNeedsAttention) ItemCard("Key needs attention", "The provider did not accept the saved key.", accent = BrandTokens.butter, icon = SbIcon.CHEVRON, onClick = onKeyNeedsAttention)
        // The key field uses the password keyboard and secret display.
        Field("API key", keyDraft, onKeyDraft, keyboard = KeyboardType.Password, secret = true)
        // Both checking and saving need a non-blank draft.
        SecondaryButton("Check format", enabled = keyDraft.isNotBlank(), childTarget = false, onClick = onCheckFormat)
        PrimaryButton("Save key", enabled = keyDraft.isNotBlank(), childTarget = false, onClick = onSave)
        if (onRemoveKey != null) TextLink("Remove my key", onClick = onRemoveKey)
        ToggleRow("Share diagnostics", "Helps the team fix engine problems.", shareDiagnostics) { onShareDiag() }
    }
}

@Composable
fun P18Usage(
    periodLabel: String,
    sessionsThisMonth: Int,
    voiceUsed: Int,
    rolledNote: String,
    byokNote: String?,
    onUpgrade: () -> Unit,
    onBack: () -> Unit,
) {
    SbScreen(Audience.PARENT, "Usage", periodLabel, onBack) {
        Pastel(BrandTokens.lilac) {
            Body("Sessions this month: $sessionsThisMonth", title = true)
            Body("Children using voice: $voiceUsed")
        }
        Body(rolledNote)
        byokNote?.let { Body(it) }
        PrimaryButton("See plans", childTarget = false, onClick = onUpgrade)
    }
}

@Composable
fun P19Plan(
    currentLabel: String,
    features: String,
    price: String,
    tiers: List<Triple<String, String, List<String>>>,
    tierPickerOpen: Boolean,
    compareOpen: Boolean,
    statusNote: String,
    termsOpen: Boolean,
    terms: String,
    onToggleTiers: () -> Unit,
    onChooseTier: (String) -> Unit,
    onToggleCompare: () -> Unit,
    onToggleTerms: () -> Unit,
    onBack: () -> Unit,
) {
    SbScreen(Audience.PARENT, "Plan", currentLabel, onBack) {
        Pastel(BrandTokens.lilac) { Body(features); P19PlanPriceContent(price) }
        P19PlanHistorySection(statusNote)
        // One button opens and closes the tier picker, and its label follows tierPickerOpen.
        PrimaryButton(if (tierPickerOpen) "Close" else "Change plan", childTarget = false, onClick = onToggleTiers)
        if (tierPickerOpen) P19PlanTiersList(tiers, onChooseTier)
        TextLink(if (compareOpen) "Hide comparison" else "Compare plans", onClick = onToggleCompare)
        // Each Triple is read as name, price and perks, with the perks joined by commas after the
        // name and price.
        if (compareOpen) tiers.forEach { (name, tierPrice, perks) -> Body("$name · $tierPrice: ${perks.joinToString(", ")}") }
        TextLink(if (termsOpen) "Hide terms" else "Terms & licences", onClick = onToggleTerms)
        if (termsOpen) P19PlanTermsSection(terms)
    }
}

@Composable
fun P20Privacy(
    keepAudio: Boolean,
    onKeepAudio: (Boolean) -> Unit,
    pendingChildren: List<PendingDeletion>,
    exportExpanded: Boolean,
    onRestore: (String) -> Unit,
    onExportConversations: () -> Unit,
    onExportBackup: () -> Unit,
    onToggleExport: () -> Unit,
    onDeleteProfile: () -> Unit,
    onDeleteAll: () -> Unit,
    onBack: () -> Unit,
    notice: String?,
) {
    SbScreen(Audience.PARENT, "Privacy & data", "Export, retention and deletion", onBack) {
        notice?.let { Pastel(BrandTokens.mint) { Body(it) } }
        // The keep-audio row is built with its value and callback, and its Content is drawn here.
        with(P20PrivacyKeepAudioRow(keepAudio, onKeepAudio)) { Content() }
        // Each pending deletion gets a butter card with the child's name, the purge day and a
        // restore button for that entry.
        pendingChildren.forEach { p ->
            Pastel(BrandTokens.butter) {
                Body("${p.childName} will be deleted on ${purgeDay(p.purgeAt)}.")
                with(P20PrivacyRestoreButton(p, onRestore)) { Content() }
            }
        }
        ItemCard("Export", "Conversations and a backup file", icon = SbIcon.CHEVRON, onClick = onToggleExport)
        if (exportExpanded) {
            SecondaryButton("Conversations", childTarget = false, onClick = onExportConversations)
            SecondaryButton("Backup file", childTarget = false, onClick = onExportBackup)
        }
        SecondaryButton("Delete a child's profile", childTarget = false, onClick = onDeleteProfile)
        TextLink("Delete all data", onClick = onDeleteAll)
    }
}

/**
 * Formats epoch milliseconds as the day number and the short English month, in the phone's time
 * zone, with no year. The fixed ENGLISH locale keeps month names the same whatever language the
 * phone uses.
 */
private fun purgeDay(ms: Long): String =
    DateTimeFormatter.ofPattern("d MMM", Locale.ENGLISH).format(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()))

@Composable
fun P21DeleteProfile(
    ui: DeleteChildUi,
    onTyped: (String) -> Unit,
    onConfirmName: () -> Unit,
    onNeedHelp: () -> Unit,
    onDeleteKey: (String) -> Unit,
    onVerify: () -> Unit,
    onResend: () -> Unit,
    onCancel: () -> Unit,
    parentEmail: String,
    busy: Boolean,
) {
    // The back arrow cancels at any stage.
    SbScreen(Audience.PARENT, "Delete ${ui.childName}'s profile", null, onCancel) {
        // Three stages: the child's name is typed first, then a six-digit code, then the scheduled
        // notice. ui.typed holds the name in Confirm and the code in Verify.
        when (ui.stage) {
            DeleteChildStage.Confirm -> {
                Body("This removes ${ui.childName}'s homework, conversations and progress after a grace period. Type the name to go on.")
                Field("Child's name", ui.typed, onTyped)
                ErrorText(ui.error)
                // Continue needs a non-blank name. Checking that it matches is left to
                // onConfirmName, and the result is shown through ui.error.
                PrimaryButton("Continue", enabled = ui.typed.isNotBlank(), loading = busy, childTarget = false, onClick = onConfirmName)
                TextLink("I need help", onClick = onNeedHelp)
            }
            DeleteChildStage.Verify -> {
                Body("Type the 6-digit code we sent to $parentEmail.")
                PinDots(ui.typed.length, 6)
                ErrorText(ui.error)
                Keypad(onDeleteKey)
                PrimaryButton("Delete", enabled = ui.typed.length == 6, loading = busy, childTarget = false, onClick = onVerify)
                TextLink("Send the code again", onClick = onResend)
            }
            DeleteChildStage.Scheduled -> {
                // When purgeAt is null, the " on <day>" part is left out and the sentence still
                // reads.
                Body("${ui.childName}'s profile will be deleted${ui.purgeAt?.let { " on ${purgeDay(it)}" } ?: ""}. You can restore it until then in Privacy & data.")
                // Done reuses onCancel to leave the flow.
                PrimaryButton("Done", childTarget = false, onClick = onCancel)
            }
        }
    }
}

@Composable
fun P22Accessibility(childName: String, prefs: AccessibilityPrefs, onChange: (AccessibilityPrefs) -> Unit, onSave: () -> Unit, onBack: () -> Unit) {
    SbScreen(Audience.PARENT, "Accessibility", childName, onBack) {
        with(P22AccessibilityToggles(prefs, onChange)) { Content() }
        // The preview gets the child body text size and the current prefs, so changes show before
        // Save.
        Pastel(Color.White) { with(P22AccessibilityPreview(Audience.CHILD.bodySp, prefs)) { Content() } }
        PrimaryButton("Save", childTarget = false, onClick = onSave)
    }
}

@Composable
fun P23Recover(
    email: String,
    ui: EmailSignInUi,
    onSend: () -> Unit,
    onKey: (String) -> Unit,
    onEnter: () -> Unit,
    onResend: () -> Unit,
    onBack: () -> Unit,
) {
    SbScreen(Audience.PARENT, "Forgot parent PIN", "We'll email a code to ${email.ifBlank { "your account" }}.", onBack) {
        // With no email there is nowhere to send a code: only the message shows, and
        // return@SbScreen skips the rest of the content.
        if (email.isBlank()) {
            Body("Sign in with email first, so a code can reach you.")
            return@SbScreen
        }
        // EnterEmail shows only the send button. Any other stage shows code entry with the same
        // six-digit rules as P03.
        if (ui.stage == EmailSignInStage.EnterEmail) {
            ErrorText(ui.error)
            PrimaryButton("Email me a code", childTarget = false, onClick = onSend)
        } else {
            PinDots(ui.code.length, 6)
            ErrorText(ui.error)
            Keypad(onKey)
            PrimaryButton("Continue", enabled = ui.code.length == 6, loading = ui.stage == EmailSignInStage.Verifying, childTarget = false, onClick = onEnter)
            if (ui.resendInSec > 0) Centered("Send again in ${ui.resendInSec} s") else TextLink("Send the code again", onClick = onResend)
        }
    }
}

@Composable
fun P24Reminders(prefs: ReminderPrefs, allowed: Boolean, onChange: (ReminderPrefs) -> Unit, onSave: () -> Unit, onLater: () -> Unit) {
    // The back arrow and "Not now" both call onLater.
    SbScreen(Audience.PARENT, "Reminders", "Choose what Study Buddy reminds you about.", onLater) {
        with(P24RemindersToggles(prefs, onChange)) { Content() }
        if (!allowed) Body("Notifications are off. Saving asks to allow them.")
        PrimaryButton("Save", childTarget = false, onClick = onSave)
        TextLink("Not now", onClick = onLater)
    }
}

@Composable
fun P25ProviderAttention(
    provider: String,
    maskedKey: String,
    note: String?,
    onCheck: () -> Unit,
    onKeep: () -> Unit,
    onRemove: () -> Unit,
    onBack: () -> Unit,
) {
    SbScreen(Audience.PARENT, "Provider needs attention", "$provider · $maskedKey", onBack) {
        Body("Your $provider key could not be used. Until it works, Study Buddy's included engine answers.")
        note?.let { Pastel(BrandTokens.butter) { Body(it) } }
        SecondaryButton("Check again", childTarget = false, onClick = onCheck)
        PrimaryButton("Keep my key", childTarget = false, onClick = onKeep)
        TextLink("Remove my key", onClick = onRemove)
    }
}

@Composable
fun P26PaymentPending(
    chosenPlan: String,
    statusHint: String?,
    onCheckStatus: () -> Unit,
    onBackToPlans: () -> Unit,
    onReadTerms: () -> Unit,
    onBack: () -> Unit,
) {
    SbScreen(Audience.PARENT, "Payment not completed", chosenPlan, onBack) {
        Body("The $chosenPlan plan starts once a payment is confirmed.")
        statusHint?.let { Pastel(BrandTokens.butter) { Body(it) } }
        PrimaryButton("Check payment status", childTarget = false, onClick = onCheckStatus)
        SecondaryButton("Back to plans", childTarget = false, onClick = onBackToPlans)
        TextLink("Read the terms", onClick = onReadTerms)
    }
}

@Composable
fun P27ExportReady(statusHint: String, notice: String?, onExport: () -> Unit, onBack: () -> Unit) {
    SbScreen(Audience.PARENT, "Export your data", statusHint, onBack) {
        notice?.let { Pastel(BrandTokens.mint) { Body(it) } }
        PrimaryButton("Export backup", childTarget = false, onClick = onExport)
    }
}
