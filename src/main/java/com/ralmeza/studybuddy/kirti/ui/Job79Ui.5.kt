/*
 * Shows a book page beside a teaching caption in a Compose screen, and holds the chat history and
 * busy flag that pick which caption appears. The layout depends on the available width. Narrow
 * windows stack the page image, then the caption, then the action rail. Wide windows place the
 * caption and the page side by side, followed by the rail. The page is drawn by PageZoomView
 * around a region chosen from the book's path. The caption is drawn by StoryCanvas as an
 * uppercased title above centered body text.
 */
package com.ralmeza.studybuddy.kirti.ui

// Foreign reader screen among the Job 79 pieces: nothing in the app opens it, and the reader,
// engine and chat types it names are not part of this app. Kept apart from Job79Ui.kt, outside the build.

import android.graphics.Bitmap
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralmeza.studybuddy.kirti.Job79Rules
import com.ralmeza.studybuddy.kirti.KRegion
import java.io.File
import kotlinx.coroutines.launch
import kotlin.ranges.coerceAtLeast


/**
 * The default engine is built inside remember, so one instance is kept across recompositions at
 * this call site instead of being created on every redraw.
 */
@Composable
fun TeachingViewScreen(
    book: ReaderFile,
    repoRoot: File,
    onSwitchMode: () -> Unit,
    onExit: () -> Unit,
    engine: LocalAiEngine = remember { ProductionLocalAiEngine() }
) {
    // This holds the conversation as an immutable list. It is replaced rather than mutated, so
    // Compose sees each change as a new value, and its emptiness decides the caption below.
    var history by remember { mutableStateOf<List<KirtiPreciseExplainChatMessage>>(emptyList()) }
    var input by remember { mutableStateOf("") }
    var isAiThinking by remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()
    val bookId = remember(book) { Job79Rules.bookIdFromPath(book.path) }

    fun send(text: String) {
        val prompt = text.trim()
        if (prompt.isEmpty() || isAiThinking) return
        val userMessage = KirtiPreciseExplainChatMessage(KirtiPreciseExplainChatRole.USER, prompt)
        history = history + userMessage
        input = ""
        isAiThinking = true
        coroutineScope.launch {
            try {
                val result = engine.preciseExplain(
                    book.path,
                    book.name,
                    null,
                    book.bodyPreviewSafe(20_000),
                    prompt,
                    history,
                    "${repoRoot.absolutePath}/modules"
                )
                history = history + KirtiPreciseExplainChatMessage(
                    KirtiPreciseExplainChatRole.ASSISTANT,
                    KirtiPreciseExplainPageResolver.sanitizeAssistantText(result.explanation, result.target)
                )
            } catch (e: Exception) {
                val msg = e.message?.takeIf { it.isNotBlank() } ?: "LOCAL_TEACH_FAILED"
                history = history + KirtiPreciseExplainChatMessage(KirtiPreciseExplainChatRole.ASSISTANT, "Seekho AI is unavailable offline: $msg.")
            } finally {
                isAiThinking = false
            }
        }
    }

    // BoxWithConstraints exposes the incoming maxWidth, which is the only input used to pick
    // between the stacked and side-by-side layouts.
    BoxWithConstraints(Modifier.fillMaxSize().background(Color.Black).testTag("kirti-tv-screen")) {
        // For example, a 600dp-wide window is below 720dp, so it gets the phone column, while a
        // 900dp tablet gets the row.
        val isPhone = maxWidth < 720.dp
        // The branches are checked in order, so the busy state wins even when history already has
        // messages. For example, with isAiThinking true and three messages, the caption is still
        // "Preparing the next sentence."
        val teacher = when {
            isAiThinking -> "Preparing the next sentence."
            history.isNotEmpty() -> "I explained this page from your book."
            // The empty-book message is shown only when nothing is busy, no history exists and the
            // preview is blank.
            book.bodyPreviewSafe(20_000).isBlank() -> EmptyMessage
            else -> "Tap play and I will explain this page."
        }
        // The region is kept in state keyed on book.path, so it is worked out again only when a
        // different file is shown, not on each recomposition.
        val target = remember(book.path) { mutableStateOf(Job79Rules.staticRegionForFile(book.path)) }

        // On a phone, the page gets a fixed 248dp height. The caption's weight(1f) then takes
        // whatever height is left after the page and the rail are measured.
        if (isPhone) Column(Modifier.fillMaxSize()) {
            Box(Modifier.fillMaxWidth().height(248.dp)) { PageZoomView(book.bitmap!!, target.value, false) }
            // Newlines are swapped for spaces so the caption flows as one centered paragraph.
            Box(Modifier.fillMaxWidth().weight(1f)) { StoryCanvas(book.name, teacher.replace('\n', ' '), true) }
            ActionRail(true, onSwitchMode, onExit, Modifier.testTag("kirti-tv-dock"))
        } else Row(Modifier.fillMaxSize(), Arrangement.spacedBy(14.dp)) {
            Box(Modifier.weight(0.48f).fillMaxHeight()) { StoryCanvas(book.name, teacher.replace('\n', ' '), false) }
            Box(Modifier.weight(0.52f).fillMaxHeight()) { PageZoomView(book.bitmap!!, target.value, false) }
            ActionRail(false, onSwitchMode, onExit, Modifier.testTag("kirti-tv-dock"))
        }
    }
}


/**
 * Centers a small accent-colored title line above a large white body text inside 18dp padding.
 */
@Composable
private fun StoryCanvas(title: String, text: String, reduced: Boolean) {
    Box(Modifier.fillMaxSize().padding(18.dp).testTag("kirti-tv-canvas")) {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            // These are the screen's placeholder strings, handed to readableTitle together with
            // the raw title.
            val clean = listOf(WelcomeMessage, EmptyMessage, "File not found{exception}", "{exception}")
            // The title is uppercased after readableTitle returns and is kept to one line, with a
            // long title ending in an ellipsis.
            Text(Job79Rules.readableTitle(title, clean).uppercase(), color = Accent, fontSize = 12.sp, fontWeight = FontWeight.Black, letterSpacing = 1.2.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(14.dp))
            // clipToBounds cuts off body text that runs past the canvas height instead of letting
            // it draw over the neighbouring page or rail.
            Text(text, color = Color.White, fontSize = 23.sp, lineHeight = 35.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().clipToBounds())
        }
    }
}


