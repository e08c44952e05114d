/*
 * Compose route functions for the child side of the app, each taking the current child and family
 * from a RouteCtx, deriving display text and row lists, and passing them with navigation callbacks
 * to a screen composable. State that crosses screens lives on c.flow: one route writes a field
 * such as homeworkId, kirtiHomeworkId, reminderPending or requestedReward, and a later route reads
 * it. C04 and C29 set the homework ids before moving on to C05 or C10, and C05 and C10 resolve
 * them. Kirti homework comes from rememberKirtiLists, and capture screens open through
 * openKirtiCapture. Any route that needs a child and has none goes through NoChild instead.
 */
package com.ralmeza.studybuddy.nav

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.ralmeza.studybuddy.PendingShare
import com.ralmeza.studybuddy.data.ChildProfile
import com.ralmeza.studybuddy.data.CrashLog
import com.ralmeza.studybuddy.data.Homework
import com.ralmeza.studybuddy.history.HistoryRoutes
import com.ralmeza.studybuddy.kirti.BuddyNames
import com.ralmeza.studybuddy.kirti.KHomework
import com.ralmeza.studybuddy.kirti.KHomeworkSummary
import com.ralmeza.studybuddy.kirti.KirtiRules
import com.ralmeza.studybuddy.kirti.KirtiServices
import com.ralmeza.studybuddy.kirti.ui.ActivityRoutes
import com.ralmeza.studybuddy.kirti.ui.ChildRewardsPanel
import com.ralmeza.studybuddy.kirti.ui.Pages
import com.ralmeza.studybuddy.tutor.RecallPlanner
import com.ralmeza.studybuddy.tutor.SessionCap
import com.ralmeza.studybuddy.ui.BrandTokens
import com.ralmeza.studybuddy.ui.MedalShowcase
import com.ralmeza.studybuddy.ui.design.C01ChooseProfile
import com.ralmeza.studybuddy.ui.design.C02ChildPin
import com.ralmeza.studybuddy.ui.design.C03BuddyHome
import com.ralmeza.studybuddy.ui.design.C04MyDay
import com.ralmeza.studybuddy.ui.design.C05HomeworkDetails
import com.ralmeza.studybuddy.ui.design.C10SessionPlan
import com.ralmeza.studybuddy.ui.design.C21RecallCheck
import com.ralmeza.studybuddy.ui.design.C22Adventures
import com.ralmeza.studybuddy.ui.design.C23LearningGame
import com.ralmeza.studybuddy.ui.design.C24SingAlong
import com.ralmeza.studybuddy.ui.design.C25Wardrobe
import com.ralmeza.studybuddy.ui.design.C26MyRewards
import com.ralmeza.studybuddy.ui.design.C27MyProgress
import com.ralmeza.studybuddy.ui.design.C28Milestone
import com.ralmeza.studybuddy.ui.design.C29ReminderSheet
import com.ralmeza.studybuddy.ui.design.C30ConnectionInterrupted
import com.ralmeza.studybuddy.ui.design.C31MicUnavailable
import com.ralmeza.studybuddy.ui.design.C32SafeAdult
import com.ralmeza.studybuddy.ui.design.C33RewardRequested
import com.ralmeza.studybuddy.ui.design.C34SharedHomework
import com.ralmeza.studybuddy.ui.design.C36YoungerHome
import com.ralmeza.studybuddy.ui.design.ChildProfileFeature
import com.ralmeza.studybuddy.ui.design.ChildRewardRow
import com.ralmeza.studybuddy.ui.design.DayRow
import com.ralmeza.studybuddy.ui.design.EARNED_THROUGH
import com.ralmeza.studybuddy.ui.design.ProfileCard
import com.ralmeza.studybuddy.ui.design.WardrobeItem
import com.ralmeza.studybuddy.ui.design.buddyStatusText
import com.ralmeza.studybuddy.ui.design.hourLabel
import com.ralmeza.studybuddy.ui.design.levelEvidence
import com.ralmeza.studybuddy.ui.design.loadPreview
import com.ralmeza.studybuddy.ui.design.skillLabel
import com.ralmeza.studybuddy.ui.usage.UsageTop
import com.ralmeza.studybuddy.wire.KirtiFeed
import com.ralmeza.studybuddy.wire.WireRules
import com.ralmeza.studybuddy.wire.rememberKirtiLists
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Long date line for C04 and C05: full weekday name, unpadded day of month and full month name. It
 * is fixed to English whatever the device locale is.
 */
private val DAY_LONG = DateTimeFormatter.ofPattern("EEEE, d MMMM", Locale.ENGLISH)
/**
 * Four lyric lines for C24, which shows one line every 15 seconds of a 60-second play, so the line
 * index is seconds / 15.
 */
private val SONG = listOf(
    "A little seed, a sunny day,",
    "Watch it grow along the way.",
    "A drop of rain, a ray of sun,",
    "Now my little plant is done!",
)

@Composable
private fun NoChild(ctx: RouteCtx) {
    // Runs once per entry into composition and draws nothing, so the screen stays blank until the
    // reset. With no parent PIN stored it goes to P01, otherwise back to the profile picker C01.
    LaunchedEffect(Unit) {
        ctx.reset(if (ctx.family.parentPin == null) "P01" else "C01")
    }
}

@Composable
fun C01Route(c: RouteCtx) {
    val app = c.app
    val ctx = c.context
    // Returning to the child-picker re-locks the parent surfaces.
    LaunchedEffect(Unit) { KirtiServices.parentUnlocked = false }
    // Tapping a card records the profile both as tappedProfile and as flow.childId before C02,
    // because C02 reads the child from the context. The pick-to-send banner depends only on
    // pendingShare being non-null.
    C01ChooseProfile(
        profiles = c.family.children.map { ch ->
            ProfileCard(ch.id, ch.name, ch.mascot, loadPreview(ctx, ch.photoRef, 400))
        },
        // Banner shown only while a share is pending.
        showPickToSend = app.pendingShare != null,
        tappedProfile = c.flow.tappedProfile,
        // Tap any card -> PIN screen for that profile.
        onPick = { id -> c.flow.tappedProfile = id; c.flow.childId = id; c.go("C02") },
        // Grown-ups toggle -> gate -> parent area.
        onGate = { c.gate("P11") },
    )
}

@Composable
fun C02Route(c: RouteCtx) {
    val app = c.app
    val child = c.child ?: return NoChild(c)
    // Entered keys, one string per key. They are kept in remembered state so recomposition doesn't
    // lose partial input.
    var digits by remember { mutableStateOf(listOf<String>()) }
    var error by remember { mutableStateOf<String?>(null) }
    // The "⌫" key drops the last digit and is a no-op on an empty list. Any other key is appended,
    // and the check runs only when the fourth key arrives.
    C02ChildPin(
        name = child.name, mascot = child.mascot, digitsFilled = digits.size,
        error = error,
        onDigit = { k -> when (k) {
            "⌫" -> { digits = digits.dropLast(1) }
            else -> { digits = digits + k
                // The list is cleared on both success and failure, so it never grows past four and
                // the next attempt starts from empty.
                if (digits.size == 4) {
                    // The keys are joined in tap order, so taps 1, 2, 3, 4 send "1234" to
                    // verifyChildPin.
                    if (app.verifyChildPin(child.id, digits.joinToString(""))) {
                        // A child PIN entry is a child-context swap, never a parent unlock:
                        // force-lock so any prior parent session doesn't carry into the child area.
                        KirtiServices.parentUnlocked = false
                        // The active child is set before any navigation, so the destination route
                        // already sees the new child.
                        app.activeChildId = child.id
                        // Deliver the pending share after unlock; else an unlock that answers a
                        // pending reminder routes to C29, not the surface home.
                        val dest = when {
                            // A pending share outranks a pending reminder. When both are set the
                            // child lands on C34, and the reminder flag stays set.
                            app.pendingShare != null -> "C34"
                            c.flow.reminderPending -> "C29"
                            else -> c.childHome()
                        }
                        digits = emptyList(); error = null
                        // The stack is reset to the layout's home first, so back from C34 or C29
                        // returns to that home and not to the PIN screen.
                        c.reset(c.childHome())  // root = the surface home; the destination sits above it
                        // When the destination is the home itself, no second go is made, which
                        // avoids stacking home twice.
                        if (dest != c.childHome()) c.go(dest)
                    } else {
                        digits = emptyList()
                        // The error is cleared only by a later successful entry. It stays visible
                        // while new digits are typed.
                        error = "Not quite. Try again, or ask a grown-up."
                    }
                } } } },
        onReset = { c.gate("reset-pin") },
        onBack = { c.back() },
    )
}

/**
 * Text for "up next": first an unfinished task dated today with its "Homework: " prefix removed,
 * then the newest unfinished homework, then a fixed phrase.
 */
private fun upNext(c: RouteCtx): String {
    val child = c.child ?: return "a little practice"
    // LocalDate.toString gives ISO yyyy-MM-dd, so task dates match only when they are stored in
    // that same string form.
    val today = LocalDate.now().toString()
    return c.family.myDay.firstOrNull { it.childId == child.id && it.date == today && !it.done }
        ?.title?.removePrefix("Homework: ")
        // Fall back to the newest unfinished homework so the screen shows real work,
        // not a generic "a little practice".
        ?: c.family.homework.lastOrNull { it.childId == child.id && it.status != "done" }?.title
        ?: "a little practice"
}

/** Kirti homework summaries for [childId]; empty when none are available. */
@Composable
private fun kirtiList(ctx: RouteCtx, childId: String): List<KHomeworkSummary> =
    rememberKirtiLists(listOf(childId), ctx.family.familyId)[childId].orEmpty()

/** Open the Kirti capture screen for [childId], popping [replace] (inclusive) from the back
 *  stack when given. */
private fun openKirtiCapture(c: RouteCtx, childId: String, replace: String? = null) {
    // popUpTo with inclusive removes the replace route and everything above it, so back from
    // capture skips that screen. launchSingleTop keeps a second tap from stacking another capture
    // screen.
    c.nav.navigate(KirtiRules.Routes.capture(childId)) {
        if (replace != null) popUpTo(replace) { inclusive = true }
        launchSingleTop = true
    }
}

/** "Talk to Buddy": open the session for the talk target, or free chat when there is none. */
private fun talk(c: RouteCtx, list: List<KHomeworkSummary>) {
    // A null target means there is nothing to talk about. The crumb records which branch was taken
    // and how many summaries were seen.
    val target = WireRules.talkTarget(list)
    CrashLog.crumb(
        "kirti",
        "tap Talk to Buddy -> ${target?.let { "session ${it.id}" } ?: "free chat C11"} (${list.size} homework)"
    )
    // With a target the app opens its Kirti session route; without one it opens the free chat
    // route C11.
    c.go(if (target != null) KirtiRules.Routes.session(target.id) else "C11")
}

// Child home routes for the older and younger layouts, the rewards panel and a homework lookup.
@Composable fun C03Route(c: RouteCtx) {
    // Same effect as return NoChild(c), since NoChild returns Unit. The route composes NoChild and
    // stops.
    val child = c.child ?: run { NoChild(c); return }
    // Composable call made on every composition. The lookup is remembered inside
    // rememberKirtiLists and keyed by this family.
    val kirtiList = kirtiList(c, child.id)
    // On the child home, system back opens the grown-up gate P11 rather than popping out of the
    // child area.
    BackHandler { c.gate("P11") }
    C03BuddyHome(
        name = child.name,
        mascot = child.mascot,
        // The homework card shows the task to talk about, falling back to what's up next;
        // the connection label is only shown while the buddy isn't connected.
        pendingTask = WireRules.talkTarget(kirtiList)?.title?.takeIf { it.isNotBlank() } ?: upNext(c),
        connectionLabel = buddyStatusText(child.buddyStatus)
            .takeIf { child.buddyStatus != "connected" },
        onTalk = { talk(c, kirtiList) },
        onShowHomework = { openKirtiCapture(c, child.id) },
        onMyDay = { c.tab("C04") },
        onGrownUps = { c.gate("P11") },
        onHistory = { c.go(HistoryRoutes.list(child.id, false)) },
        // Usage summary for this child, followed by the rewards panel.
        usageTop = {
            UsageTop(child.id, forChild = true)
            // Kirti rewards: awards earned, draw, reward choices and activity.
            RewardsTop(c, child.id)
        },
        bottomBar = { c.childNav("C03") },
    )
}

/**
 * Connects the panel's four actions to Kirti and activity routes built from the same child id.
 */
@Composable private fun RewardsTop(c: RouteCtx, id: String) {
    ChildRewardsPanel(
        id,
        onAwards = { c.go(KirtiRules.Routes.awards(id)) },
        onDraw = { c.go(KirtiRules.Routes.draw(id)) },
        onRewards = { c.go(KirtiRules.Routes.rewards(id)) },
        onActivities = { c.go(ActivityRoutes.list(id)) },
    )
}

/**
 * Home for the younger layout, with the same data and actions as C03 except three things. There is
 * no pending-task text or connection label, "more" opens the C22 tab, and no bottom bar is passed.
 */
@Composable fun C36Route(c: RouteCtx) {
    val child = c.child ?: run { NoChild(c); return }
    val kirtiList = kirtiList(c, child.id)
    BackHandler { c.gate("P11") }
    C36YoungerHome(
        name = child.name,
        mascot = child.mascot,
        onTalk = { talk(c, kirtiList) },
        onShowHomework = { openKirtiCapture(c, child.id) },
        onMyDay = { c.tab("C04") },
        onMore = { c.tab("C22") },
        onGrownUps = { c.gate("P11") },
        onHistory = { c.go(HistoryRoutes.list(child.id, false)) },
        usageTop = {
            UsageTop(child.id, forChild = true)
            RewardsTop(c, child.id)
        },
    )
}

// The most recent homework of the current child whose "Homework: <title>" task matches the given title.
private fun homeworkForTask(c: RouteCtx, title: String): Homework? {
    // Without a current child there is nothing to match, so the result is null.
    val child = c.child ?: return null
    // The match is exact: a task titled "Homework: Spelling" finds homework titled "Spelling".
    // When several match, the last one in list order wins.
    return c.family.homework.lastOrNull {
        it.childId == child.id && "Homework: ${it.title}" == title
    }
}

@Composable
fun C04Route(c: RouteCtx) {
    // Builds My Day from three sources: today's tasks, pinned homework due today or tomorrow, and
    // Kirti items from this child's teacher.
    val child = c.child ?: run { NoChild(c); return }
    val family = c.family
    val today = LocalDate.now()

    // Dates are compared as ISO strings, so only tasks stored with today's yyyy-MM-dd string are
    // included.
    val tasksToday = family.myDay.filter { it.childId == child.id && it.date == today.toString() }
    // These titles let the homework filter below skip homework that already has a "Homework:
    // <title>" task today, so it isn't listed twice.
    val studyTitles = tasksToday.map { it.title }.toSet()
    val homeworkCards = family.homework
        .filter {
            // Homework due on any other day, or with no due date, never pins here. It appears only
            // through a task.
            it.childId == child.id && it.status != "done" &&
                "Homework: ${it.title}" !in studyTitles &&
                (it.dueDate == today.toString() || it.dueDate == today.plusDays(1).toString())
        }

    // Session length after SessionCap applies the class-based limit. The same figure is used on
    // both kinds of homework row.
    val sessionMinutes = SessionCap.effectiveMinutes(child.schoolClass, child.limits.sessionMinutes)
    val moodColors = listOf(BrandTokens.lilac, BrandTokens.mint, BrandTokens.peach)
    // Tint cycles by index over lilac, mint and peach, so the fourth task (i = 3) is lilac again.
    // Snooze is offered only while a task has fewer than 2 snoozes, and the time label falls back
    // to "TODAY" without a reminder hour.
    val studyRows = tasksToday.mapIndexed { i, t ->
        val isHomework = t.type == "homework"
        DayRow(
            id = t.id,
            time = child.reminderHour?.let { hourLabel(it).uppercase(Locale.ROOT) } ?: "TODAY",
            title = t.title.removePrefix("Homework: "),
            detail = if (isHomework) "Homework · about $sessionMinutes min" else t.type.replaceFirstChar { c -> c.uppercase() },
            done = t.done,
            canSnooze = t.snoozes < 2,
            tint = moodColors[i % moodColors.size],
        )
    }
    // Ids carry an "hw:" prefix so onTap and onToggle can tell these rows from task ids. The rows
    // are never snoozable and are always lilac.
    val pinnedHomeworkRows = homeworkCards.map { h ->
        DayRow(
            id = "hw:${h.id}",
            time = if (h.dueDate == today.toString()) "DUE TODAY" else "DUE TOMORROW",
            title = h.title,
            detail = "Homework · about $sessionMinutes min",
            done = false,
            canSnooze = false,
            tint = BrandTokens.lilac,
        )
    }

    // Homework rows from the Kirti feed, set by this child's teacher.
    val kirtiRows = kirtiList(c, child.id)
    // The teacher is passed to dayItems together with the Kirti list and today's date to choose
    // which Kirti rows show.
    val teacher = KirtiFeed.teacherOf(child.id)

    // Row ids carry a "kirti:" prefix, which is stripped before storing. C05 checks
    // kirtiHomeworkId first, so setting it sends C05 down the Kirti path.
    fun openKirti(id: String) { c.flow.kirtiHomeworkId = id.removePrefix("kirti:"); c.go("C05") }
    // Kirti rows show "MARKED" once done, use the butter tint and can't be snoozed.
    val kirtiVisible = WireRules.dayItems(kirtiRows, teacher, today).map { hw ->
        DayRow(
            id = hw.id,
            time = if (hw.done) "MARKED" else "HOMEWORK",
            title = hw.title,
            detail = hw.detail,
            done = hw.done,
            canSnooze = false,
            tint = BrandTokens.butter,
        )
    }

    // Recall hint from the recall due dates of this child's past sessions.
    val child_sessions = family.sessions.filter { it.childId == child.id }
    // Each parseable session date expands into its recall due dates. Dates that fail to parse are
    // skipped rather than failing the screen.
    val revisionDays = child_sessions
        .mapNotNull { runCatching { LocalDate.parse(it.date) }.getOrNull() }
        .flatMap { RecallPlanner.dueDates(it) }
    // Today wins over tomorrow when both appear among the due dates. With neither, there is no
    // hint.
    val recallHint = when {
        today in revisionDays -> "Today: a tiny recall check  >"
        today.plusDays(1) in revisionDays -> "Tomorrow: a tiny recall check  >"
        else -> null
    }

    // Display order is today's tasks, then pinned homework, then Kirti rows. The headline counts
    // undone rows across all three.
    val rows = studyRows + pinnedHomeworkRows + kirtiVisible
    // With one undone row the headline reads "1 little task". With zero it reads "0 little tasks".
    val undone = rows.count { !it.done }
    C04MyDay(
        dateLine = today.format(DAY_LONG),
        headline = if (undone == 1) "1 little task" else "$undone little tasks",
        items = rows,
        recallHint = recallHint,
        onTap = { id ->
            val task = tasksToday.firstOrNull { it.id == id }
            if (!id.startsWith("kirti:")) c.flow.kirtiHomeworkId = null
            when {
                // Kirti taps keep kirtiHomeworkId. Every other tap has just cleared it, so C05
                // then takes the local homework path.
                id.startsWith("kirti:") -> openKirti(id)
                // Pinned rows pass their raw homework id straight to C05.
                id.startsWith("hw:") -> { c.flow.homeworkId = id.removePrefix("hw:"); c.go("C05") }
                // A homework task is resolved to its homework by title. When nothing matches,
                // homeworkId becomes null and C05 falls back to currentHomework.
                task?.type == "homework" -> { c.flow.homeworkId = homeworkForTask(c, task.title)?.id; c.go("C05") }
                // Recall tasks open the recall check. Any other task type opens the adventures
                // tab.
                task?.type == "recall" -> c.go("C21")
                else -> c.tab("C22")
            }
        },
        onToggle = { id ->
            when {
                // Kirti rows have no local done state, so the toggle opens their homework screen.
                id.startsWith("kirti:") -> openKirti(id)   // Kirti rows open their homework screen instead
                // Marking pinned homework done drops it from the pinned list on the next
                // composition, because that list filters out status "done".
                id.startsWith("hw:") -> c.app.setHomeworkStatus(id.removePrefix("hw:"), "done")
                else -> c.app.toggleTask(id)
            }
        },
        onSnooze = { id -> c.app.snoozeTask(id) },
        onRecall = { c.go("C21") },
        onHome = { c.tab(c.childHome()) },
        nav = { c.childNav("C04") },
    )
}

/** The homework currently being worked on: the explicitly-set one, else the
 *  last open one, else the last one at all. */
private fun currentHomework(c: RouteCtx): Homework? {
    // An explicit homeworkId wins only when it belongs to the current child. Otherwise the newest
    // not-done homework is used, then the newest of any status.
    val child = c.child ?: return null
    val family = c.family
    return family.homework.firstOrNull { it.id == c.flow.homeworkId && it.childId == child.id }
        ?: family.homework.lastOrNull { it.childId == child.id && it.status != "done" }
        ?: family.homework.lastOrNull { it.childId == child.id }
}

// Homework detail route: loads a homework, works out its title, status, subject and
// question list, and hands them to the detail screen.
@Composable
private fun KirtiC05(ctx: RouteCtx, hwId: String) {
    val context = ctx.context
    // Whether the question list is expanded, flipped by onToggleSteps.
    val needs = remember { mutableStateOf(false) }
    // Starts at null and reruns whenever hwId changes. Auth is ensured before the API call, and
    // any failure leaves the value null, so the screen keeps the summary text and the "Loading…"
    // page line.
    val homework = produceState<KHomework?>(null, hwId) {
        KirtiServices.ensureAuth(ctx.family.familyId)
        value = runCatching { KirtiServices.api(context).homework(hwId) }.getOrNull()
    }.value
    // The cached summary supplies a title and status while the full homework is still loading.
    val summary = ctx.child?.let { child -> kirtiList(ctx, child.id).firstOrNull { it.id == hwId } }

    // The fetched homework wins, then the summary, then "Homework". A blank result is turned into
    // "Homework" again below.
    val title = homework?.title ?: summary?.title ?: "Homework"
    val status = homework?.status ?: summary?.status.orEmpty()
    val teacher = homework?.let { BuddyNames.of(it.childId, it.teacherName) } ?: KirtiFeed.teacherOf(ctx.child?.id)
    // Questions are ordered by their n field, and only their text is shown as steps.
    val steps = homework?.questions
        ?.sortedBy { it.n }
        ?.map { it.text }
        .orEmpty()
    // Subject "Maths" gives "Maths · Homework with <teacher>". With no subject only the second
    // part remains.
    val subtitle = listOfNotNull(homework?.subject, "Homework with " + teacher).joinToString(" · ")
    // Without a status there is no due line at all.
    val statusLabel = KirtiRules.statusLabel(status, teacher).takeIf { !status.isBlank() }
    // One page and 3 steps gives "One page, 3 questions". Two pages and 1 step gives "2 pages, 1
    // question".
    val page = homework?.let {
        (if (it.pages.size <= 1) "One page" else "${it.pages.size} pages") +
            ", ${steps.size} question" + if (steps.size != 1) "s" else ""
    } ?: "Loading…"

    // The primary label is "Let's begin" for a blank or talkable status and "Open" otherwise.
    // Status changes are not offered on the Kirti path, so onSetStatus does nothing.
    C05HomeworkDetails(
        title = title.ifBlank { "Homework" },
        sourceLine = subtitle,
        dueLine = statusLabel,
        pageLine = page,
        typeLine = "$teacher read it from your photo",
        steps = steps,
        stepsExpanded = needs.value,
        status = status,
        onToggleSteps = { needs.value = !needs.value },
        onSetStatus = {},
        onViewPage = null,
        pageBitmap = null,
        onPrimary = { routeAfterHomework(status, ctx, hwId) },
        onBack = { ctx.back() },
        bottomBar = { ctx.childNav("C04") },
        primaryCtaLabel = if (status.isBlank() || WireRules.TALKABLE.contains(status)) "Let's begin" else "Open",
    )
}

private fun routeAfterHomework(status: String, ctx: RouteCtx, hwId: String) {
    // Talkable statuses go to the session plan C10. Any other status goes where
    // KirtiRules.routeFor sends this homework and status.
    ctx.go(if (WireRules.TALKABLE.contains(status)) "C10" else KirtiRules.routeFor(hwId, status))
}


@Composable
fun C05Route(c: RouteCtx) {
    c.child ?: return NoChild(c)

    // In Kirti mode the homework to show comes from the flow.
    c.flow.kirtiHomeworkId?.let { return KirtiC05(c, it) }

    // The local path runs only when the flow holds no Kirti homework id.
    val hw = currentHomework(c)
    var stepsOpen by remember { mutableStateOf(false) }
    var viewingPage by remember { mutableStateOf(false) }

    // The bitmap loads only while the page view is open. The key includes the toggle, so closing
    // drops it and reopening loads it again.
    val pageBitmap = remember(hw?.id, viewingPage) {
        if (viewingPage) loadPreview(c.context, hw?.pages?.firstOrNull()) else null
    }

    // Empty state: the primary action opens Kirti capture for the child and nothing else is
    // interactive.
    if (hw == null) {
        C05HomeworkDetails(
            title = "No homework yet",
            sourceLine = "Show your homework to your buddy",
            dueLine = null,
            pageLine = "Nothing added yet",
            typeLine = "Take a photo or choose a PDF",
            steps = emptyList(),
            stepsExpanded = false,
            status = "",
            onToggleSteps = {},
            onSetStatus = {},
            onViewPage = null,
            pageBitmap = null,
            onPrimary = {
                c.child?.let { ch -> openKirtiCapture(c, ch.id) }
            },
            onBack = { c.back() },
            bottomBar = { c.childNav("C04") },
        )
        return
    }

    // A missing or unparseable due date gives no due line.
    val due = hw.dueDate?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
    // Today and tomorrow get words. Any other date is shown in the DAY_LONG format.
    val dueLine = when {
        due == null -> null
        due == LocalDate.now() -> "Due today"
        due == LocalDate.now().plusDays(1) -> "Due tomorrow"
        else -> "Due ${due.format(DAY_LONG)}"
    }
    val pages = hw.pages.size
    val qs = hw.questions.size
    // Plural suffix for the question count: 1 question, but 0 or 2 questions.
    val plural = if (qs == 1) "" else "s"
    // Source "camera", "pdf" or "share" gets its own line, and anything else reads as typed in.
    // Page view is offered only when pages exist. Start stores this id so C10's currentHomework
    // resolves to the same homework.
    C05HomeworkDetails(
        title = hw.title,
        sourceLine = "Homework",
        dueLine = dueLine,
        pageLine = (if (pages <= 1) "One page" else "$pages pages") + ", $qs question$plural",
        typeLine = when (hw.source) {
            "camera" -> "Added by camera"
            "pdf" -> "Added from a PDF"
            "share" -> "Shared from another app"
            else -> "Typed in"
        },
        steps = hw.questions.map { it.text },
        stepsExpanded = stepsOpen,
        status = hw.status,
        onToggleSteps = { stepsOpen = !stepsOpen },
        onSetStatus = { c.app.setHomeworkStatus(hw.id, it) },
        onViewPage = if (hw.pages.isEmpty()) null else { { viewingPage = !viewingPage } },
        pageBitmap = pageBitmap,
        onPrimary = {
            c.flow.homeworkId = hw.id
            c.go("C10")
        },
        onBack = { c.back() },
        bottomBar = { c.childNav("C04") },
    )
}

/**
 * Opens a Kirti capture for the current child once, replacing [replaceRoute].
 */
@Composable
private fun KirtiHandover(c: RouteCtx, replaceRoute: String) {
    val child = c.child ?: return NoChild(c)
    // Keyed on Unit, so the navigation fires once per entry and not on every recomposition.
    // Popping the placeholder route means back from capture never returns to it.
    LaunchedEffect(Unit) {
        openKirtiCapture(c, child.id, replaceRoute)
    }
}

/**
 * C06 to C09 contain no screen of their own. Each immediately hands over to Kirti capture and
 * removes itself from the stack.
 */
@Composable
fun C06Route(c: RouteCtx) = KirtiHandover(c, "C06")

@Composable
fun C07Route(c: RouteCtx) = KirtiHandover(c, "C07")

@Composable
fun C08Route(c: RouteCtx) = KirtiHandover(c, "C08")

@Composable
fun C09Route(c: RouteCtx) = KirtiHandover(c, "C09")

@Composable
fun C10Route(c: RouteCtx) {
    val child = c.child ?: return NoChild(c)
    val kirtiId = c.flow.kirtiHomeworkId
    // Kirti and local homework are exclusive here: a Kirti id uses its summary and skips
    // currentHomework entirely.
    val summary = if (kirtiId != null) kirtiList(c, child.id).firstOrNull { it.id == kirtiId } else null
    val current = if (kirtiId == null) currentHomework(c) else null
    // The Kirti summary title wins when it isn't blank, then the local homework title, then
    // "Little practice".
    val task = summary?.title?.takeIf { it.isNotBlank() } ?: current?.title ?: "Little practice"
    val capped = SessionCap.effectiveMinutes(child.schoolClass, child.limits.sessionMinutes)
    // With a Kirti id, begin goes to readyRoute and treats a missing summary as status "ready".
    // Otherwise it goes to the local session C11.
    C10SessionPlan(
        task = task,
        minutes = capped,
        mascot = child.mascot,
        onBegin = { 
            if (kirtiId != null) c.go(WireRules.readyRoute(kirtiId, summary?.status ?: "ready"))
            else c.go("C11") 
        },
        onBack = { c.back() },
    )
}

/** C21 RecallCheck — topic from the child's most recent session. */
@Composable
fun C21Route(c: RouteCtx) {
    val child = c.child ?: return NoChild(c)
    // The newest session is chosen by comparing date strings, which follows the calendar for
    // ISO-format dates. With no sessions the topic is a fixed default.
    val topic = c.family.sessions
        .filter { it.childId == child.id }
        .maxByOrNull { it.date }
        ?.topic
        ?.replaceFirstChar { it.uppercase() }
        ?: "Adding and taking away"
    C21RecallCheck(
        topic = topic,
        onDone = { c.go("C11") },
        onMyDay = { c.tab("C04") },
        onBack = { c.back() },
    )
}

// C22 adventure map: steps C23..C26, the child's medals and the child tab bar.
@Composable
fun C22Route(c: RouteCtx) {
    val child = c.child ?: return NoChild(c)
    // Adventure steps go to C23 to C26. Show-homework opens capture, and the medals shown are this
    // child's achievements.
    C22Adventures(
        onGame = { c.go("C23") },
        onSong = { c.go("C24") },
        onWardrobe = { c.go("C25") },
        onRewards = { c.go("C26") },
        onShowHomework = { openCaptureForChild(c, child) },
        medals = {
            MedalShowcase(c.family.achievements.filter { it.childId == child.id })
        },
        onHome = { c.tab(c.childHome()) },
        bottomBar = { c.childNav("C22") },
    )
}

private fun openCaptureForChild(ctx: RouteCtx, child: ChildProfile) {
    openKirtiCapture(ctx, child.id)
}

// =====================================================================
// C23 Learning game
// =====================================================================
@Composable
fun C23Route(c: RouteCtx) {
    // Three rounds, each splitting 4, 6 and then 8 stars into two equal groups.
    val targets = listOf(4, 6, 8)
    val round = remember { mutableIntStateOf(1) }
    val waiting = remember { mutableIntStateOf(targets[0]) }
    val groupA = remember { mutableIntStateOf(0) }
    val groupB = remember { mutableIntStateOf(0) }
    val selected = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val finished = remember { mutableStateOf(false) }

    // A star can be selected only while some are still waiting. With none left the selection
    // resets to false.
    val onSelectStar = remember {
        {
            selected.value = waiting.value > 0
            Unit
        }
    }
    // With a star selected, choosing a group moves one waiting star into it. With none selected,
    // tapping a non-empty group sends one of its stars back to waiting. Any choice clears the
    // message.
    val onChooseGroup = remember {
        { group: Int ->
            if (selected.value && waiting.value > 0) {
                waiting.value = waiting.value - 1
                if (group == 1) groupA.value = groupA.value + 1 else groupB.value = groupB.value + 1
                selected.value = false
            } else if (group == 1 && groupA.value > 0) {
                groupA.value = groupA.value - 1
                waiting.value = waiting.value + 1
            } else if (group == 2 && groupB.value > 0) {
                groupB.value = groupB.value - 1
                waiting.value = waiting.value + 1
            }
            message.value = null
            Unit
        }
    }
    // The checks run in order: a finished game goes back, then stars still waiting, then unequal
    // groups, then the next round, and finally completion.
    val onCheck = remember(c) {
        {
            if (finished.value) {
                c.back()
            } else if (waiting.value > 0) {
                message.value = "Some stars are still waiting. Tap a star, then a group."
            } else if (groupA.value != groupB.value) {
                message.value = "Not equal yet. Move one star and try again."
            } else if (round.value < targets.size) {
                message.value = "Two equal groups of ${groupA.value}! Round ${round.value + 1} next."
                round.value = round.value + 1
                waiting.value = targets[round.value - 1]
                groupA.value = 0
                groupB.value = 0
            } else {
                // After the last round the next check leaves the screen through the finished
                // branch.
                message.value = "You finished Piece party! Tap Check my groups to go back."
                finished.value = true
            }
            Unit
        }
    }
    val onBack = remember(c) { { c.back(); Unit } }

    C23LearningGame(
        round = round.value,
        targetCount = targets.size,
        waitingCount = waiting.value,
        firstGroupCount = groupA.value,
        secondGroupCount = groupB.value,
        selectionMade = selected.value,
        message = message.value,
        onSelectStar = onSelectStar,
        onChooseGroup = onChooseGroup,
        onCheck = onCheck,
        onBack = onBack,
    )
}

// =====================================================================
// C24 Sing along
// =====================================================================

@Composable
fun C24Route(c: RouteCtx) {
    val child = c.child ?: run { NoChild(c); return }
    val playing = remember { mutableStateOf(false) }
    val secondsPlayed = remember { mutableIntStateOf(0) }
    val voice = rememberVoice()

    val lineIndex = (secondsPlayed.intValue / 15).coerceIn(0, SONG.lastIndex)
    // Ticks once a second while playing, speaking each new line every 15 seconds.
    LaunchedEffect(playing.value) {
        // Restarts whenever playing changes. When pausing flips it to false, the restarted effect
        // finds the condition false and does nothing.
        while (playing.value && secondsPlayed.intValue < 60) {
            // Lines are spoken only on 15-second boundaries, and only when celebration sounds are
            // on. Progress advances either way.
            if (secondsPlayed.intValue % 15 == 0 && child.accessibility.celebrationSounds) {
                voice.speak(SONG[(secondsPlayed.intValue / 15).coerceIn(0, SONG.lastIndex)], interrupt = true)
            }
            delay(1000)
            secondsPlayed.intValue = secondsPlayed.intValue + 1
        }
        // Reaching 60 seconds stops playback. Toggling play again resets the counter to 0 first,
        // and the time label then reads "0:00 / 1:00".
        if (secondsPlayed.intValue >= 60) playing.value = false
    }

    C24SingAlong(
        mascot = child.mascot,
        lines = SONG,
        activeLine = lineIndex,
        timeLabel = if (secondsPlayed.intValue >= 60) "1:00 / 1:00" else "0:${"%02d".format(secondsPlayed.intValue.coerceAtMost(59))} / 1:00",
        progress = (secondsPlayed.intValue / 60f),
        isPlaying = playing.value,
        onTogglePlay = {
            if (secondsPlayed.intValue >= 60) secondsPlayed.intValue = 0
            playing.value = !playing.value
            if (!playing.value) voice.stopSpeaking()
            Unit
        },
        onBack = {
            playing.value = false
            voice.stopSpeaking()
            c.back()
            Unit
        },
        onDone = {
            playing.value = false
            voice.stopSpeaking()
            c.back()
            Unit
        },
    )
}

// This part of the child route functions covers the wardrobe and rewards routes.

@Composable fun C25Route(ctx: RouteCtx) {
    val child = ctx.child ?: run { NoChild(ctx); return }

    val f = ctx.family
    // Unlocks depend on session count and achievements. The hat needs 1 session, the badge 3
    // sessions or any achievement, and the glasses a tier 2 achievement or 10 sessions.
    val stickers = f.sessions.count { it.childId == child.id }
    val trophies = f.achievements.filter { it.childId == child.id }
    val sampleItems = listOf(
        WardrobeItem("flower_hat", "Flower hat", stickers >= 1, BrandTokens.mint),
        WardrobeItem("star_badge", "Star badge", stickers >= 3 || trophies.isNotEmpty(), BrandTokens.butter),
        WardrobeItem("glasses", "Glasses", trophies.any { it.tier >= 2 } || stickers >= 10, BrandTokens.lilac),
    )
    // Starts on the saved accessory, else the first earned item, else null. Save is a no-op while
    // the selection is null.
    var accessory by remember {
        mutableStateOf(child.accessory ?: sampleItems.firstOrNull { it.earned }?.id)
    }
    C25Wardrobe(
        mascot = child.mascot,
        items = sampleItems,
        selectedId = accessory,
        currentAccessory = child.accessory,
        onSelect = { accessory = it },
        onSave = {
            accessory?.let { id -> ctx.app.updateChild(child.id) { it.copy(accessory = id) } }
        },
        onBack = { ctx.back() },
    ) { ctx.childNav("C22") }
}

@Composable fun C26Route(ctx: RouteCtx) {
    val child = ctx.child ?: run { NoChild(ctx); return }

    // The rows and the ask action both read this same filtered list, so the selection ids match
    // the reward ids.
    val rewards = ctx.family.rewards.filter { it.childId == child.id }
    val rows = rewards.map { r ->
        // Display state: fulfilled, then requested, then earned, otherwise still working on it
        val state = when {
            r.fulfilled -> "keep"
            r.requestedAt != null -> "pending"
            r.earned -> "ready"
            else -> "working"
        }
        ChildRewardRow(
            id = r.id,
            title = "${r.symbolEmoji ?: "🎁"} ${r.title}",
            body = when (state) {
                "ready" -> "Ready to ask your grown-up"
                "pending" -> "Waiting for your grown-up"
                "keep" -> "Yours to keep"
                else -> "Keep practising: ${(EARNED_THROUGH.firstOrNull { it.first == r.forWhat }?.second ?: "any effort").lowercase()}"
            },
            state = state,
        )
    }
    // The first reward ready to ask is preselected. When none is ready the selection is null.
    var selected by remember { mutableStateOf(rows.firstOrNull { it.state == "ready" }?.id) }
    C26MyRewards(
        rewards = rows,
        selectedId = selected,
        onSelect = { selected = it },
        onAsk = {
            val reward = rewards.firstOrNull { it.id == selected && it.earned && !it.fulfilled && it.requestedAt == null }
                ?: rewards.firstOrNull { it.earned && !it.fulfilled && it.requestedAt == null }
            if (reward != null) {
                ctx.app.requestReward(reward.id)
                // The title is kept for C33, which shows it in place of "Your reward".
                ctx.flow.requestedReward = reward.title
                ctx.go("C33")
            }
        },
        onBack = { ctx.back() },
    ) { ctx.childNav("C22") }
}

@Composable
fun C27Route(c: RouteCtx) {
    val child = c.child ?: run { NoChild(c); return }
    var focus by remember { mutableStateOf<String?>(null) }
    // Each skill becomes its label, evidence text for its level, and a line that mentions the
    // clean-pass streak only when that streak is above zero.
    val skills = child.skills.map { (k, v) ->
        Triple(skillLabel(k), levelEvidence(v.level),
            if (v.cleanPasses > 0) "Last independent check: passed on your own (${v.cleanPasses} in a row)." else "Your next independent check will show here.")
    }
    C27MyProgress(
        skills = skills,
        focus = focus,
        onFocus = { focus = if (focus == it) null else it },
        onMilestone = { c.go("C28") },
        onProfile = { c.go("childProfile") },
        medals = { MedalShowcase(c.family.achievements.filter { it.childId == child.id }) },
        onHome = { c.tab(c.childHome()) },
        nav = { c.childNav("C27") },
    )
}

@Composable
fun C28Route(c: RouteCtx) {
    val child = c.child ?: run { NoChild(c); return }
    // Most recently earned achievement of this child
    val latest = c.family.achievements.filter { it.childId == child.id }.maxByOrNull { it.earnedAt }
    // Rank codes get their explorer titles. Any other code becomes a badge title from its subject,
    // with an empty subject passed to skillLabel when it is missing.
    val title = if (latest?.code == null) "You kept trying!" else when (latest.code) {
        "rank_platinum" -> "Platinum Explorer!"
        "rank_gold" -> "Gold Explorer!"
        "rank_bronze" -> "Bronze Explorer!"
        "rank_silver" -> "Silver Explorer!"
        else -> skillLabel(latest.subject ?: "") + " badge!"
    }
    val detail = if (latest == null) "Every session you finish brings your first milestone closer."
        else "You kept practising and showed what you know, in your own words."
    // The first 10 characters of earnedAt are compared with today's ISO date. With no achievement
    // the line reads "Coming soon".
    val earned = latest?.earnedAt?.take(10)?.let { if (it == LocalDate.now().toString()) "Earned today" else "Earned $it" } ?: "Coming soon"
    C28Milestone(title, detail, earned) { c.back() }
}

@Composable
fun C29Route(c: RouteCtx) {
    val child = c.child ?: run { NoChild(c); return }
    val today = LocalDate.now().toString()
    val mine = c.family.myDay.firstOrNull { it.childId == child.id && it.date == today && !it.done }
    // Today's first open task is resolved to its homework by title, falling back to
    // currentHomework when there is no task or no match.
    val hw = mine?.let { homeworkForTask(c, it.title) } ?: currentHomework(c)
    // Cleared once on entry, so a later PIN unlock in C02 no longer routes here.
    LaunchedEffect(Unit) { c.flow.reminderPending = false }
    val time = child.reminderHour?.let { hourLabel(it).uppercase() } ?: "NOW"
    C29ReminderSheet(
        time = time,
        title = hw?.title ?: mine?.title?.removePrefix("Homework: ") ?: "Little practice",
        reason = "Ready when you are",
        onStart = { c.flow.homeworkId = hw?.id; c.flow.kirtiHomeworkId = null; c.go("C10") },
        onSnooze = { mine?.let { c.app.snoozeTask(it.id) }; c.tab("C04") },
        onClose = { c.tab("C04") },
    )
}

@Composable
fun C30Route(c: RouteCtx) {
    var retrying by remember { mutableStateOf<String?>(null) }
    C30ConnectionInterrupted(
        what = c.flow.offlineWhat,
        retrying = retrying,
        onRetry = { val f = c.flow.offlineRetry; if (f == null) c.back() else { retrying = "Trying again…"; f() } },
        onHome = { c.flow.offlineRetry = null; c.reset(c.childHome()) },
    )
}

@Composable
fun C31Route(c: RouteCtx) {
    val kid = c.child ?: return NoChild(c)
    // Back pops this screen. The second action opens the mic settings behind the grown-up gate.
    C31MicUnavailable(kid.mascot, { c.back() }) { c.gate("settings:mic") }
}

@Composable
fun C32Route(c: RouteCtx) { C32SafeAdult { c.reset(c.childHome()) } }

@Composable
fun C33Route(c: RouteCtx) {
    val reward = c.flow.requestedReward ?: "Your reward"
    // Pops back to C22 when it is on the stack. When popBackStack returns false, C22 is opened as
    // a tab instead.
    C33RewardRequested(reward) { if (!c.nav.popBackStack("C22", inclusive = false)) c.tab("C22") }
}

@Composable
fun C34Route(c: RouteCtx) {
    val kid = c.child ?: return NoChild(c)
    // Nothing shared: go straight back to the child's home. The share is kept for this visit, so
    // clearing it on the way to capture doesn't send the leaving screen home.
    val share = remember { c.app.pendingShare }
        ?: LaunchedEffect(Unit) { c.reset(c.childHome()) }.let { return }
    // Text shares count their non-blank lines. File shares use the last path segment of the URI
    // and fall back to "Shared file". application/pdf is labelled PDF and every other type Image.
    val (name, detail) = when (share) {
        is PendingShare.Text ->
            "Shared text" to "${share.text.lines().count { it.isNotBlank() }} lines · preview before adding"
        is PendingShare.File ->
            (Uri.parse(share.uri).lastPathSegment?.substringAfterLast('/') ?: "Shared file") to
                "${if (share.mimeType == "application/pdf") "PDF" else "Image"} · preview before adding"
    }
    C34SharedHomework(name, detail, "${kid.name} · Class ${kid.schoolClass}", {
        // Text becomes a sample page built from its lines, and a file is copied in from its URI.
        val draft = when (share) {
            is PendingShare.Text -> Pages.samplePage(c.context, WireRules.pageLines(share.text))
            is PendingShare.File -> Pages.copyIn(c.context, Uri.parse(share.uri))
        }
        // A draft is staged by file path and mime type for the capture screen to pick up. When no
        // draft was made nothing is staged, but capture still opens.
        if (draft != null) KirtiServices.pendingPages[kid.id] = listOf(draft.file.absolutePath to draft.mime)
        c.app.pendingShare = null
        // The share is cleared before capture opens, and C34 is popped so back from capture
        // doesn't return here.
        openKirtiCapture(c, kid.id, "C34")
    }, { c.app.pendingShare = null; c.reset(c.childHome()) })
}

@Composable
fun ChildProfileRoute(c: RouteCtx) {
    val ch = c.child ?: run { NoChild(c); return }
    // Shows the profile feature for this child, with back and the child tab bar.
    ChildProfileFeature(c.app, ch.id, onBack = { c.back() }) { c.childNav("C27") }
}
