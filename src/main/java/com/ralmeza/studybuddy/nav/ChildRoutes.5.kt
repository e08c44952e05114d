package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.ralmeza.studybuddy.ui.design.C05HomeworkDetails
import com.ralmeza.studybuddy.ui.design.loadPreview
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The fixed English locale keeps weekday and month names in English whatever the device language
 * is set to.
 */
private val DAY_LONG = DateTimeFormatter.ofPattern("EEEE, d MMMM", Locale.ENGLISH)

@Composable
fun C05Route(c: RouteCtx) {
    c.child ?: return NoChild(c)

    // In Kirti mode the homework to show comes from the flow.
    c.flow.kirtiHomeworkId?.let { return KirtiC05(c, it) }

    val hw = currentHomework(c)
    var stepsOpen by remember { mutableStateOf(false) }
    var viewingPage by remember { mutableStateOf(false) }

    // Keyed on the homework id and viewingPage, the first page is decoded only while it is being
    // viewed, and it is dropped when hidden or when the homework changes.
    val pageBitmap = remember(hw?.id, viewingPage) {
        if (viewingPage) loadPreview(c.context, hw?.pages?.firstOrNull()) else null
    }

    // Without homework, continuing starts a capture for the child instead of the stuck flow.
    if (hw == null) {
        C05HomeworkDetails(
            statusPillText = "No homework yet",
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
            onContinueStuck = {
                c.child?.let { ch -> openKirtiCapture(c, ch.id) }
            },
            onBack = { c.back() },
            onOpenTutorSettings = { c.childNav("C04") },
        )
        return
    }

    // A due date that is not ISO yyyy-MM-dd parses to null, which hides the due line instead of
    // throwing.
    val due = hw.dueDate?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
    val dueLine = when {
        due == null -> null
        due == LocalDate.now() -> "Due today"
        due == LocalDate.now().plusDays(1) -> "Due tomorrow"
        else -> "Due ${due.format(DAY_LONG)}"
    }
    // Zero pages still reads "One page". For example, 3 pages and 1 question gives "3 pages, 1
    // question", and 0 questions gives "0 questions".
    val pages = hw.pages.size
    val qs = hw.questions.size
    val plural = if (qs == 1) "" else "s"
    C05HomeworkDetails(
        statusPillText = hw.title,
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
        onContinueStuck = {
            c.flow.homeworkId = hw.id
            c.go("C10")
        },
        onBack = { c.back() },
        onOpenTutorSettings = { c.childNav("C04") },
    )
}

/**
 * Opens a Kirti capture for the current child once, replacing [replaceRoute].
 */
@Composable
private fun KirtiHandover(c: RouteCtx, replaceRoute: String) {
    val child = c.child ?: return NoChild(c)
    // Keyed on Unit, the capture opens once on entering composition, not on every recomposition.
    LaunchedEffect(Unit) {
        openKirtiCapture(c, child.id, replaceRoute)
    }
}

@Composable
fun C06Route(c: RouteCtx) = KirtiHandover(c, "C06")
