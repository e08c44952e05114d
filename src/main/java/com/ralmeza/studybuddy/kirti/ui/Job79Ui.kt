/*
 * Compose building blocks for a child's homework screen: the hint ladder and its confirm step,
 * silver shown as debt, an active-time chip, a pause scrim, a celebration overlay with sound, a
 * zoomable page inside a TV frame, a song card backed by a WebView player, and the child and
 * grown-up rewards-shop screens. Composables read values from their callers and report taps
 * through callbacks. Network work runs in coroutines through KirtiServices.api or
 * Job81Services.api. Loads are keyed on an integer reload counter, so bumping the counter re-runs
 * the load. Coin balances are shared with the rest of the app through RewardsStore.
 */
package com.ralmeza.studybuddy.kirti.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.shape.RoundedCornerShape
import com.ralmeza.studybuddy.kirti.Job79Rules
import com.ralmeza.studybuddy.kirti.KCoins
import com.ralmeza.studybuddy.ui.BrandTokens
import com.ralmeza.studybuddy.ui.design.CountText
import com.ralmeza.studybuddy.ui.design.Eyebrow
import com.ralmeza.studybuddy.ui.design.Pastel
import com.ralmeza.studybuddy.ui.design.SecondaryButton
import com.ralmeza.studybuddy.ui.design.Space
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextAlign
import com.ralmeza.studybuddy.ui.design.PrimaryButton
import android.content.Context
import android.media.MediaPlayer
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.graphics.graphicsLayer
import com.ralmeza.studybuddy.R
import com.ralmeza.studybuddy.ui.design.LocalReducedMotion
import com.ralmeza.studybuddy.ui.design.systemReducedMotion
import android.graphics.Bitmap
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.ui.unit.Dp
import com.ralmeza.studybuddy.kirti.KRegion
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope
import androidx.compose.runtime.MutableState
import kotlin.ranges.coerceAtLeast
import androidx.compose.runtime.produceState
import androidx.compose.ui.platform.LocalContext
import com.ralmeza.studybuddy.kirti.KirtiServices
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.aspectRatio
import com.ralmeza.studybuddy.kirti.Job81Services
import com.ralmeza.studybuddy.kirti.KSong
import com.ralmeza.studybuddy.kirti.SongRules
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.compose.ui.viewinterop.AndroidView
import com.ralmeza.studybuddy.data.CrashLog
import com.ralmeza.studybuddy.kirti.Job81Api
import com.ralmeza.studybuddy.kirti.FakeKirtiApi
import com.ralmeza.studybuddy.kirti.KShopItem
import com.ralmeza.studybuddy.kirti.KShopRequest
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.navigation.NavHostController
import com.ralmeza.studybuddy.kirti.KAward
import com.ralmeza.studybuddy.kirti.KChildShop
import com.ralmeza.studybuddy.kirti.KirtiApiException
import com.ralmeza.studybuddy.kirti.KirtiRules
import com.ralmeza.studybuddy.kirti.RewardsStore
import com.ralmeza.studybuddy.ui.design.Heading
import com.ralmeza.studybuddy.ui.design.ScreenFrame
import androidx.compose.ui.text.input.KeyboardType
import com.ralmeza.studybuddy.ui.design.Field
import com.ralmeza.studybuddy.ui.design.Pill
import com.ralmeza.studybuddy.ui.design.PkKind

/** Hint ladder. */
@Composable
fun HintButton(attempt: Int, level: Int, busy: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Job79Rules.hintButton(attempt, level) supplies both the label and whether the button is
    // enabled. While busy is true, the label is replaced and the button is disabled whatever the
    // rules say, so a second hint request cannot start while one is in flight.
    val b = Job79Rules.hintButton(attempt, level)
    SecondaryButton(
        if (busy) "💡 Thinking of a hint…" else b.label,
        onClick = onClick,
        modifier = modifier.testTag("kirti-hint"),
        enabled = b.enabled && !busy,
    )
}

/**
 * Confirm step before a hint is used: onYes is the only path that accepts, and every other exit
 * leads to onNo.
 */
@Composable
fun HintConfirmDialog(onYes: () -> Unit, onNo: () -> Unit) {
    // onDismissRequest is wired to onNo, so tapping outside the dialog or pressing back behaves
    // exactly like "Keep going" and never spends a hint.
    AlertDialog(
        modifier = Modifier.testTag("kirti-hint-confirm"),
        onDismissRequest = onNo,
        title = { Text("Use a hint?", fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(Space.XS)) {
                Text("Choosing a hint will COMPLETE this challenge and give you SILVER " +
                    "(debt) instead of coins.")
                // The extra warning line is taken from Job79Rules.WARNING rather than written
                // here, so its wording stays with the hint rules.
                Text(Job79Rules.WARNING,
                    color = Color(0xFF7A4E1B), fontWeight = FontWeight.SemiBold)
                Text("Silver cancels against your coins if you earn any later.",
                    style = MaterialTheme.typography.bodySmall)
            }
        },
        confirmButton = {
            TextButton(onClick = onYes, modifier = Modifier.testTag("kirti-hint-yes")) {
                Text("Yes, give me a hint", fontWeight = FontWeight.SemiBold)
            }
        },
        dismissButton = {
            TextButton(onClick = onNo, modifier = Modifier.testTag("kirti-hint-no")) {
                Text("Keep going")
            }
        },
    )
}

@Composable
fun HintCard(level: Int, text: String) {
    // The Polite live region makes TalkBack read a newly shown hint after its current speech,
    // without interrupting it.
    Pastel(BrandTokens.butter, Modifier.testTag("kirti-hint-text").semantics { liveRegion = LiveRegionMode.Polite }) {
        // level numbers the card, so level 2 renders the eyebrow "💡 Hint 2".
        Eyebrow("💡 Hint $level")
        Text(text, style = MaterialTheme.typography.titleMedium, color = BrandTokens.ink)
    }
}

/** SILVER shown as DEBT. */
@Composable
fun SilverDebtChip(c: KCoins, large: Boolean = false) {
    // Job79Rules.silverText formats the silver amount. RoundedCornerShape(50) means 50 percent
    // corners, which turns the chip into a pill. large only switches the text style, from
    // titleMedium to titleLarge.
    CountText(
        text = Job79Rules.silverText(c),
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(DEBT_BG)
            .padding(horizontal = 10.dp, vertical = 2.dp)
            .testTag("kirti-debt"),
        style = if (large) MaterialTheme.typography.titleLarge else MaterialTheme.typography.titleMedium,
        color = DEBT_INK,
        fontWeight = FontWeight.Bold,
        0,
    )
}

@Composable
fun DebtNote(coins: KCoins?, modifier: Modifier = Modifier) {
    // debtLine returns null when there is no debt line to show; the elvis return then makes this
    // composable emit nothing. A null coins value is handed to debtLine as well.
    val line = Job79Rules.debtLine(coins) ?: return
    Text(
        text = "🙂 $line",
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(DEBT_BG)
            .padding(horizontal = Space.M, vertical = Space.XS)
            .testTag("kirti-debt-note"),
        style = MaterialTheme.typography.bodyMedium,
        color = DEBT_INK,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * Shared by SilverDebtChip and DebtNote, so the chip and the note always use the same debt
 * colours.
 */
val DEBT_BG = Color(0xFFFFE6CC)
val DEBT_INK = Color(0xFF9A4A00)

const val CHEER_MS = 2600L


// ── Active-time timer chip ────────────────────────────────────────────────────
@Composable
fun TimerChip(activeSeconds: Long, paused: Boolean, modifier: Modifier = Modifier) {
    // Job79Rules.clock turns the seconds into the visible clock text. When paused, a pause glyph
    // is appended and the mint background becomes the grey line colour.
    CountText(
        Job79Rules.clock(activeSeconds) + (if (paused) "  ⏸" else ""),
        modifier
            .clip(RoundedCornerShape(50))
            .background(if (paused) BrandTokens.line else BrandTokens.mint)
            .padding(horizontal = Space.M, vertical = Space.XS)
            .semantics {
                // Integer division and remainder split the seconds for screen readers: 125 seconds
                // is read as "2 minutes 5 seconds", with ", paused" appended when paused.
                contentDescription = "Active time today " + activeSeconds / 60 + " minutes " +
                    activeSeconds % 60 + " seconds" + (if (paused) ", paused" else "")
            }
            .testTag("kirti-timer"),
        MaterialTheme.typography.titleMedium,
        BrandTokens.ink,
        FontWeight.Bold,
        0,
    )
}

// ── Idle-pause overlay ────────────────────────────────────────────────────────
@Composable
fun PausedOverlay(bySystem: Boolean, onResume: () -> Unit) {
    // The scrim fills the screen and is clickable with no ripple (indication = null) and a button
    // role. Because it catches taps, the content beneath cannot be touched while it is shown, and
    // a tap anywhere calls onResume.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xCC2E2440)) // translucent scrim
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                role = Role.Button,
                onClick = onResume,
            )
            .semantics { contentDescription = "Paused. Tap to keep going" }
            .testTag("kirti-paused-overlay"),
        contentAlignment = Alignment.Center,
    ) {
        // Modifier order matters here. The first padding keeps the card away from the screen
        // edges, clip and background then paint only the rounded shape, and the second padding
        // insets the content inside that white card.
        Column(
            modifier = Modifier
                .padding(Space.XL)
                .clip(RoundedCornerShape(28.dp))
                .background(Color.White)
                .padding(Space.XL),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(Space.S),
        ) {
            Text("⏸", style = MaterialTheme.typography.displaySmall)
            Text(
                "Paused - tap to keep going",
                style = MaterialTheme.typography.titleLarge,
                color = BrandTokens.ink, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center,
            )
            // bySystem picks the message: true explains that inactivity stopped the timer, false
            // gives the plain message.
            Text(
                if (bySystem) "Nothing happened for a minute, so the timer stopped. It only counts when you are working."
                else "The timer stopped. It only counts when you are working.",
                style = MaterialTheme.typography.bodyLarge,
                color = BrandTokens.inkSoft, textAlign = TextAlign.Center,
            )
            // The button calls the same onResume as the scrim, so both paths resume in the same
            // way.
            PrimaryButton(
                "▶ Keep going",
                onClick = onResume,
                modifier = Modifier.testTag("kirti-keep-going"),
            )
        }
    }
}


/**
 * Celebration "Hurray" overlay: a pop-in label over a [HeartsBurst],
 * shown while [count] is positive and popped again whenever [count] changes.
 * Reduced-motion: the label is shown at full size without the pop animation.
 */
@Composable
fun CheerOverlay(count: Int, modifier: Modifier = Modifier) {
    // A zero or negative count renders nothing, so callers hide the overlay by setting count back
    // to 0.
    if (count <= 0) return
    // Motion is reduced if either the app-level local or the system setting asks for it.
    val reduced = LocalReducedMotion.current || systemReducedMotion()
    // Keyed on count, so each new count creates a fresh Animatable that starts at 0 and the pop
    // replays. In reduced mode it starts at 1, so the label is already at full size.
    val pop = remember(count) { Animatable(if (reduced) 1f else 0f) }
    // A damping ratio of 0.5 lets the scale overshoot past 1 and settle back, which gives the
    // bounce. The effect restarts whenever count changes.
    LaunchedEffect(count) {
        if (!reduced) {
            pop.animateTo(1f, spring(dampingRatio = 0.5f, stiffness = 400f))
        }
    }
    Box(
        modifier
            .fillMaxWidth()
            .testTag("kirti-cheer"),
        contentAlignment = Alignment.TopCenter,
    ) {
        // HeartsBurst receives the same count as its trigger, in a fixed 420dp tall area.
        HeartsBurst(trigger = count, height = 420.dp)
        // graphicsLayer comes before clip and background, so the whole pink pill scales with
        // pop.value and not just the text. The 120dp top padding places the label inside the burst
        // area.
        Text(
            "⭐ Hurray! ⭐",
            modifier = Modifier
                .padding(top = 120.dp)
                .graphicsLayer { scaleX = pop.value; scaleY = pop.value }
                .clip(RoundedCornerShape(50))
                .background(Color(0xFFE85D8A))
                .padding(horizontal = Space.XL, vertical = Space.S)
                .semantics { liveRegion = LiveRegionMode.Polite },
            color = Color.White,
            fontWeight = FontWeight.ExtraBold,
            style = MaterialTheme.typography.headlineMedium,
        )
    }
}

/** Plays `R.raw.hurray` once; the player releases itself when done. Failures are ignored. */
fun playHurray(context: Context) {
    // Catching Throwable means a failure to create or start the player never reaches the caller.
    try {
        // The application context keeps the player from holding on to an Activity.
        // MediaPlayer.create returns null when it cannot prepare the resource, and in that case
        // nothing is played.
        val mp = MediaPlayer.create(context.applicationContext, R.raw.hurray)
        if (mp != null) {
            // The player releases itself on completion or on error. Returning true from the error
            // listener marks the error as handled, so the completion listener is not also called
            // and the player is not released twice.
            mp.setOnCompletionListener { it.release() }
            mp.setOnErrorListener { player, _, _ -> player.release(); true }
            // No reference to the player is kept, so nothing can stop it early; it plays to the
            // end or to an error.
            mp.start()
        }
    } catch (e: Throwable) { /* errors are ignored */ }
}


// The TV stage: the zoomable page in a TV frame, with the buddy face beside it.
@Composable
fun PageTvStage(
    page: Bitmap,
    region: KRegion?,
    mood: BuddyMood,
    reactKey: Any?,
    label: String,
    width: Dp = 84.dp,
    height: Dp = 250.dp,
) {
    // The reduced-motion flag is worked out here once and passed to PageZoomView, which then skips
    // its zoom-in animation.
    val reduced = LocalReducedMotion.current || systemReducedMotion()
    Row(
        Modifier.fillMaxWidth().testTag("kirti-tv-stage"),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the TV frame all the width left after the fixed-width face column (the
        // width parameter, 84dp by default). height sets the frame's height.
        TvFrame(
            Modifier.weight(1f).semantics { contentDescription = "$label on the TV: the whole page. Pinch to zoom, double-tap to go back" },
            height,
        ) {
            PageZoomView(page, region, reduced)
        }
        Box(
            Modifier.width(width),
            contentAlignment = Alignment.Center,
        ) {
            // The face is sized to its column width and receives reactKey as its key.
            BuddyFace(
                mood = mood,
                key = reactKey,
                size = width,
            )
        }
    }
}


// Shows the page fitted to the viewport, zooms in on the region and outlines it.
@Composable
fun PageZoomView(page: Bitmap, region: KRegion?, reduced: Boolean) {
    // validRegion may return null. A null region means no zoom toward a region and no outline.
    val safeRegion = Job79Rules.validRegion(region)
    BoxWithConstraints(Modifier.fillMaxSize().clipToBounds().testTag("kirti-tv-page")) {
        // Constraint sizes are in pixels, so every value computed below is in pixels.
        val viewportWidth = constraints.maxWidth.toFloat()
        val viewportHeight = constraints.maxHeight.toFloat()
        // coerceAtLeast(1) keeps a zero-height bitmap from dividing by zero.
        val pageRatio = page.width.toFloat() / page.height.coerceAtLeast(1)
        val viewportRatio = viewportWidth / viewportHeight
        // Computes the fitted page size. For a 1000×500 viewport (ratio 2) and an 800×1000 page
        // (ratio 0.8), the viewport is wider, so the base size is 400×500. This matches where
        // ContentScale.Fit draws the image below.
        val baseWidth = if (viewportRatio > pageRatio) viewportHeight * pageRatio else viewportWidth
        val baseHeight = if (viewportRatio > pageRatio) viewportHeight else viewportWidth / pageRatio
        // zoomTo returns a triple used below: first is the target zoom, second and third are the
        // pan for that zoom.
        val fit = Job79Rules.zoomTo(safeRegion, baseWidth, baseHeight, viewportWidth, viewportHeight)
        // The intro Animatable is keyed on page and region, so a new page or region restarts it
        // from 0.
        val intro = remember(page, safeRegion) { Animatable(0f) }
        LaunchedEffect(page, safeRegion, reduced) {
            // With reduced motion or no region it snaps to 1; otherwise it eases over 520 ms.
            if (reduced || safeRegion == null) intro.snapTo(1f) else intro.animateTo(1f, tween(520, easing = FastOutSlowInEasing))
        }
        // User zoom and pan are keyed on page and region too, so switching pages drops earlier
        // gestures.
        var gestureZoom by remember(page, safeRegion) { mutableFloatStateOf(1f) }
        var gesturePanX by remember(page, safeRegion) { mutableFloatStateOf(0f) }
        var gesturePanY by remember(page, safeRegion) { mutableFloatStateOf(0f) }
        val eased = intro.value
        // Zoom is interpolated from 1 toward the fitted zoom. With fit.first = 3 and eased = 0.5,
        // zoom is 2.
        val zoom = 1f + (fit.first - 1f) * eased
        val finalZoom = zoom * gestureZoom
        // The fitted pan is scaled by the intro progress and by the user's zoom, and the user's
        // own pan is then added.
        val panX = fit.second * eased * gestureZoom + gesturePanX
        val panY = fit.third * eased * gestureZoom + gesturePanY
        // Only the translation that is applied gets clamped. The stored gesture pan is left as it
        // is, so it can grow past the limits while the drawn translation stays within them.
        val safePan = Job79Rules.clampPan(panX, panY, finalZoom, baseWidth, baseHeight, viewportWidth, viewportHeight)
        // The keys restart the tap handler when the page, region or viewport changes, so the
        // lambda sees current fit and base sizes. On a double tap, gestureZoom goes back to 1 and
        // the gesture pan is set so that panX and panY equal the clamped fitted pan at the current
        // intro progress.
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
            // Each pinch multiplies the zoom, clamped to 1 to 4, so the user cannot zoom out past
            // the fitted view. The pan delta is added to the stored pan. This handler restarts
            // only when the page or region changes.
            detectTransformGestures { _, pan, gesture, _ ->
                gestureZoom = (gestureZoom * gesture).coerceIn(1f, 4f)
                gesturePanX += pan.x
                gesturePanY += pan.y
            }
        }.graphicsLayer {
            // graphicsLayer scales around its centre by default and then applies the clamped
            // translation.
            scaleX = finalZoom
            scaleY = finalZoom
            translationX = safePan.first
            translationY = safePan.second
        }) {
            // ContentScale.Fit centres the picture at baseWidth×baseHeight, the size the pan and
            // outline math assumes.
            Image(page.asImageBitmap(), null, Modifier.fillMaxSize().testTag("kirti-tv-picture"), contentScale = ContentScale.Fit)
            // The Canvas sits inside the scaled box, so the outline moves and scales together with
            // the page.
            if (safeRegion != null) Canvas(Modifier.fillMaxSize().testTag("kirti-tv-highlight")) {
                // These offsets are the letterbox margins around the fitted page. Region
                // coordinates are multiplied by the base size, so they are fractions of the page:
                // x = 0.25 with baseWidth 400 and offsetX 300 gives 400, minus the stroke width.
                val offsetX = (size.width - baseWidth) / 2f
                val offsetY = (size.height - baseHeight) / 2f
                // Dividing by finalZoom undoes the layer's scaling, so the stroke stays 3dp on
                // screen at any zoom. The corner radius below works the same way.
                val stroke = 3.dp.toPx() / finalZoom
                val left = offsetX + (safeRegion.x * baseWidth).toFloat() - stroke
                val top = offsetY + (safeRegion.y * baseHeight).toFloat() - stroke
                val width = (safeRegion.w * baseWidth).toFloat() + stroke * 2f
                val height = (safeRegion.h * baseHeight).toFloat() + stroke * 2f
                // The translucent fill is drawn first and the outline over it. The rectangle is
                // grown by one stroke width on each side, so the outline surrounds the region
                // instead of covering its edge.
                drawRoundRect(Color(0x33FFC83D), Offset(left, top), Size(width, height), CornerRadius(6.dp.toPx() / finalZoom, 6.dp.toPx() / finalZoom))
                drawRoundRect(Color(0xFFFF8A3D), Offset(left, top), Size(width, height), CornerRadius(6.dp.toPx() / finalZoom, 6.dp.toPx() / finalZoom), Stroke(3.dp.toPx() / finalZoom))
            }
        }
    }
}

// Loads and caches the bitmap of a homework page and exposes it as composable state.
@Composable
fun rememberPageBitmap(homeworkId: String, pageId: String?): Bitmap? {
        val ctx = LocalContext.current
        // The API client is created once per composition, with no keys.
        val api = remember { KirtiServices.api(ctx) }
        // The cache key is null when there is no pageId, and nothing is loaded in that case.
        val cacheKey = pageId?.let { "page:$homeworkId:$it" }
        // The initial value is read from QuestionPics, so a cached page is shown on the first
        // frame. Changing homeworkId or pageId restarts the producer.
        val bmp by produceState<Bitmap?>(cacheKey?.let { QuestionPics.get(it) }, homeworkId, pageId) {
                // With no pageId the value is cleared to null and the producer stops.
                val key = cacheKey ?: run {
                        value = null
                        return@produceState
                }
                // Checks the cache again, so a bitmap stored by another caller since the initial
                // value was read is reused without a network load.
                val cached = QuestionPics.get(key)
                if (cached != null) {
                        value = cached
                        return@produceState
                }
                // serverPageBitmap runs on the IO dispatcher so the network and decode work stays
                // off the main thread.
                val bitmap = withContext(Dispatchers.IO) {
                        serverPageBitmap(api, homeworkId, pageId)
                }
                // Only successful loads are cached, so a failed page is fetched again the next
                // time this runs.
                if (bitmap != null) {
                        QuestionPics.put(key, bitmap)
                }
                // The value is set even when the load returned null, so a failed load shows no
                // page instead of the previous one.
                value = bitmap
        }
        return bmp
}


@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SongCard(
    song: KSong,
    childId: String? = null,
    /** Show the in-app [YouTubePlayer]; otherwise a static placeholder is drawn. */
    player: Boolean = true,
    /** Open with the share row already showing. */
    initialSharing: Boolean = false,
    onDone: () -> Unit,
) {
    val context = LocalContext.current
    // Job81Services.api is used for song events; the Kirti API is not used in this card.
    val api = remember { Job81Services.api(context) }
    val scope = rememberCoroutineScope()
    // SongRules.playable decides whether the song starts in the blocked state, which is set on the
    // next lines.
    val playable = SongRules.playable(song)

    // Songs that can't play in the app start in the blocked state.
    var blocked by remember(song.videoId) { mutableStateOf(!playable) }
    // Liked and likes are kept as MutableState objects, not only as delegated vars, so songEvent
    // and ShareTargets can write server replies into them from coroutines. Every state here is
    // keyed on videoId, so a different song starts fresh.
    val likedState = remember(song.videoId) { mutableStateOf(song.liked) }
    var liked by likedState
    val likesState = remember(song.videoId) { mutableStateOf(song.likes) }
    var likes by likesState
    var sharing by remember(song.videoId) { mutableStateOf(initialSharing) }
    var note by remember(song.videoId) { mutableStateOf<String?>(null) }
    var played by remember(song.videoId) { mutableStateOf(false) }

    Pastel(color = BrandTokens.butter, modifier = Modifier.testTag("kirti-song")) {
        Text("🎵 Song time! You finished your sheet.", color = BrandTokens.ink,
            fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleMedium)
        if (song.title.isNotBlank()) {
            Text(song.title, color = BrandTokens.ink, fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.testTag("kirti-song-title"))
        }

        // A blocked song shows an explanation and an "Open in YouTube" button instead of the
        // player.
        if (!blocked) {
            if (player) {
                // A player failure flips the card to the blocked fallback; `play` is sent once per card.
                val onFallback = remember(blocked) { { blocked = true; Unit } }
                // The played flag makes the first "playing" state send one "play" event; later
                // plays of the same video send nothing more.
                val onStarted = remember(played, song, scope, api, childId, liked, likes) {
                    {
                        if (!played) {
                            played = true
                            songEvent(song, scope, api, childId, likedState, likesState, "play")
                        }
                        Unit
                    }
                }
                // onDone is passed as the ended callback, so a video that finishes closes the card
                // the same way as Skip.
                YouTubePlayer(song, onFallback, onDone, onStarted)
            } else {
                // Player turned off: a static placeholder in its place.
                Box(
                    modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f)
                        .clip(RoundedCornerShape(12.dp)).background(Color.Black)
                        .testTag("kirti-song-player"),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("▶", color = Color.White, style = MaterialTheme.typography.displaySmall)
                }
            }
        } else {
            Text(
                "This song can't play inside the app.", color = BrandTokens.inkSoft,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.testTag("kirti-song-blocked"),
            )
            // runCatching swallows a failed launch, for example when no app can open the link.
            // FLAG_ACTIVITY_NEW_TASK lets the launch work from a context that is not an Activity.
            // onDone runs either way, so the card closes even when nothing opened.
            val openOnYoutube = remember(context, song, onDone) {
                {
                    runCatching {
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(SongRules.link(song)))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    }
                    onDone()
                }
            }
            PrimaryButton("▶ Open in YouTube", onClick = openOnYoutube,
                modifier = Modifier.testTag("kirti-song-youtube"))
        }

        // Like and share buttons.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Space.S),
            verticalAlignment = Alignment.Top) {
            // SongRules.likeLabel builds the button text from the liked flag and the count.
            val likeLabel = SongRules.likeLabel(liked, likes)
            SecondaryButton(
                likeLabel, modifier = Modifier.weight(1f).testTag("kirti-song-like"),
                onClick = remember(liked, likes, song, scope, api, childId) {
                    {
                        // The like is shown at once, before the server replies. The reply, handled
                        // in songEvent, can then overwrite both values with the server's.
                        val next = SongRules.toggle(liked, likes)
                        // becomingLiked must be read before liked is reassigned on the next line,
                        // or the wrong event name would be sent.
                        val becomingLiked = !liked
                        liked = next.first
                        likes = next.second
                        songEvent(song, scope, api, childId, likedState, likesState,
                            if (becomingLiked) "like" else "unlike")
                    }
                },
            )
            // Share only toggles the target row; nothing is sent until a target is chosen.
            SecondaryButton(
                "📤 Share", modifier = Modifier.weight(1f).testTag("kirti-song-share"),
                onClick = remember(sharing) { { sharing = !sharing } },
            )
        }

        // Share targets, shown while sharing is on.
        if (sharing) {
            // Looked up once and remembered.
            val whatsAppPackage = remember { SongShare.whatsAppPackage(context) }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.S),
                verticalArrangement = Arrangement.spacedBy(Space.S)) {
                // ShareTargets can switch sharing off and set the note through these callbacks,
                // and it receives the liked and likes states too.
                ShareTargets(whatsAppPackage, context, song, scope, api, childId, likedState, likesState,
                    onSharing = { sharing = it }, onNote = { note = it })
            }
        }

        // The note appears only after ShareTargets sets one.
        note?.let {
            // A live region so TalkBack announces the note.
            Text(
                it, color = BrandTokens.ink, style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            )
        }

        // Skip closes the card without sending any event.
        SecondaryButton("Skip", onClick = onDone, modifier = Modifier.testTag("kirti-song-skip"))
    }
}


// Reports a song event; like/unlike replies carry the server's liked flag and like count.
internal fun songEvent(
    song: KSong,
    scope: CoroutineScope,
    api: Job81Api,
    childId: String?,
    liked: MutableState<Boolean>,
    likes: MutableState<Int?>,
    eventType: String,
    surface: String? = null,
) {
    // A song without an id sends nothing.
    val id = song.id ?: return
    // The coroutine runs in the caller's scope. runCatching turns any failure into a null reply,
    // so a failed event is dropped without any message.
    scope.launch {
        val reply = runCatching { api.songEvent(id, childId, eventType, surface) }.getOrNull()
        // Only like and unlike replies change local state. A null liked or likes field in the
        // reply leaves the optimistic value in place.
        if (reply != null && (eventType == "like" || eventType == "unlike")) {
            reply.liked?.let { liked.value = it }
            reply.likes?.let { likes.value = it }
        }
    }
}

// The YouTube player in a WebView, with a JS bridge back to the card.
@Composable
private fun YouTubePlayer(song: KSong, onError: () -> Unit, onEnded: () -> Unit, onPlaying: () -> Unit) {
    // The factory runs once per AndroidView, so settings, the bridge and the page are set up a
    // single time.
    AndroidView(
        factory = { ctx ->
            WebView(ctx).apply {
                // JavaScript and DOM storage are on for the inline player page. Turning off the
                // user-gesture requirement lets the video start without a tap inside the WebView.
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.mediaPlaybackRequiresUserGesture = false
                webChromeClient = WebChromeClient()
                // The bridge is visible to the page's scripts as "SB". An error code falls back to
                // the blocked card only when Job79Rules.embedBlocked accepts it or when it is
                // negative; other codes are ignored. Every player state is logged, and "playing"
                // calls onPlaying.
                addJavascriptInterface(
                    SongBridge(onError = { c ->
                        if (Job79Rules.embedBlocked(c) || c < 0) onError()
                    }, onEnded = onEnded, onState = { s ->
                        CrashLog.crumb("song", "player $s")
                        if (s == "playing") onPlaying()
                    }),
                    "SB",
                )
                // The player page is loaded as inline HTML built by SongRules.playerHtml. The base
                // URL gives that page an origin instead of a blank one.
                loadDataWithBaseURL("https://player-host.example/", SongRules.playerHtml(song), "text/html", "utf-8", null)
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(16f / 9f)
            .clip(RoundedCornerShape(12.dp))
            .testTag("kirti-song-player"),
        // Tear the WebView down so its audio stops.
        onRelease = { wv ->
            wv.stopLoading()
            wv.loadUrl("about:blank")
            wv.destroy()
        },
    )
}


/**
 * Offers one song once a homework is done ([ready]). The song is picked by
 * [Job79Rules.nextSong] from the song feed, with the Kirti catalog as
 * fallback, is fetched once per homework and can be dismissed in one tap.
 *
 * A failed fetch or no next song just renders nothing.
 */
@Composable
fun SongAfterSheet(
    childId: String,
    homeworkId: String,
    ready: Boolean
) {
    val context = LocalContext.current
    val api = remember { KirtiServices.api(context) }
    // song is remembered without keys, so a song already on screen survives a change of
    // homeworkId.
    var song by remember { mutableStateOf<KSong?>(null) }

    // Fetch once per homework (prefs-gated) and only when ready; the fake API
    // always fetches.
    LaunchedEffect(homeworkId, ready) {
        // Nothing is fetched until ready, or while a song is already showing.
        if (!ready || song != null) return@LaunchedEffect
        // A homework already marked as offered is skipped, except with the fake API.
        if (SongPrefs.offered(context, homeworkId) && api !is FakeKirtiApi) return@LaunchedEffect
        // A throw or null from the song feed falls back to the catalog; if both fail, nothing is
        // shown and nothing is marked.
        val feed = runCatching { Job81Services.api(context).songs(childId).songs }
            .getOrNull() ?: runCatching { api.songs().songs }.getOrNull() ?: return@LaunchedEffect
        // nextSong picks from the feed using the last song this child was offered. When it returns
        // null, nothing is shown and nothing is marked.
        val next = Job79Rules.nextSong(feed, SongPrefs.last(context, childId)) ?: return@LaunchedEffect
        // The offer is recorded before the card appears, so a skipped song still counts as offered
        // for this homework.
        SongPrefs.mark(context, childId, homeworkId, next.videoId)
        song = next
    }

    // onDone clears the song, which removes the card. When SongPreview.still is set, the static
    // placeholder is drawn instead of the player.
    song?.let { track ->
        SongCard(
            song = track,
            childId = childId,
            player = !SongPreview.still,
            onDone = { song = null }
        )
    }
}

/** Pill-shaped button that opens the rewards; [large] switches to the tighter
 *  padding and the title text style. */
@Composable
fun RewardsButton(
    modifier: Modifier = Modifier,
    large: Boolean = false,
    onClick: () -> Unit
) {
    // clickable comes before padding, so the padded area is part of the tap target. large uses the
    // smaller padding values. The content description gives TalkBack a fuller label than the
    // visible text.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(Color(0xFFFFC83D))
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = "Rewards: coins, awards and the shop" }
            .padding(
                horizontal = if (large) Space.M else Space.L,
                vertical = if (large) Space.XS else Space.M
            )
            .testTag("kirti-rewards-open"),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "🏆 Rewards",
            color = BrandTokens.ink,
            fontWeight = FontWeight.ExtraBold,
            style = if (large) MaterialTheme.typography.titleMedium
                else MaterialTheme.typography.headlineSmall
        )
    }
}

/**
 * Any status other than "approved" or "declined", including values not listed here, shows the
 * waiting text.
 */
fun requestStatus(r: KShopRequest): String = when (r.status) {
    "approved" -> "Yes! Enjoy it 🎉"
    "declined" -> "Not this time - your coins came back"
    else -> "Waiting for a grown-up"
}

/**
 * Any metal other than "silver" is labelled gold, e.g. price(20, "bronze") gives "20 gold".
 */
fun price(p: Int, metal: String) = "$p ${if (metal == "silver") "silver" else "gold"}"
/**
 * Compares the price with the balance of the same metal. A 20-gold item with 15 gold still needs
 * 5; with 30 gold the result is -10, so zero or below means the child can afford it.
 */
fun stillNeeded(item: KShopItem, c: KCoins) =
    item.price - if (item.metal == "silver") c.silver else c.gold


@Composable fun KirtiChildRewardsScreen(childId: String, nav: NavHostController) {
    val ctx = LocalContext.current
    val api = remember { KirtiServices.api(ctx) }
    val scope = rememberCoroutineScope()
    // The shared RewardsStore flow supplies the balance until the shop itself has loaded.
    val rewards by RewardsStore.all.collectAsState()
    var shop by remember { mutableStateOf<KChildShop?>(null) }
    var shopErr by remember { mutableStateOf<String?>(null) }
    var awards by remember { mutableStateOf<List<KAward>?>(null) }
    // note, busy and reload are kept as state objects so each shop item row can set the note, mark
    // itself busy and bump reload.
    val noteState = remember { mutableStateOf<String?>(null) }
    var note by noteState
    val busyState = remember { mutableStateOf<String?>(null) }
    val reloadState = remember { mutableIntStateOf(0) }
    var reload by reloadState
    // The view model may be null; the familyId lookup below tolerates that.
    val vm = rememberAppViewModel()

    // Auth comes first, then rewards and awards. A failed rewards call leaves RewardsStore
    // untouched, and a failed awards call leaves awards null.
    LaunchedEffect(childId) {
        KirtiServices.ensureAuth(vm?.state?.value?.familyId)
        runCatching { api.rewards(childId) }.getOrNull()?.let { RewardsStore.put(childId, it) }
        awards = runCatching { api.awards(childId) }.getOrNull()
    }
    // Re-runs whenever the retry counter is bumped.
    LaunchedEffect(childId, reload) {
        try {
            // A successful shop load also pushes its coins into RewardsStore, so other screens
            // show the same balance.
            val loaded = api.childShop(childId)
            shop = loaded
            RewardsStore.applyCoins(childId, loaded.coins)
            shopErr = null
        } catch (e: KirtiApiException) {
            // Only KirtiApiException is caught. A 404 gets a "coming soon" message and other codes
            // use the exception's friendly text.
            shopErr = if (e.code == 404) "The rewards shop is coming soon!" else e.friendly
        }
    }

    // Coins come from the shop first, then from the stored rewards for this child, then from an
    // empty KCoins.
    val coins = shop?.coins ?: rewards[childId]?.rewards?.coins ?: KCoins()
    ScreenFrame {
        TopRow("My rewards", { nav.popBackStack() })
        Pastel(Color.White, Modifier.testTag("kirti-rewards-coins"), KirtiChildRewardsContentLambda(coins))
        Heading("Rewards shop", "Save your coins and ask a grown-up for a treat")
        note?.let { Text(it, color = BrandTokens.ink, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium, modifier = Modifier.testTag("kirti-shop-note")) }
        // Retry bumps reload, which re-runs only the shop effect and not the rewards or awards
        // load.
        shopErr?.let { ErrorCard(it, { reload++ }) }
        // The loading text shows only while there is neither a shop nor an error.
        if (shop == null && shopErr == null) Busy("Opening the shop…")
        shop?.let { s ->
            if (s.items.isEmpty()) Text("No treats in the shop yet. A grown-up can add some.", color = BrandTokens.inkSoft, style = MaterialTheme.typography.bodyLarge)
            for (item in s.items) {
                // How much is still needed is worked out per item from the resolved balance, in
                // that item's metal.
                val needs = stillNeeded(item, coins)
                Pastel(BrandTokens.lilac, Modifier.testTag("kirti-shop-item")) {
                    // The row receives the shared busy, note and reload states, which lets it
                    // start a request and refresh the shop.
                    with(ChildRewardsShopItemContent(item, needs, scope, api, childId, busyState, noteState, reloadState)) { Content() }
                }
            }
            if (s.requests.isNotEmpty()) {
                Heading("My requests")
                for (r in s.requests) {
                    // Approved requests get the mint background; every other status gets white.
                    Pastel(if (r.status == "approved") BrandTokens.mint else Color.White, Modifier.testTag("kirti-shop-request")) {
                        with(ChildRewardsRequestContent(r)) { Content() }
                    }
                }
            }
        }
        // When the awards list has loaded, the wall is shown inline. When it is null, because it
        // is still loading or the call failed, a button leads to the awards route.
        awards?.let { AwardsWall(it) } ?: SecondaryButton("🏆 My awards", Modifier.testTag("kirti-awards-open")) { nav.navigate(KirtiRules.Routes.awards(childId)) }
    }
}


@Composable
fun KirtiShopAdminScreen(nav: NavHostController) {
    val ctx = LocalContext.current
    val api = remember { KirtiServices.api(ctx) }
    val scope = rememberCoroutineScope()
    val viewModel = rememberAppViewModel()
    // Child names come from the view model; nameById is empty when there is no view model or no
    // children list.
    val children = viewModel?.state?.collectAsState()?.value?.children
    val nameById = children?.associate { it.id to it.name } ?: emptyMap()

    var items by remember { mutableStateOf<List<KShopItem>?>(null) }
    var pending by remember { mutableStateOf<List<KShopRequest>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    var reload by remember { mutableIntStateOf(0) }
    var title by remember { mutableStateOf("") }
    var emoji by remember { mutableStateOf("🍦") }
    // The price is kept as text so the field can be edited freely; it is parsed just before the
    // add button.
    var price by remember { mutableStateOf("20") }
    var metal by remember { mutableStateOf("gold") }
    var busy by remember { mutableStateOf(false) }

    // Runs a shop change while busy is set, then reloads the lists; failures show in the error card.
    fun act(block: suspend () -> Unit) {
        // Taps that arrive while an action is running are dropped, not queued. busy is snapshot
        // state set before launch, so a second tap sees it at once.
        if (busy) return
        busy = true
        // The work runs in the screen's scope and is cancelled if the screen leaves composition.
        scope.launch {
            try {
                block()
                error = null
                // Success clears the error and bumps reload, which refetches both items and
                // pending requests.
                reload += 1
            } catch (e: KirtiApiException) {
                // Only KirtiApiException is shown. busy is cleared in finally whether the block
                // succeeded or threw.
                error = e.friendly
            } finally {
                busy = false
            }
        }
    }

    // items is assigned before pending is fetched, so if the pending call fails, the items list
    // still updates and the error card appears.
    LaunchedEffect(reload) {
        KirtiServices.ensureAuth(viewModel?.state?.value?.familyId)
        try {
            items = api.shopItems()
            pending = api.shopRequests("pending")
            error = null
        } catch (t: KirtiApiException) {
            // A 404 gets a dedicated message; other API failures use the friendly text.
            error = if (t.code == 404) "The rewards shop needs the newest server. Please try again later." else t.friendly
        }
    }

    ScreenFrame {
        TopRow("Rewards shop") { nav.popBackStack() }
        Heading(
            "Rewards shop",
            "Treats your child can ask for with the coins they earn. Coins are taken when they ask and given back if you decline.",
        )
        // Retry bumps reload, which re-runs the load effect.
        error?.let { msg -> ErrorCard(msg) { reload += 1 } }

        // ── Requests waiting for approval ──
        Eyebrow("Waiting for you")
        if (pending.isEmpty()) {
            Text("No requests right now.", style = MaterialTheme.typography.bodyLarge, color = BrandTokens.inkSoft)
        }
        // Each pending request names its child, falling back to "Your child" when the id is not in
        // nameById.
        pending.forEach { req ->
            Pastel(BrandTokens.butter, modifier = Modifier.testTag("kirti-admin-request")) {
                Text(
                    "${nameById[req.childId] ?: "Your child"} wants:",
                    style = MaterialTheme.typography.labelLarge, color = BrandTokens.inkSoft,
                )
                Text(
                    "${req.emoji ?: "🎁"}  ${req.title}",
                    style = MaterialTheme.typography.titleLarge, color = BrandTokens.ink,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(Space.S), verticalAlignment = Alignment.CenterVertically) {
                    CoinBadge(req.price)
                    Spacer(Modifier.weight(1f))
                    PrimaryButton(
                        "Decline",
                        modifier = Modifier.testTag("kirti-admin-request-decline"),
                        fullWidth = false, kind = PkKind.Secondary, enabled = !busy,
                        onClick = { act { api.decideShopRequest(req.id, false) } },
                    )
                    PrimaryButton(
                        "Approve",
                        modifier = Modifier.testTag("kirti-admin-request-approve"),
                        fullWidth = false, enabled = !busy,
                        onClick = { act { api.decideShopRequest(req.id, true) } },
                    )
                }
            }
        }

        // ── The shop list ──
        Eyebrow("In the shop")
        // The loading text shows only while items is null and no error is set; after a failed
        // first load, only the error card appears.
        if (items == null && error == null) Busy("Loading the shop…")
        if (items?.isEmpty() == true) {
            Text("Nothing in the shop yet. Add the first treat below.", style = MaterialTheme.typography.bodyLarge, color = BrandTokens.inkSoft)
        }
        items?.forEach { item ->
            Pastel(Color.White, modifier = Modifier.testTag("kirti-admin-item")) {
                Text("${item.emoji}  ${item.title}", style = MaterialTheme.typography.titleLarge, color = BrandTokens.ink)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.S)) {
                    CoinBadge(item.price)
                    Spacer(Modifier.weight(1f))
                    // "Sold out" deletes the item through act, and the list then reloads.
                    PrimaryButton(
                        "Sold out",
                        modifier = Modifier.testTag("kirti-admin-item-delete"),
                        fullWidth = false, kind = PkKind.Ghost, enabled = !busy,
                        onClick = { act { api.deleteShopItem(item.id) } },
                    )
                }
            }
        }

        // ── Add an item ──
        Eyebrow("New treat")
        // take(60) caps the title length. take(4) on the emoji counts UTF-16 chars, not visible
        // emoji.
        Field("Title", title, { title = it.take(60) }, placeholder = "Ice-cream", modifier = Modifier.testTag("kirti-admin-title"))
        Field("Emoji", emoji, { emoji = it.take(4) }, placeholder = "🍦", modifier = Modifier.testTag("kirti-admin-emoji"))
        // Only digits are kept, at most four, so the price is capped at 9999.
        Field(
            "Price", price, { price = it.filter(Char::isDigit).take(4) },
            placeholder = "20", keyboard = KeyboardType.Number, modifier = Modifier.testTag("kirti-admin-price"),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(Space.S)) {
            Pill("Gold coins", selected = metal == "gold") { metal = "gold" }
            Pill("Silver coins", selected = metal == "silver") { metal = "silver" }
        }
        // A blank price parses to 0, and 0 keeps the add button disabled.
        val priceInt = price.toIntOrNull() ?: 0
        // The trimmed title is captured before the action starts. It is cleared only after
        // addShopItem returns, so a failed add keeps what was typed. A blank emoji is sent as 🎁.
        PrimaryButton(
            "Add to the shop",
            modifier = Modifier.testTag("kirti-admin-add"),
            enabled = title.isNotBlank() && priceInt > 0 && !busy,
            fullWidth = false,
            onClick = {
                val t = title.trim()
                act {
                    api.addShopItem(t, emoji.ifBlank { "🎁" }, priceInt, metal)
                    title = ""
                }
            },
        )
    }
}


private fun shopItemsOf(state: MutableState<List<KShopItem>>) = state.value
private fun shopRequestsOf(state: MutableState<List<KShopRequest>>) = state.value
private fun errorOf(state: MutableState<String>) = state.value
private fun reloadOf(state: androidx.compose.runtime.MutableIntState) = state.intValue
private fun searchTextOf(state: MutableState<String>) = state.value
private fun nameTextOf(state: MutableState<String>) = state.value
private fun priceTextOf(state: MutableState<String>) = state.value
private fun noteTextOf(state: MutableState<String>) = state.value
private fun busyOf(state: MutableState<Boolean>) = state.value
private fun setBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// Runs one admin action at a time: bumps the reload counter on success and shows the
// friendly message of an API failure; the busy flag is always cleared afterwards.
internal fun act(scope: CoroutineScope, busy: MutableState<Boolean>, reload: androidx.compose.runtime.MutableIntState, error: MutableState<String>, body: suspend () -> Unit) {
    // Works like the admin screen's local act, but on state objects passed in, so it can be called
    // from outside a composable.
    if (busyOf(busy)) return
    setBusy(busy, true)
    scope.launch {
        try {
            body()
            // Success bumps the reload counter by one. The error state is not cleared here, so a
            // previous message stays until it is overwritten.
            setReload(reload, reloadOf(reload) + 1)
        } catch (e: KirtiApiException) {
            setError(error, e.friendly)
        } finally {
            setBusy(busy, false)
        }
    }
}
private fun pageBitmapOf(state: androidx.compose.runtime.State<Bitmap?>) = state.value
private fun setSongIndex(state: MutableState<Int>, value: Int) { state.value = value }
private fun setSongText(state: MutableState<String>, value: String) { state.value = value }
private fun setAfterSheetSong(state: MutableState<KSong?>, value: KSong?) { state.value = value }

private fun rewardsOf(state: androidx.compose.runtime.State<Map<String, RewardsStore.Entry>>) = state.value

private fun setChildShop(state: MutableState<KChildShop?>, value: KChildShop?) { state.value = value }
private fun setChildText(state: MutableState<String?>, value: String?) { state.value = value }
private fun setAwards(state: MutableState<List<KAward>>, value: List<KAward>) { state.value = value }
private fun setChildTextA(state: MutableState<String?>, value: String?) { state.value = value }
private fun setChildTextB(state: MutableState<String?>, value: String?) { state.value = value }
private fun setChildTab(state: androidx.compose.runtime.MutableIntState, value: Int) { state.intValue = value }

private fun setShopItems(state: MutableState<List<KShopItem>>, value: List<KShopItem>) { state.value = value }
private fun setShopRequests(state: MutableState<List<KShopRequest>>, value: List<KShopRequest>) { state.value = value }
private fun setError(state: MutableState<String>, value: String) { state.value = value }
private fun setReload(state: androidx.compose.runtime.MutableIntState, value: Int) { state.intValue = value }
private fun setSearchText(state: MutableState<String>, value: String) { state.value = value }
private fun setNameText(state: MutableState<String>, value: String) { state.value = value }
private fun setPriceText(state: MutableState<String>, value: String) { state.value = value }
private fun setNoteText(state: MutableState<String>, value: String) { state.value = value }
