package com.ralmeza.studybuddy.kirti.ui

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

@Composable
fun TeachingViewScreen(
    book: ReaderFile,
    repoRoot: File,
    onSwitchMode: () -> Unit,
    onExit: () -> Unit,
    engine: LocalAiEngine = remember { ProductionLocalAiEngine() }
) {
    var history by remember { mutableStateOf<List<KirtiPreciseExplainChatMessage>>(emptyList()) }
    var input by remember { mutableStateOf("") }
    var isAiThinking by remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()
    val bookId = remember(book) { Job79Rules.bookIdFromPath(book.path) }

    fun send(text: String) {
        val prompt = text.trim()
        // Ignores blank input and any send while a reply is pending, so only one request runs at a
        // time.
        if (prompt.isEmpty() || isAiThinking) return
        val userMessage = KirtiPreciseExplainChatMessage(KirtiPreciseExplainChatRole.USER, prompt)
        // The user message is added before the call, so the history passed to the engine already
        // ends with this prompt.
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
                // A blank or missing exception message falls back to a fixed code so the chat line
                // is never empty.
                val msg = e.message?.takeIf { it.isNotBlank() } ?: "LOCAL_TEACH_FAILED"
                history = history + KirtiPreciseExplainChatMessage(KirtiPreciseExplainChatRole.ASSISTANT, "Seekho AI is unavailable offline: $msg.")
            } finally {
                // Cleared in finally so a failed request does not leave sending blocked.
                isAiThinking = false
            }
        }
    }

    BoxWithConstraints(Modifier.fillMaxSize().background(Color.Black).testTag("kirti-tv-screen")) {
        // Narrow screens stack the page above the text, and wider ones place them side by side.
        val isPhone = maxWidth < 720.dp
        val teacher = when {
            isAiThinking -> "Preparing the next sentence."
            history.isNotEmpty() -> "I explained this page from your book."
            book.bodyPreviewSafe(20_000).isBlank() -> EmptyMessage
            else -> "Tap play and I will explain this page."
        }
        // Remembered per book path, so opening another file recomputes its static region.
        val target = remember(book.path) { mutableStateOf(Job79Rules.staticRegionForFile(book.path)) }

        if (isPhone) Column(Modifier.fillMaxSize()) {
            Box(Modifier.fillMaxWidth().height(248.dp)) { PageZoomView(book.bitmap!!, target.value, false) }
            Box(Modifier.fillMaxWidth().weight(1f)) { StoryCanvas(book.name, teacher.replace('\n', ' '), true) }
            ActionRail(true, onSwitchMode, onExit, Modifier.testTag("kirti-tv-dock"))
        } else Row(Modifier.fillMaxSize(), Arrangement.spacedBy(14.dp)) {
            Box(Modifier.weight(0.48f).fillMaxHeight()) { StoryCanvas(book.name, teacher.replace('\n', ' '), false) }
            Box(Modifier.weight(0.52f).fillMaxHeight()) { PageZoomView(book.bitmap!!, target.value, false) }
            ActionRail(false, onSwitchMode, onExit, Modifier.testTag("kirti-tv-dock"))
        }
    }
}

// Shows the page fitted to the viewport, zooms in on the region and outlines it.
@Composable
fun PageZoomView(page: Bitmap, region: KRegion?, reduced: Boolean) {
    val safeRegion = Job79Rules.validRegion(region)
    BoxWithConstraints(Modifier.fillMaxSize().clipToBounds().testTag("kirti-tv-page")) {
        val viewportWidth = constraints.maxWidth.toFloat()
        val viewportHeight = constraints.maxHeight.toFloat()
        // Guards against dividing by zero for a bitmap with zero height.
        val pageRatio = page.width.toFloat() / page.height.coerceAtLeast(1)
        val viewportRatio = viewportWidth / viewportHeight
        // Fit the page inside the viewport. A 1000x500 viewport (ratio 2) with an 800x1000 page
        // (ratio 0.8) gives a base of 400x500.
        val baseWidth = if (viewportRatio > pageRatio) viewportHeight * pageRatio else viewportWidth
        val baseHeight = if (viewportRatio > pageRatio) viewportHeight else viewportWidth / pageRatio
        val fit = Job79Rules.zoomTo(safeRegion, baseWidth, baseHeight, viewportWidth, viewportHeight)
        // A new page or region creates a fresh Animatable at 0, so the zoom-in intro plays again.
        val intro = remember(page, safeRegion) { Animatable(0f) }
        LaunchedEffect(page, safeRegion, reduced) {
            // With reduced motion or no region, this jumps straight to the end instead of
            // animating.
            if (reduced || safeRegion == null) intro.snapTo(1f) else intro.animateTo(1f, tween(520, easing = FastOutSlowInEasing))
        }
        // Keyed on page and region, so a new page or region drops any pinch and pan from the
        // previous one.
        var gestureZoom by remember(page, safeRegion) { mutableFloatStateOf(1f) }
        var gesturePanX by remember(page, safeRegion) { mutableFloatStateOf(0f) }
        var gesturePanY by remember(page, safeRegion) { mutableFloatStateOf(0f) }
        val eased = intro.value
        // Zoom eases from 1 to fit.first as the intro runs, e.g. fit.first 2.5 at eased 0.5 gives
        // 1.75.
        val zoom = 1f + (fit.first - 1f) * eased
        val finalZoom = zoom * gestureZoom
        // The fitted pan is scaled by gestureZoom so the region stays in the same place under a
        // pinch. The user's own pan is added unscaled.
        val panX = fit.second * eased * gestureZoom + gesturePanX
        val panY = fit.third * eased * gestureZoom + gesturePanY
        // The clamp applies to the combined pan each frame, so the raw gesture offsets themselves
        // are never limited.
        val safePan = Job79Rules.clampPan(panX, panY, finalZoom, baseWidth, baseHeight, viewportWidth, viewportHeight)
        // Keyed on the viewport size too, so the double-tap handler reads the current fit and base
        // size after a resize.
        Box(Modifier.fillMaxSize().pointerInput(page, safeRegion, viewportWidth, viewportHeight) {
            // Double tap drops the user's gestures and returns to the fitted region view
            detectTapGestures(onDoubleTap = {
                val introZoom = 1f + (fit.first - 1f) * intro.value
                val reset = Job79Rules.clampPan(fit.second * intro.value, fit.third * intro.value, introZoom, baseWidth, baseHeight, viewportWidth, viewportHeight)
                gestureZoom = 1f
                gesturePanX = reset.first - fit.second * intro.value
                gesturePanY = reset.second - fit.third * intro.value
            })
        }.pointerInput(page, safeRegion) {
            detectTransformGestures { _, pan, gesture, _ ->
                gestureZoom = (gestureZoom * gesture).coerceIn(1f, 4f)
                gesturePanX += pan.x
                gesturePanY += pan.y
            }
        }.graphicsLayer {
            scaleX = finalZoom
            scaleY = finalZoom
            translationX = safePan.first
            translationY = safePan.second
        }) {
            Image(page.asImageBitmap(), null, Modifier.fillMaxSize().testTag("kirti-tv-picture"), contentScale = ContentScale.Fit)
            if (safeRegion != null) Canvas(Modifier.fillMaxSize().testTag("kirti-tv-highlight")) {
                // ContentScale.Fit centres the image inside the box, so the highlight starts at
                // the same letterbox offset as the picture.
                val offsetX = (size.width - baseWidth) / 2f
                val offsetY = (size.height - baseHeight) / 2f
                // Line width is divided by finalZoom because graphicsLayer scales the canvas too,
                // so the outline stays 3dp on screen at any zoom; the corner radius below is
                // divided for the same reason.
                val stroke = 3.dp.toPx() / finalZoom
                // Region coordinates are fractions of the fitted page. Growing the box by one
                // stroke on each side keeps the outline outside the region instead of covering its
                // edge.
                val left = offsetX + (safeRegion.x * baseWidth).toFloat() - stroke
                val top = offsetY + (safeRegion.y * baseHeight).toFloat() - stroke
                val width = (safeRegion.w * baseWidth).toFloat() + stroke * 2f
                val height = (safeRegion.h * baseHeight).toFloat() + stroke * 2f
                drawRoundRect(Color(0x33FFC83D), Offset(left, top), Size(width, height), CornerRadius(6.dp.toPx() / finalZoom, 6.dp.toPx() / finalZoom))
                drawRoundRect(Color(0xFFFF8A3D), Offset(left, top), Size(width, height), CornerRadius(6.dp.toPx() / finalZoom, 6.dp.toPx() / finalZoom), Stroke(3.dp.toPx() / finalZoom))
            }
        }
    }
}

@Composable
private fun StoryCanvas(title: String, text: String, reduced: Boolean) {
    Box(Modifier.fillMaxSize().padding(18.dp).testTag("kirti-tv-canvas")) {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            val clean = listOf(WelcomeMessage, EmptyMessage, "File not found{exception}", "{exception}")
            Text(Job79Rules.readableTitle(title, clean).uppercase(), color = Accent, fontSize = 12.sp, fontWeight = FontWeight.Black, letterSpacing = 1.2.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(14.dp))
            Text(text, color = Color.White, fontSize = 23.sp, lineHeight = 35.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().clipToBounds())
        }
    }
}
