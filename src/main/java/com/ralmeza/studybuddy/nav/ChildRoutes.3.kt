package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.Composable
import com.ralmeza.studybuddy.data.Homework
import com.ralmeza.studybuddy.tutor.RecallPlanner
import com.ralmeza.studybuddy.tutor.SessionCap
import com.ralmeza.studybuddy.ui.BrandTokens
import com.ralmeza.studybuddy.ui.design.C04MyDay
import com.ralmeza.studybuddy.ui.design.DayRow
import com.ralmeza.studybuddy.ui.design.hourLabel
import com.ralmeza.studybuddy.wire.KirtiFeed
import com.ralmeza.studybuddy.wire.WireRules
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The English locale keeps day and month names the same on every device.
 */
private val DAY_LONG = DateTimeFormatter.ofPattern("EEEE, d MMMM", Locale.ENGLISH)
@Composable
fun C04Route(c: RouteCtx) {
    val child = c.child ?: run { NoChild(c); return }
    val family = c.family
    val today = LocalDate.now()

    val tasksToday = family.myDay.filter { it.childId == child.id && it.date == today.toString() }
    val studyTitles = tasksToday.map { it.title }.toSet()
    val homeworkCards = family.homework
        .filter {
            // A homework item is left out when today's plan already has a task titled "Homework:
            // <title>", so it is not listed twice. Only items due today or tomorrow are pinned,
            // and dates are matched as ISO yyyy-MM-dd strings.
            it.childId == child.id && it.status != "done" &&
                "Homework: ${it.title}" !in studyTitles &&
                (it.dueDate == today.toString() || it.dueDate == today.plusDays(1).toString())
        }

    val sessionMinutes = SessionCap.effectiveMinutes(child.schoolClass, child.limits.sessionMinutes)
    val moodColors = listOf(BrandTokens.lilac, BrandTokens.mint, BrandTokens.peach)
    // Accents cycle through the three colours, so the fourth row (i = 3) is lilac again.
    val studyRows = tasksToday.mapIndexed { i, t ->
        val isHomework = t.type == "homework"
        DayRow(
            id = t.id,
            time = child.reminderHour?.let { hourLabel(it).uppercase(Locale.ROOT) } ?: "TODAY",
            title = t.title.removePrefix("Homework: "),
            detail = if (isHomework) "Homework · about $sessionMinutes min" else t.type.replaceFirstChar { c -> c.uppercase() },
            done = t.done,
            snoozed = t.snoozes < 2,
            accent = moodColors[i % moodColors.size],
        )
    }
    // The "hw:" prefix sends taps and toggles to homework handling instead of the task handlers.
    val pinnedHomeworkRows = homeworkCards.map { h ->
        DayRow(
            id = "hw:${h.id}",
            time = if (h.dueDate == today.toString()) "DUE TODAY" else "DUE TOMORROW",
            title = h.title,
            detail = "Homework · about $sessionMinutes min",
            done = false,
            snoozed = false,
            accent = BrandTokens.lilac,
        )
    }

    // Homework rows from the Kirti feed, set by this child's teacher.
    val kirtiRows = kirtiList(c, child.id)
    val teacher = KirtiFeed.teacherOf(child.id)

    fun openKirti(id: String) { c.flow.kirtiHomeworkId = id.removePrefix("kirti:"); c.go("C05") }
    val kirtiVisible = WireRules.dayItems(kirtiRows, teacher, today).map { hw ->
        DayRow(
            id = hw.id,
            time = if (hw.done) "MARKED" else "HOMEWORK",
            title = hw.title,
            detail = hw.detail,
            done = hw.done,
            snoozed = false,
            accent = BrandTokens.butter,
        )
    }

    // Recall hint from the recall due dates of this child's past sessions.
    val child_sessions = family.sessions.filter { it.childId == child.id }
    // Session dates that fail to parse are dropped, so one bad entry does not break the screen.
    val revisionDays = child_sessions
        .mapNotNull { runCatching { LocalDate.parse(it.date) }.getOrNull() }
        .flatMap { RecallPlanner.dueDates(it) }
    // Today is checked first, so a recall due both today and tomorrow shows the today hint.
    val recallHint = when {
        today in revisionDays -> "Today: a tiny recall check  >"
        today.plusDays(1) in revisionDays -> "Tomorrow: a tiny recall check  >"
        else -> null
    }

    val rows = studyRows + pinnedHomeworkRows + kirtiVisible
    // The count covers planned, pinned and Kirti rows, so "0 little tasks" is possible.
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
                id.startsWith("kirti:") -> openKirti(id)
                id.startsWith("hw:") -> { c.flow.homeworkId = id.removePrefix("hw:"); c.go("C05") }
                // The homework is found by the task's title. If none matches, homeworkId becomes
                // null before C05 opens.
                task?.type == "homework" -> { c.flow.homeworkId = homeworkForTask(c, task.title)?.id; c.go("C05") }
                task?.type == "recall" -> c.go("C21")
                else -> c.tab("C22")
            }
        },
        onToggle = { id ->
            when {
                id.startsWith("kirti:") -> openKirti(id)   // Kirti rows open their homework screen instead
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
    // An explicitly set homework id counts only if it belongs to this child. Otherwise the search
    // falls back to the child's last open item, then their last item of any status.
    val child = c.child ?: return null
    val family = c.family
    return family.homework.firstOrNull { it.id == c.flow.homeworkId && it.childId == child.id }
        ?: family.homework.lastOrNull { it.childId == child.id && it.status != "done" }
        ?: family.homework.lastOrNull { it.childId == child.id }
}
