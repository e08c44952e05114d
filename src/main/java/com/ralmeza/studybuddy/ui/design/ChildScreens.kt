/*
 * Stateless Compose screens for the child side. Each function takes ready-made strings, counts,
 * flags and callbacks and lays them out in an SbScreen with Audience.CHILD; only C36 uses
 * Audience.YOUNG. Every tap goes back out through a callback, and none of the functions shown
 * keeps state with remember. Values such as the PIN digits filled, the chosen wardrobe item or
 * whether the steps are open come in as parameters, so a screen only changes when its caller
 * recomposes it with new values. Slots such as bottomBar, nav, usageTop, medals and waveform are
 * composables from the caller, drawn at a fixed spot.
 */
package com.ralmeza.studybuddy.ui.design

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import com.ralmeza.studybuddy.data.Mascot
import com.ralmeza.studybuddy.ui.BrandTokens

// The child screens C01–C36: each takes what its route hands it and reports taps back.

/** C01: who is studying? One card per child; the grown-ups link opens the parent gate. */
@Composable
fun C01ChooseProfile(
    profiles: List<ProfileCard>,
    showPickToSend: Boolean,
    tappedProfile: String?,
    onPick: (String) -> Unit,
    onGate: () -> Unit,
) {
    // The butter share banner appears only when showPickToSend is true; the profile cards below
    // get the same onPick either way.
    SbScreen(audience = Audience.CHILD, title = "Who's learning?", subtitle = "Tap your picture.") {
        if (showPickToSend) ItemCard("Pick who gets the shared homework", accent = BrandTokens.butter, icon = SbIcon.SHARE)
        // Profiles go two per row: five profiles give rows of 2, 2 and 1. An empty list gives no
        // rows, but the Grown-ups link still shows.
        profiles.chunked(2).forEach { pair ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Space.M)) {
                // ProfileCardRowContent gets the pair, the pick callback and the tapped profile
                // id, and its invoke runs inside this Row's scope.
                with(ProfileCardRowContent(pair, onPick, tappedProfile)) { invoke() }
            }
        }
        // The grown-ups link reports through onGate and not through onPick.
        TextLink("Grown-ups", onClick = onGate)
    }
}

/** C02: the child's 4-digit PIN on a big keypad. */
@Composable
fun C02ChildPin(
    name: String,
    mascot: Mascot,
    digitsFilled: Int,
    error: String?,
    onDigit: (String) -> Unit,
    onReset: () -> Unit,
    onBack: () -> Unit,
) {
    // onBack gives this screen a back arrow, so the child can leave before finishing the PIN.
    SbScreen(audience = Audience.CHILD, title = "Hi $name!", subtitle = "Type your secret number.", onBack = onBack) {
        MascotImage(mascot, 96.dp)
        // Shows four slots: digitsFilled 1 gives "●○○○". coerceAtLeast(0) keeps the empty count
        // from going negative, because repeat throws on a negative count. With 5 filled it shows
        // five dots and no empty ones.
        Text("●".repeat(digitsFilled) + "○".repeat((4 - digitsFilled).coerceAtLeast(0)),
            color = BrandTokens.ink, style = MaterialTheme.typography.headlineMedium)
        // The error line appears only while error is non-null.
        if (error != null) StatusLine("!", error)
        // The blank first key of the last row keeps 0 in the middle column. "⌫" goes to onDigit as
        // the literal key, so the caller decides what delete does.
        listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("", "0", "⌫")).forEach { keys ->
            TwoUp {
                // Blank keys become a weighted empty Text, so each row still splits into three
                // equal columns; only non-blank keys get a button.
                keys.forEach { k ->
                    if (k.isEmpty()) Text("", Modifier.weight(1f))
                    else SecondaryButton(k, Modifier.weight(1f)) { onDigit(k) }
                }
            }
        }
        // Forgetting the PIN reports through onReset, separate from the digit keys.
        TextLink("I forgot my number", onClick = onReset)
    }
}

/** C03: the older child's home with the buddy, today's task and the ways in. */
@Composable
fun C03BuddyHome(
    name: String,
    mascot: Mascot,
    pendingTask: String,
    connectionLabel: String?,
    onTalk: () -> Unit,
    onShowHomework: () -> Unit,
    onMyDay: () -> Unit,
    onGrownUps: () -> Unit,
    onHistory: () -> Unit,
    usageTop: @Composable () -> Unit,
    bottomBar: @Composable () -> Unit,
) {
    // The subtitle always reads "Up next: " plus pendingTask, even when the task text is blank.
    SbScreen(audience = Audience.CHILD, title = "Hi $name!", subtitle = "Up next: $pendingTask", bottomBar = bottomBar) {
        MascotStage(mascot, stageSize = 180.dp)
        // BuddyHomeTagContent is built from the name and then called at once.
        BuddyHomeTagContent(name)()
        // The connection status line shows only while connectionLabel is non-null.
        if (connectionLabel != null) StatusLine("…", connectionLabel)
        // usageTop sits above the two main actions, at whatever size the caller's composable
        // takes.
        usageTop()
        PrimaryButton("Talk to Buddy", icon = SbIcon.MIC, onClick = onTalk)
        SecondaryButton("Show my homework", icon = SbIcon.CAMERA, onClick = onShowHomework)
        // My Day and My homework share one row with equal weights.
        TwoUp {
            Tile("My Day", null, SbIcon.CLOCK, BrandTokens.mint, modifier = Modifier.weight(1f), onClick = onMyDay)
            Tile("My homework", null, SbIcon.BOOK, BrandTokens.butter, modifier = Modifier.weight(1f), onClick = onHistory)
        }
        TextLink("Grown-ups", onClick = onGrownUps)
    }
}

/** C36: the younger child's home: one big talk button and two tiles. */
@Composable
fun C36YoungerHome(
    name: String,
    mascot: Mascot,
    onTalk: () -> Unit,
    onShowHomework: () -> Unit,
    onMyDay: () -> Unit,
    onMore: () -> Unit,
    onGrownUps: () -> Unit,
    onHistory: () -> Unit,
    usageTop: @Composable () -> Unit,
) {
    // No subtitle and no bottom bar here; unlike C03, homework history is a text link rather than
    // a tile.
    SbScreen(audience = Audience.YOUNG, title = "Hi $name!") {
        MascotStage(mascot, stageSize = 200.dp)
        usageTop()
        PrimaryButton("Talk to Buddy", icon = SbIcon.MIC, onClick = onTalk)
        SecondaryButton("Show my homework", icon = SbIcon.CAMERA, onClick = onShowHomework)
        // YoungerHomeTiles gets the My Day and More callbacks, and its invoke runs in the TwoUp
        // scope.
        TwoUp { with(YoungerHomeTiles(onMyDay, onMore)) { invoke() } }
        TextLink("My homework", onClick = onHistory)
        TextLink("Grown-ups", onClick = onGrownUps)
    }
}

/** C04: today's little tasks, with done, snooze and the recall hint. */
@Composable
fun C04MyDay(
    dateLine: String,
    headline: String,
    items: List<DayRow>,
    recallHint: String?,
    onTap: (String) -> Unit,
    onToggle: (String) -> Unit,
    onSnooze: (String) -> Unit,
    onRecall: () -> Unit,
    onHome: () -> Unit,
    nav: @Composable () -> Unit,
) {
    // headline is the title and dateLine the subtitle; nav fills the bottom bar.
    SbScreen(audience = Audience.CHILD, title = headline, subtitle = dateLine, bottomBar = nav) {
        // The recall card comes first when there is a hint, and tapping it goes to onRecall, not
        // to any row.
        if (recallHint != null) ItemCard(recallHint, accent = BrandTokens.butter, icon = SbIcon.STAR, onClick = onRecall)
        // The empty message shows together with the recall card, so a day with no tasks can still
        // offer a pending recall.
        if (items.isEmpty()) Body("Nothing planned today. Ask Buddy for a little practice!")
        // Each card reads "time · title" and reports row.id when tapped. The toggle and snooze
        // callbacks go to DayRowItemContent with the row.
        items.forEach { row ->
            ItemCard("${row.time} · ${row.title}", row.detail, accent = row.tint, onClick = { onTap(row.id) }) {
                with(DayRowItemContent(row, onToggle, onSnooze)) { invoke() }
            }
        }
        TextLink("Back to Buddy", onClick = onHome)
    }
}

/** C05: one homework: what it is, its steps, its status, and on to the session. */
@Composable
fun C05HomeworkDetails(
    title: String,
    sourceLine: String,
    dueLine: String?,
    pageLine: String,
    typeLine: String,
    steps: List<String>,
    stepsExpanded: Boolean,
    status: String,
    onToggleSteps: () -> Unit,
    onSetStatus: (String) -> Unit,
    onViewPage: (() -> Unit)?,
    pageBitmap: ImageBitmap?,
    onPrimary: () -> Unit,
    onBack: () -> Unit,
    bottomBar: @Composable () -> Unit,
    primaryCtaLabel: String = "Let's begin",
) {
    SbScreen(audience = Audience.CHILD, title = title, subtitle = sourceLine, onBack = onBack, bottomBar = bottomBar) {
        // The due tag shows only when dueLine is non-null.
        if (dueLine != null) Tag(dueLine, BrandTokens.butter)
        // onViewPage may be null, and is then passed as the page card's click handler as it is.
        ItemCard(pageLine, typeLine, icon = SbIcon.BOOK, onClick = onViewPage)
        // The page image fills the width whenever a bitmap is supplied, whether or not onViewPage
        // is set.
        if (pageBitmap != null) Image(pageBitmap, contentDescription = "Homework page", modifier = Modifier.fillMaxWidth())
        if (steps.isNotEmpty()) {
            // The link and the list appear only when there are steps. When collapsed the link
            // shows the count: three steps give "Show the questions (3)".
            TextLink(if (stepsExpanded) "Hide the questions" else "Show the questions (${steps.size})", onClick = onToggleSteps)
            // Numbering starts at 1: index 0 prints as "1. ".
            if (stepsExpanded) steps.forEachIndexed { i, s -> Body("${i + 1}. $s") }
        }
        // A blank status skips the sentence, but the pills below still show, with none selected.
        if (status.isNotBlank()) Body("This homework is ${statusLabel(status)}.")
        Row(horizontalArrangement = Arrangement.spacedBy(Space.S)) {
            // Only the keys "half_done" and "done" are offered. A pill is selected when status
            // equals its key exactly, and a tap reports the key, not the label from statusLabel.
            listOf("half_done", "done").forEach { s -> Pill(statusLabel(s), selected = status == s) { onSetStatus(s) } }
        }
        // The label defaults to "Let's begin"; callers can pass their own through primaryCtaLabel.
        PrimaryButton(primaryCtaLabel, icon = SbIcon.PLAY, onClick = onPrimary)
    }
}

/** C10: the plan for this session: the task, how long, then begin. */
@Composable
fun C10SessionPlan(task: String, minutes: Int, mascot: Mascot, onBegin: () -> Unit, onBack: () -> Unit) {
    SbScreen(audience = Audience.CHILD, title = "Today's plan", subtitle = task, onBack = onBack) {
        MascotStage(mascot, stageSize = 160.dp)
        // minutes is shown as given: 15 gives "About 15 minutes".
        ItemCard("About $minutes minutes", "We'll work on it together, with a little break.", icon = SbIcon.CLOCK, accent = BrandTokens.mint)
        PrimaryButton("Begin", icon = SbIcon.PLAY, onClick = onBegin)
    }
}

/** C21: a tiny recall check on the topic of the last session. */
@Composable
fun C21RecallCheck(topic: String, onDone: () -> Unit, onMyDay: () -> Unit, onBack: () -> Unit) {
    SbScreen(audience = Audience.CHILD, title = "Tiny recall check", subtitle = topic, onBack = onBack) {
        // Tapping this card calls onMyDay, while the button below calls onDone; topic fills both
        // the subtitle and the card text.
        ItemCard("Do you still remember?", "Show Buddy what you know about $topic.", accent = BrandTokens.butter, icon = SbIcon.STAR, onClick = onMyDay)
        PrimaryButton("Let's check", icon = SbIcon.PLAY, onClick = onDone)
    }
}

/** C22: explore: a game, a song, the wardrobe and the rewards, with the medals. */
@Composable
fun C22Adventures(
    onGame: () -> Unit,
    onSong: () -> Unit,
    onWardrobe: () -> Unit,
    onRewards: () -> Unit,
    onShowHomework: () -> Unit,
    medals: @Composable () -> Unit,
    onHome: () -> Unit,
    bottomBar: @Composable () -> Unit,
) {
    SbScreen(audience = Audience.CHILD, title = "Explore", subtitle = "Pick an adventure.", bottomBar = bottomBar) {
        // Game and song share one row, wardrobe and rewards the next; the medals slot follows
        // both.
        TwoUp { C22AdventureTiles(onGame = onGame, onSong = onSong) }
        TwoUp { C22RewardTiles(onWardrobe = onWardrobe, onRewards = onRewards) }
        medals()
        SecondaryButton("Show my homework", icon = SbIcon.CAMERA, onClick = onShowHomework)
        TextLink("Back to Buddy", onClick = onHome)
    }
}

/** C23: share the stars into two equal groups, round by round. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun C23LearningGame(
    round: Int,
    targetCount: Int,
    waitingCount: Int,
    firstGroupCount: Int,
    secondGroupCount: Int,
    selectionMade: Boolean,
    message: String?,
    onSelectStar: () -> Unit,
    onChooseGroup: (Int) -> Unit,
    onCheck: () -> Unit,
    onBack: () -> Unit,
) {
    // The subtitle pairs round with targetCount, as in "Round 2 of 5"; neither value is checked
    // here.
    SbScreen(audience = Audience.CHILD, title = "Piece party", subtitle = "Round $round of $targetCount", onBack = onBack) {
        // The hint text and the accent both follow selectionMade: butter with "Now tap a group."
        // once a star is picked, white otherwise. Tapping the card calls onSelectStar.
        ItemCard("Waiting stars: $waitingCount", if (selectionMade) "Now tap a group." else "Tap a star, then a group.",
            accent = if (selectionMade) BrandTokens.butter else Color.White, onClick = onSelectStar) {
            // C23StarRow draws inside a FlowRow, so the stars wrap onto new lines when
            // waitingCount is large; the function's ExperimentalLayoutApi opt-in covers this
            // FlowRow.
            FlowRow { C23StarRow(waitingCount) }
        }
        TwoUp {
            // The group tiles report 1 or 2 to onChooseGroup. Whether a star was picked first is
            // up to the caller's handler.
            Tile("Group 1: $firstGroupCount", null, SbIcon.STAR, BrandTokens.mint, modifier = Modifier.weight(1f)) { onChooseGroup(1) }
            Tile("Group 2: $secondGroupCount", null, SbIcon.STAR, BrandTokens.lilac, modifier = Modifier.weight(1f)) { onChooseGroup(2) }
        }
        if (message != null) StatusLine("★", message)
        // The check button is always enabled; the line above shows whatever message the caller
        // sets.
        PrimaryButton("Check my groups", onClick = onCheck)
    }
}

/** C24: sing along with Buddy, a line at a time. */
@Composable
fun C24SingAlong(
    mascot: Mascot,
    lines: List<String>,
    activeLine: Int,
    timeLabel: String,
    progress: Float,
    isPlaying: Boolean,
    onTogglePlay: () -> Unit,
    onBack: () -> Unit,
    onDone: () -> Unit,
) {
    SbScreen(audience = Audience.CHILD, title = "Sing along", onBack = onBack) {
        MascotStage(mascot, stageSize = 140.dp)
        // The line whose index equals activeLine is drawn as a title in ink, the rest in soft ink.
        // An activeLine outside the list, such as -1, highlights no line.
        lines.forEachIndexed { i, l -> Body(l, title = i == activeLine, color = if (i == activeLine) BrandTokens.ink else BrandTokens.inkSoft) }
        // progress goes to ProgressLine as given, and timeLabel is plain text under it.
        ProgressLine(progress)
        Body(timeLabel)
        // Label and icon both follow isPlaying; the same onTogglePlay starts and pauses.
        PrimaryButton(if (isPlaying) "Pause" else "Play", icon = if (isPlaying) SbIcon.PAUSE else SbIcon.PLAY, onClick = onTogglePlay)
        TextLink("Done", onClick = onDone)
    }
}

/** C25: dress Buddy with what the child has earned. */
@Composable
fun C25Wardrobe(
    mascot: Mascot,
    items: List<WardrobeItem>,
    selectedId: String?,
    currentAccessory: String?,
    onSelect: (String) -> Unit,
    onSave: () -> Unit,
    onBack: () -> Unit,
    bottomBar: @Composable () -> Unit,
) {
    SbScreen(audience = Audience.CHILD, title = "Dress Buddy", subtitle = "Wear what you earned.", onBack = onBack, bottomBar = bottomBar) {
        MascotStage(mascot, stageSize = 140.dp)
        // Each item is a full-width tile with one of three subtitles: earned and worn gives
        // "Wearing now", earned gives "Earned", and not earned gives "Keep practising" with the
        // line colour instead of the item's tint. Taps on unearned items are ignored, so from this
        // screen selectedId can only become an earned item.
        items.forEach { item ->
            Tile(item.label, if (item.earned) (if (item.id == currentAccessory) "Wearing now" else "Earned") else "Keep practising",
                SbIcon.STAR, if (item.earned) item.tint else BrandTokens.line, selected = item.id == selectedId,
                modifier = Modifier.fillMaxWidth()) { if (item.earned) onSelect(item.id) }
        }
        // Save is enabled only when something is selected and it differs from what Buddy already
        // wears; picking the current accessory keeps Save disabled.
        PrimaryButton("Save", enabled = selectedId != null && selectedId != currentAccessory, onClick = onSave)
    }
}

/** C26: the child's rewards; an earned one can be asked for. */
@Composable
fun C26MyRewards(
    rewards: List<ChildRewardRow>,
    selectedId: String?,
    onSelect: (String) -> Unit,
    onAsk: () -> Unit,
    onBack: () -> Unit,
    bottomBar: @Composable () -> Unit,
) {
    SbScreen(audience = Audience.CHILD, title = "My rewards", onBack = onBack, bottomBar = bottomBar) {
        if (rewards.isEmpty()) Body("No rewards yet. Your grown-up can add some.")
        // The selected reward gets the butter accent; a tap reports its id.
        rewards.forEach { r ->
            ItemCard(r.title, r.body, accent = if (r.id == selectedId) BrandTokens.butter else Color.White,
                onClick = { onSelect(r.id) })
        }
        // The ask button is enabled when any reward has state "ready", whichever one is selected.
        PrimaryButton("Ask my grown-up", enabled = rewards.any { it.state == "ready" }, onClick = onAsk)
    }
}

/** C27: what the child can do, skill by skill, with the medals. */
@Composable
fun C27MyProgress(
    skills: List<Triple<String, String, String>>,
    focus: String?,
    onFocus: (String) -> Unit,
    onMilestone: () -> Unit,
    onProfile: () -> Unit,
    medals: @Composable () -> Unit,
    onHome: () -> Unit,
    nav: @Composable () -> Unit,
) {
    SbScreen(audience = Audience.CHILD, title = "My progress", bottomBar = nav) {
        if (skills.isEmpty()) Body("Your skills show here after your first session.")
        // Each Triple is read as skill, level and check. The focused skill's card adds the check
        // on a second line. Focus is matched by skill name, so two entries with the same name open
        // together.
        skills.forEach { (skill, level, check) ->
            ItemCard(skill, if (focus == skill) "$level\n$check" else level, onClick = { onFocus(skill) })
        }
        medals()
        SecondaryButton("My latest milestone", icon = SbIcon.STAR, onClick = onMilestone)
        TextLink("My profile", onClick = onProfile)
        TextLink("Back to Buddy", onClick = onHome)
    }
}

/** C28: the latest milestone. */
@Composable
fun C28Milestone(title: String, detail: String, earned: String, onBack: () -> Unit) {
    SbScreen(audience = Audience.CHILD, title = title, subtitle = earned, onBack = onBack) {
        Pastel(BrandTokens.butter) { Body(detail, color = BrandTokens.ink) }
        PrimaryButton("Yay!", onClick = onBack)
    }
}

/** C29: the reminder sheet a notification opens. */
@Composable
fun C29ReminderSheet(
    time: String,
    title: String,
    reason: String,
    onStart: () -> Unit,
    onSnooze: () -> Unit,
    onClose: () -> Unit,
) {
    // The title joins time and title with a middle dot; the back arrow calls onClose.
    SbScreen(audience = Audience.CHILD, title = "$time · $title", subtitle = reason, onBack = onClose) {
        // ReminderSheetContent gets the title and the three callbacks, and is called at once.
        ReminderSheetContent(title, onStart, onSnooze, onClose)()
    }
}

/** C30: the connection dropped while Buddy was busy. */
@Composable
fun C30ConnectionInterrupted(what: String, retrying: String?, onRetry: () -> Unit, onHome: () -> Unit) {
    // what is dropped into "Buddy was …", so the caller passes a phrase that fits that sentence.
    SbScreen(audience = Audience.CHILD, title = "Oops, no connection", subtitle = "Buddy was $what.") {
        ItemCard("Check the internet", "Then try again.", icon = SbIcon.CLOUD, accent = BrandTokens.peach)
        // While retrying is non-null, the button shows that text in its loading state. When
        // retrying is null, the label is "Try again" and the loading label falls back to an empty
        // string.
        PrimaryButton(retrying ?: "Try again", loading = retrying != null, loadingLabel = retrying ?: "", onClick = onRetry)
        TextLink("Back to Buddy", onClick = onHome)
    }
}

/** C31: the microphone can't be used; typing still works. */
@Composable
fun C31MicUnavailable(mascot: Mascot, onBack: () -> Unit, onSettings: () -> Unit) {
    SbScreen(audience = Audience.CHILD, title = "Buddy can't hear you", subtitle = "The microphone is off.", onBack = onBack) {
        MascotImage(mascot, 120.dp)
        Body("You can type your answers instead, or ask a grown-up to turn the microphone on.")
        // "Type instead" only calls onBack; asking a grown-up goes through onSettings.
        PrimaryButton("Type instead", onClick = onBack)
        SecondaryButton("Ask a grown-up", icon = SbIcon.LOCK, onClick = onSettings)
    }
}

/** C32: after a worrying message: talk to a safe grown-up. */
@Composable
fun C32SafeAdult(onHome: () -> Unit) {
    SbScreen(audience = Audience.CHILD, title = "Let's talk to a grown-up", subtitle = "You did the right thing telling someone.") {
        Pastel(BrandTokens.blush) {
            Body("Please find a grown-up you trust, like a parent or a teacher, and tell them what you told Buddy.", color = BrandTokens.ink)
        }
        PrimaryButton("OK", onClick = onHome)
    }
}

/** C33: the reward request went to the grown-up. */
@Composable
fun C33RewardRequested(reward: String, onDone: () -> Unit) {
    SbScreen(audience = Audience.CHILD, title = "Asked!", subtitle = "Your grown-up will see your request.") {
        ItemCard(reward, "Waiting for your grown-up", accent = BrandTokens.butter, icon = SbIcon.STAR)
        PrimaryButton("OK", onClick = onDone)
    }
}

/** C34: homework shared from another app, to add as Buddy homework. */
@Composable
fun C34SharedHomework(name: String, detail: String, who: String, onAdd: () -> Unit, onCancel: () -> Unit) {
    SbScreen(audience = Audience.CHILD, title = "Shared homework", subtitle = who) {
        ItemCard(name, detail, icon = SbIcon.SHARE, accent = BrandTokens.mint)
        // Adding reports through onAdd; the shared name and detail are only shown here.
        PrimaryButton("Add to my homework", icon = SbIcon.PLUS, onClick = onAdd)
        TextLink("Not now", onClick = onCancel)
    }
}

/** C11: the buddy asks; the child answers by voice or typing, or asks for a hint. */
@Composable
fun C11TalkAttempt(
    title: String,
    mascot: Mascot,
    prompt: String,
    buddyLine: String,
    captions: Boolean,
    listening: Boolean,
    answer: String,
    micNote: String?,
    timeLeft: String?,
    onAnswerChange: (String) -> Unit,
    onMic: () -> Unit,
    onHint: () -> Unit,
    onSubmit: () -> Unit,
    onCamera: () -> Unit,
    onBreak: () -> Unit,
    onExit: () -> Unit,
    waveform: @Composable () -> Unit,
) {
    // A null timeLeft leaves no subtitle; the back arrow ends the attempt through onExit.
    SbScreen(audience = Audience.CHILD, title = title, subtitle = timeLeft, onBack = onExit) {
        MascotImage(mascot, 96.dp)
        // Buddy's line shows only when captions are on and the line is not blank.
        if (captions && buddyLine.isNotBlank()) Pastel(BrandTokens.butter) { Body(buddyLine, color = BrandTokens.ink) }
        Pastel(BrandTokens.lilac) { Body(prompt, title = true, color = BrandTokens.ink) }
        waveform()
        if (micNote != null) StatusLine("!", micNote)
        Field("My answer", answer, onAnswerChange)
        // Checking is enabled once the answer has a non-whitespace character.
        PrimaryButton("Check my answer", enabled = answer.isNotBlank(), onClick = onSubmit)
        // The label follows listening, but the same onMic both starts and stops listening.
        SecondaryButton(if (listening) "Stop listening" else "Say it", icon = SbIcon.MIC, onClick = onMic)
        TwoUp { C11TalkAttemptRowContent(onPhoto = onCamera, onBreak = onBreak) }
        TextLink("I need a hint", onClick = onHint)
    }
}

/** C12: the first rung of help: a gentle hint. */
@Composable
fun C12GentleHint(
    title: String,
    mascot: Mascot,
    question: String,
    explanation: String,
    onTryAgain: () -> Unit,
    onVisualHelp: () -> Unit,
    onExit: () -> Unit,
) {
    SbScreen(audience = Audience.CHILD, title = title, onBack = onExit) {
        MascotImage(mascot, 96.dp)
        // C12GentleHintContent gets the question and the explanation.
        C12GentleHintContent(question, explanation)
        PrimaryButton("Try again", onClick = onTryAgain)
        SecondaryButton("Show me a picture", onClick = onVisualHelp)
    }
}

/** C13: help the child can see: the explanation and word chips to tap. */
@Composable
fun C13VisualHelp(
    title: String,
    mascot: Mascot,
    explanation: String,
    wordCount: Int,
    selected: Set<Int>,
    onToggle: (Int) -> Unit,
    onSpeak: () -> Unit,
    onWorkedExample: () -> Unit,
    onExit: () -> Unit,
) {
    SbScreen(audience = Audience.CHILD, title = title, subtitle = "Let's look at it", onBack = onExit) {
        MascotImage(mascot, 96.dp)
        Pastel(BrandTokens.mint) { Body(explanation, color = BrandTokens.ink) }
        // One pill per word, numbered from 1, so the indexes in selected are 1-based. A wordCount
        // of 0 gives an empty range and no pills.
        Row(horizontalArrangement = Arrangement.spacedBy(Space.S)) {
            (1..wordCount).forEach { i -> Pill("$i", selected = i in selected) { onToggle(i) } }
        }
        PrimaryButton("Say my answer", icon = SbIcon.MIC, onClick = onSpeak)
        SecondaryButton("Show me an example", onClick = onWorkedExample)
    }
}

/** C14: a worked example with the same idea. */
@Composable
fun C14WorkedExample(
    title: String,
    mascot: Mascot,
    example: String,
    takeaway: String,
    explanation: String,
    speaking: Boolean,
    onSpeak: () -> Unit,
    onPractice: () -> Unit,
    onExit: () -> Unit,
) {
    // The example goes in the subtitle, and the takeaway heads the card with the explanation under
    // it.
    SbScreen(audience = Audience.CHILD, title = title, subtitle = example, onBack = onExit) {
        MascotImage(mascot, 96.dp)
        ItemCard(takeaway, explanation, accent = BrandTokens.butter)
        // One onSpeak handles both start and stop, while the label and icon follow speaking.
        SecondaryButton(if (speaking) "Stop" else "Read it to me", icon = if (speaking) SbIcon.PAUSE else SbIcon.PLAY, onClick = onSpeak)
        PrimaryButton("My turn", onClick = onPractice)
    }
}

/** C35: the top of the ladder: Buddy shows how it is done. */
@Composable
fun C35Demonstrate(
    heading: String,
    title: String,
    caption: String,
    explanation: String,
    onSpeak: () -> Unit,
    onPractice: () -> Unit,
    onExit: () -> Unit,
) {
    SbScreen(audience = Audience.CHILD, title = title, subtitle = heading, onBack = onExit) {
        ItemCard(caption, explanation, accent = BrandTokens.peach)
        // With no speaking flag, this button always reads "Read it to me".
        SecondaryButton("Read it to me", icon = SbIcon.PLAY, onClick = onSpeak)
        PrimaryButton("My turn", onClick = onPractice)
    }
}

/** C15: one on your own: the independent check. */
@Composable
fun C15TryIndependent(
    question: String,
    answer: String,
    onAnswerChange: (String) -> Unit,
    onSubmit: () -> Unit,
    onBreak: () -> Unit,
    onExit: () -> Unit,
    listening: Boolean,
    onVoiceAnswer: () -> Unit,
) {
    // Unlike C11 there is no hint link; besides answering, the child can only take a break or
    // exit.
    SbScreen(audience = Audience.CHILD, title = "Your turn, on your own", onBack = onExit) {
        Pastel(BrandTokens.lilac) { Body(question, title = true, color = BrandTokens.ink) }
        Field("My answer", answer, onAnswerChange)
        PrimaryButton("Check my answer", enabled = answer.isNotBlank(), onClick = onSubmit)
        SecondaryButton(if (listening) "Stop listening" else "Say it", icon = SbIcon.MIC, onClick = onVoiceAnswer)
        TextLink("I need a break", onClick = onBreak)
    }
}

/** C16: read the words together, then answer. */
@Composable
fun C16ReadTogether(
    title: String,
    question: String,
    words: List<String>,
    activeWord: String?,
    listening: Boolean,
    answer: String,
    onWord: (String) -> Unit,
    onReplay: () -> Unit,
    onMic: () -> Unit,
    onAnswerChange: (String) -> Unit,
    onSubmit: () -> Unit,
    onExit: () -> Unit,
) {
    SbScreen(audience = Audience.CHILD, title = title, subtitle = question, onBack = onExit) {
        // C16ReadTogetherColumnContent gets the words, the active word and the word-tap callback.
        C16ReadTogetherColumnContent(words, activeWord, onWord)
        TextLink("Read it again", onClick = onReplay)
        Field("The missing word", answer, onAnswerChange)
        PrimaryButton("Check my answer", enabled = answer.isNotBlank(), onClick = onSubmit)
        SecondaryButton(if (listening) "Stop listening" else "Say it", icon = SbIcon.MIC, onClick = onMic)
    }
}

/** C17: confirm what the photo of the written work says. */
@Composable
fun C17ConfirmHandwriting(
    question: String,
    preview: ImageBitmap?,
    prompt: String,
    extractedLines: List<String>,
    typedFallback: String,
    onPickLine: (String) -> Unit,
    onFallbackChange: (String) -> Unit,
    onConfirm: () -> Unit,
    onScanAgain: () -> Unit,
    onExit: () -> Unit,
) {
    SbScreen(audience = Audience.CHILD, title = "Check your work", onBack = onExit) {
        C17PhotoContent(preview, question, prompt)
        // The read-out options show only when lines were extracted; C17OptionsRow also gets
        // typedFallback and onPickLine.
        if (extractedLines.isNotEmpty()) TwoUp { C17OptionsRow(extractedLines, typedFallback, onPickLine) }
        Field("What I wrote", typedFallback, onFallbackChange)
        // Confirming depends only on typedFallback being non-blank, so a picked line enables it
        // only once the caller puts that line into typedFallback.
        PrimaryButton("That's my answer", enabled = typedFallback.isNotBlank(), onClick = onConfirm)
        SecondaryButton("Take the photo again", icon = SbIcon.CAMERA, onClick = onScanAgain)
    }
}

/** C18: feedback on the written working. */
@Composable
fun C18PracticeFeedback(
    title: String,
    question: String,
    wordBank: List<String>,
    feedback: String?,
    onTryAgain: () -> Unit,
    onHearAgain: () -> Unit,
    onExit: () -> Unit,
) {
    SbScreen(audience = Audience.CHILD, title = title, onBack = onExit) {
        ItemCard(question, feedback, accent = BrandTokens.butter)
        // Blank words are dropped before the tags are made.
        wordBank.filter { it.isNotBlank() }.forEach { Tag(it, BrandTokens.lilac) }
        PrimaryButton("Try again", onClick = onTryAgain)
        SecondaryButton("Hear it again", icon = SbIcon.PLAY, onClick = onHearAgain)
    }
}

/** C19: a stretch break. */
@Composable
fun C19Break(mascot: Mascot, onContinue: () -> Unit, onStopForToday: () -> Unit, onStretch: () -> Unit) {
    SbScreen(audience = Audience.CHILD, title = "Break time", subtitle = "Stretch your arms up high!") {
        MascotStage(mascot, stageSize = 160.dp)
        PrimaryButton("I'm ready again", onClick = onContinue)
        // The extra stretch reports through onStretch, and the screen stays the same until the
        // caller changes route.
        SecondaryButton("One more stretch", onClick = onStretch)
        TextLink("Stop for today", onClick = onStopForToday)
    }
}

/** C20: the session is done: what went well and the next recall. */
@Composable
fun C20SessionComplete(
    mascot: Mascot,
    title: String,
    summary: String,
    firstWin: String,
    secondWin: String,
    badge: String,
    onKeepGoing: () -> Unit,
) {
    SbScreen(audience = Audience.CHILD, title = title, subtitle = summary) {
        C20MascotContent(mascot)
        ItemCard(firstWin, accent = BrandTokens.mint, icon = SbIcon.STAR)
        ItemCard(secondWin, accent = BrandTokens.lilac)
        Tag(badge, BrandTokens.butter)
        PrimaryButton("Keep going", onClick = onKeepGoing)
    }
}
