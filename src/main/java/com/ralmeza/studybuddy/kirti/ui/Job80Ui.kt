/*
 * Compose building blocks for the voice study screen: a question card with a worksheet thumbnail
 * that can be toggled bigger, a caption bubble, and a bottom voice panel with a live indicator and
 * four buttons. Data flows one way. Strings, bitmaps and a VoicePanelState come in as parameters,
 * and every press goes back out through a callback, so the caller owns the real state. The one
 * piece of local state is whether the volume row is open. rememberThumb works out the bitmap that
 * CompactQuestionCard shows, and VoiceIndicator chooses an emoji and an animated shape from the
 * panel mode, with animation switched off under reduced motion.
 */
package com.ralmeza.studybuddy.kirti.ui

import android.graphics.Bitmap
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ralmeza.studybuddy.kirti.Job80Rules
import com.ralmeza.studybuddy.kirti.KRegion
import com.ralmeza.studybuddy.kirti.PanelMode
import com.ralmeza.studybuddy.kirti.VoicePanelState
import com.ralmeza.studybuddy.ui.BrandTokens
import com.ralmeza.studybuddy.ui.WaveformModel
import com.ralmeza.studybuddy.ui.design.LocalReducedMotion
import com.ralmeza.studybuddy.ui.design.Space
import com.ralmeza.studybuddy.ui.design.systemReducedMotion
import kotlin.math.sin

// Compact, touch-only voice surface. No gradients — flat brand tokens only.

val LocalVoicePanelPreview =
  androidx.compose.runtime.staticCompositionLocalOf<VoicePanelState?> { null }

/**
 * Compact question line plus a small thumbnail affordance that toggles a bigger view of the
 * worksheet picture (tap to toggle). Stable test tags:
 * kirti-question-card / kirti-question-text / kirti-question-thumb.
 */
@Composable
fun CompactQuestionCard(
  label: String,
  caption: String?,
  thumb: Bitmap?,
  expanded: Boolean,
  showThumb: Boolean,
  onToggle: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // The card is skipped when there is neither a usable caption nor a bitmap, even if showThumb is
  // true, so showThumb alone never keeps an empty card.
  if (caption.isNullOrBlank() && thumb == null) return
  // A null or blank caption falls back to the label; for example, caption "  " with a thumb
  // present shows the label text.
  val text = caption?.takeIf { it.isNotBlank() } ?: label
  // The spoken description joins the label and the caption; with a null caption it reads as the
  // label followed by ". " and nothing else.
  Row(modifier
    .fillMaxWidth()
    .clip(RoundedCornerShape(18.dp))
    .background(Color.White)
    .border(1.dp, BrandTokens.line, RoundedCornerShape(18.dp))
    .padding(horizontal = Space.M, vertical = Space.S)
    .testTag("kirti-question-card")
    .semantics { contentDescription = "$label. ${caption.orEmpty()}" },
    horizontalArrangement = Arrangement.spacedBy(Space.S),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // weight(1f) gives the text all the width left over, so the thumbnail box keeps its fixed
    // 72×56 size at the end of the row.
    Text(
      text,
      modifier = Modifier.weight(1f).testTag("kirti-question-text"),
      color = BrandTokens.ink,
      fontWeight = FontWeight.SemiBold,
      style = MaterialTheme.typography.titleMedium,
    )
    // The box appears when a bitmap exists or when the caller asks for it with showThumb; with no
    // bitmap, a page emoji takes the picture's place.
    if (thumb != null || showThumb) {
      // Colours and border follow expanded so the open state shows; a tap only calls onToggle, and
      // the caller must flip expanded for the look to change.
      Box(
        modifier = Modifier
          .size(width = 72.dp, height = 56.dp)
          .clip(RoundedCornerShape(10.dp))
          .background(if (expanded) BrandTokens.lilac else BrandTokens.canvas)
          .border(1.dp, if (expanded) BrandTokens.action else BrandTokens.line, RoundedCornerShape(10.dp))
          .clickable(role = Role.Button, onClick = onToggle)
          .semantics {
            // The spoken label names what a tap will do next, not the current state.
            contentDescription =
              if (expanded) "Hide the worksheet picture" else "Show the worksheet picture bigger"
          }
          .testTag("kirti-question-thumb"),
        contentAlignment = Alignment.Center,
      ) {
        if (thumb != null) {
          Image(
            bitmap = thumb.asImageBitmap(),
            contentDescription = null,
            modifier = Modifier.padding(2.dp),
            contentScale = ContentScale.Fit,
          )
        } else {
          Text("📄", style = MaterialTheme.typography.titleLarge)
        }
        // A small badge aligned to the bottom-end corner over the picture shows a close glyph
        // while expanded and an expand glyph otherwise.
        Text(
          if (expanded) "✕" else "⤢",
          modifier = Modifier
            .align(Alignment.BottomEnd)
            .padding(2.dp)
            .clip(RoundedCornerShape(50))
            .background(BrandTokens.action)
            .padding(horizontal = 5.dp),
          color = Color.White,
          fontWeight = FontWeight.Bold,
          style = MaterialTheme.typography.labelMedium,
        )
      }
    }
  }
}

/**
 * The worksheet thumbnail for the question card. Uses [composed] as-is when present; otherwise
 * crops [scanBitmap] to the question region's pixel rect via [Job80Rules.cropRect], falling back
 * to the full bitmap when no rect fits or the crop fails, and to no thumb when there is no bitmap.
 */
@Composable
fun rememberThumb(composed: Bitmap?, scanBitmap: Bitmap?, questionRegion: KRegion?): Bitmap? =
  remember(composed, scanBitmap, questionRegion) {
    // Branch order matters: a composed render wins even when a scan is also present. Because of
    // the remember keys, the crop is recomputed only when one of the three inputs changes.
    when {
      // An already composed render is the question thumbnail.
      composed != null -> composed
      // Without a scan bitmap there is nothing to crop, so there is no thumbnail.
      scanBitmap == null -> null
      else -> {
        // The rect is read as x, y, width, height, the argument order of Bitmap.createBitmap; null
        // means no region fits, and the whole scan is used.
        val rect = Job80Rules.cropRect(questionRegion, scanBitmap.width, scanBitmap.height)
        if (rect == null) {
          scanBitmap
        } else {
          try {
            // createBitmap throws if the rect runs outside the source; catching it falls back to
            // the full scan, so the card still gets a picture.
            Bitmap.createBitmap(scanBitmap, rect[0], rect[1], rect[2], rect[3])
          } catch (e: Throwable) {
            scanBitmap
          }
        }
      }
    }
  }

/** Big, plain caption line in the lilac card. */
@Composable
fun BuddyBubble(teacher: String, caption: String?) {
  // A null or blank caption shows nothing, not even the teacher name.
  if (caption.isNullOrBlank()) return
  // The bubble shows only what the buddy is saying right now.
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .clip(RoundedCornerShape(18.dp))
      .background(BrandTokens.lilac) // flat lilac card, never a gradient
      .padding(horizontal = Space.M, vertical = Space.S)
      .testTag("kirti-caption")
      .semantics { liveRegion = LiveRegionMode.Polite },
    horizontalArrangement = Arrangement.spacedBy(Space.S),
    verticalAlignment = Alignment.Top,
  ) {
    // The teacher name keeps its natural width, and the caption beside it takes the rest of the
    // row and wraps; the polite live region on the row announces new captions without cutting off
    // speech.
    Text(
      "$teacher:",
      color = BrandTokens.action,
      fontWeight = FontWeight.ExtraBold,
      style = MaterialTheme.typography.titleMedium,
    )
    Text(
      caption,
      modifier = Modifier.weight(1f),
      color = BrandTokens.ink,
      style = MaterialTheme.typography.titleMedium,
    )
  }
}

/** One compact, touch-only voice panel. */
@Composable
fun VoicePanel(
  s: VoicePanelState,
  onRepeat: () -> Unit,
  onPause: () -> Unit,
  onResume: () -> Unit,
  onMute: (Boolean) -> Unit,
  onVolume: (Float) -> Unit,
  modifier: Modifier = Modifier,
) {
  // The volume control folds away behind the volume button so the panel stays one
  // compact row. Four controls: Repeat, Pause/Go on, Mute, Volume. Everything is a press.
  val volumeOpen = remember { mutableStateOf(false) }
  // The four buttons sit in ONE row under the status line. The only chrome is a faint
  // top hairline — still flat, still white, no gradients.
  Column(
    modifier = modifier
      .fillMaxWidth()
      .background(Color.White)
      .navigationBarsPadding()
      .padding(horizontal = Space.M, vertical = 6.dp)
      .testTag("kirti-voice-panel"),
    verticalArrangement = Arrangement.spacedBy(4.dp),
  ) {
    Box(Modifier.fillMaxWidth().height(1.dp).background(BrandTokens.line)) // quiet edge
    // Status row: the indicator has a fixed 64×28 size, and the status text fills the rest in up
    // to two lines. Its test tag switches to kirti-thinking while the mode is THINKING.
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(Space.S),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      VoiceIndicator(s, Modifier.size(width = 64.dp, height = 28.dp))
      Text(
        s.status,
        modifier = Modifier
          .weight(1f)
          .semantics { liveRegion = LiveRegionMode.Polite }
          .testTag(if (s.mode == PanelMode.THINKING) "kirti-thinking" else "kirti-phase"),
        color = BrandTokens.ink,
        fontWeight = FontWeight.SemiBold,
        maxLines = 2,
        style = MaterialTheme.typography.labelLarge,
      )
    }
    // The volume track only appears while the volume control is open, so the
    // default dock is a single four-button row.
    if (volumeOpen.value) {
      // Shown only after the volume button is pressed; closing it hides the row but leaves the
      // volume unchanged.
      Row(
        modifier = Modifier.fillMaxWidth().testTag("kirti-volume-row"),
        horizontalArrangement = Arrangement.spacedBy(Space.XS),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // stepVolume works out the next lower level from the current one; the panel stores no
        // volume of its own and reads the new value back from s.volume.
        SmallRound("−", "Quieter") { onVolume(Job80Rules.stepVolume(s.volume, false)) }
        // Dragging never goes below 10% so the buddy stays audible.
        Slider(
          value = s.volume,
          onValueChange = { onVolume(it.coerceAtLeast(0.1f)) },
          modifier = Modifier
            .weight(1f)
            .semantics {
              contentDescription = "Buddy volume"
              // The slider announces its value as a whole percent from volumePercent instead of a
              // raw fraction.
              stateDescription = "${Job80Rules.volumePercent(s.volume)} percent"
            }
            .testTag("kirti-volume-slider"),
          valueRange = 0f..1f,
          colors = SliderDefaults.colors(
            thumbColor = BrandTokens.action,
            activeTrackColor = BrandTokens.action,
          ),
        )
        // Same as the quieter button, stepping up instead of down.
        SmallRound("+", "Louder") { onVolume(Job80Rules.stepVolume(s.volume, true)) }
      }
    }
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(Space.XS),
      verticalAlignment = Alignment.Top,
    ) {
      // Repeat is enabled only while s.canRepeat holds; a disabled button gets the line colour and
      // ignores taps.
      PanelButton(
        "🔁", "Repeat", "Say it again", s.canRepeat, "kirti-repeat",
        Modifier.weight(1f), onClick = onRepeat,
      )
      // Toggle: tap to pause, tap again to go on.
      if (s.paused) {
        // While paused, the pause slot becomes an always-enabled, highlighted Go on button, so the
        // row keeps four slots of equal width.
        PanelButton(
          "▶", "Go on", "Go on", true, "kirti-resume",
          Modifier.weight(1f), selected = true, onClick = onResume,
        )
      } else {
        // Pause is gated by s.canPause, so it can show but not respond.
        PanelButton(
          "⏸", "Pause", "Pause", s.canPause, "kirti-pause",
          Modifier.weight(1f), onClick = onPause,
        )
      }
      // The icon shows the current sound state and the word shows the action a tap will take; the
      // click sends the opposite of s.muted as read at click time.
      val muted = s.muted
      PanelButton(
        if (muted) "🔇" else "🔊", if (muted) "Sound on" else "Mute",
        if (muted) "Buddy voice is muted. Turn sound on" else "Mute buddy voice",
        true, "kirti-mute",
        Modifier.weight(1f), selected = muted, onClick = { onMute(!s.muted) },
      )
      // The label shows the current volume as a percent; tapping only opens or closes the local
      // volume row and never calls onVolume.
      val pct = "${Job80Rules.volumePercent(s.volume)}%"
      PanelButton(
        "🎚", pct, "Volume ${Job80Rules.volumePercent(s.volume)} percent. ${
          if (volumeOpen.value) "Close volume" else "Change volume"
        }", true, "kirti-volume",
        Modifier.weight(1f), selected = volumeOpen.value,
        onClick = { volumeOpen.value = !volumeOpen.value },
      )
    }
  }
}

/**
 * Draws one panel button with its emoji above a one-line word. The background gives disabled
 * priority over selected: enabled=false with selected=true still gets the line colour and dark
 * text. mergeDescendants makes the emoji and the word a single accessibility node, which reads out
 * the description.
 */
@Composable
private fun PanelButton(
  icon: String,
  label: String,
  description: String,
  enabled: Boolean,
  tag: String,
  modifier: Modifier = Modifier,
  selected: Boolean = false,
  onClick: () -> Unit,
) {
  // One glanceable button: emoji above the word; the description is what gets spoken.
  Column(
    modifier = modifier
      .heightIn(min = 52.dp)
      .clip(RoundedCornerShape(14.dp))
      .background(if (!enabled) BrandTokens.line else if (selected) BrandTokens.action else BrandTokens.lilac)
      .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
      .semantics(mergeDescendants = true) { contentDescription = description }
      .testTag(tag)
      .padding(vertical = 4.dp),
    verticalArrangement = Arrangement.Center,
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    // White text only when the button is both selected and enabled, matching the action-coloured
    // background.
    val ink = if (selected && enabled) Color.White else BrandTokens.ink
    Text(icon, color = ink, style = MaterialTheme.typography.titleMedium)
    Text(
      label,
      color = ink,
      fontWeight = FontWeight.SemiBold,
      maxLines = 1,
      style = MaterialTheme.typography.labelMedium,
    )
  }
}

/** A tiny round +/− step button for the volume track — big enough to aim at, still flat. */
@Composable
private fun SmallRound(label: String, description: String, onClick: () -> Unit) {
  // A 44dp round target for the volume steps, with its description as the spoken name.
  Box(
    modifier = Modifier
      .size(44.dp)
      .clip(RoundedCornerShape(50))
      .background(BrandTokens.lilac)
      .clickable(role = Role.Button, onClick = onClick)
      .semantics { contentDescription = description },
    contentAlignment = Alignment.Center,
  ) {
    Text(label, color = BrandTokens.ink, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
  }
}

/**
 * State emoji plus a small shape for listening, speaking and thinking; the shapes animate
 * unless reduced motion is on.
 */
@Composable
fun VoiceIndicator(s: VoicePanelState, modifier: Modifier = Modifier) {
  // Reduced motion holds if either the composition local or the system setting asks for it.
  val reduced = LocalReducedMotion.current || systemReducedMotion()
  // Only listening, speaking and thinking animate; the other modes show just a still emoji.
  val animate = !reduced && (s.mode == PanelMode.LISTENING || s.mode == PanelMode.SPEAKING || s.mode == PanelMode.THINKING)
  val phase = if (animate) {
    // phase sweeps linearly from 0 to 2π every 1100 ms and then restarts, so each sin(phase) pulse
    // below completes one cycle per period; without animation phase stays 0.
    rememberInfiniteTransition(label = "voice").animateFloat(
      initialValue = 0f,
      targetValue = (2 * Math.PI).toFloat(),
      animationSpec = infiniteRepeatable(tween(1100, easing = LinearEasing), RepeatMode.Restart),
      label = "t",
    ).value
  } else 0f
  // The test tag comes from the mode name, for example kirti-voice-listening.
  Row(
    modifier = modifier.semantics { contentDescription = Job80Rules.indicatorLabel(s) }
      .testTag("kirti-voice-${s.mode.name.lowercase()}"),
    horizontalArrangement = Arrangement.spacedBy(2.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // State emoji leads each indicator — readable at a glance without decoding a glyph.
    Text(
      when (s.mode) {
        // IDLE uses the same mic emoji as LISTENING but draws no shape, because it falls to the
        // else branch below.
        PanelMode.LISTENING, PanelMode.IDLE -> "🎤"
        PanelMode.SPEAKING -> "🔊"
        PanelMode.MUTED -> "🔇"
        PanelMode.THINKING -> "💭"
        PanelMode.PAUSED -> "⏸"
      },
      style = MaterialTheme.typography.titleMedium,
    )
    // MUTED, PAUSED and IDLE show only their emoji.
    when (s.mode) {
      // Listening: bars fed by the current level; reduced motion → static, low bars.
      PanelMode.LISTENING -> Canvas(Modifier.width(36.dp).height(24.dp)) {
        // A floor of 0.15 keeps the bars from going flat during silence; reduced motion uses a
        // fixed 0.35 so the bars stay low and still.
        val level = if (reduced) 0.35f else s.level.coerceAtLeast(0.15f)
        // At most seven bars are drawn, whatever WaveformModel returns.
        val bars = WaveformModel.bars(level, phase = phase).take(7)
        val gap = size.width * 0.06f
        // Bar width shares what is left after the gaps; for example, a 100 px canvas has 6 px
        // gaps, and seven bars get (100 − 36) / 7 ≈ 9.1 px each.
        val bw = (size.width - (bars.size - 1) * gap) / bars.size
        bars.forEachIndexed { i, h ->
          val bh = (size.height * h).coerceAtLeast(3f)
          drawRoundRect(
            color = BrandTokens.action,
            topLeft = Offset(i * (bw + gap), (size.height - bh) / 2f),
            size = Size(bw, bh),
            cornerRadius = CornerRadius(bw / 2f),
          )
        }
      }
      // Speaking: expanding sound arcs; reduced motion → steady arcs.
      PanelMode.SPEAKING -> Canvas(Modifier.width(36.dp).height(24.dp)) {
        // Three arcs share a centre at the left edge, middle height, with radii of 0.25, 0.47 and
        // 0.69 of the height; sweeping from −50° to 50° makes them open to the right.
        for (i in 0..2) {
          // Alpha runs from 0.45 to 1, and each outer arc lags by 0.9 rad, so the brightness
          // ripples outward.
          val a = if (reduced) 1f else 0.45f + 0.55f * ((sin(phase - i * 0.9f) + 1f) / 2f)
          val r = size.height * (0.25f + i * 0.22f)
          drawArc(
            color = BrandTokens.action.copy(alpha = a),
            startAngle = -50f, sweepAngle = 100f, useCenter = false,
            topLeft = Offset(-r, size.height / 2f - r), size = Size(r * 2, r * 2),
            style = Stroke(width = 2.5f.dp.toPx(), cap = StrokeCap.Round),
          )
        }
      }
      // Thinking: brand-token pulsing dots; reduced motion → all steady.
      PanelMode.THINKING -> Row(
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.Top,
      ) {
        // Three dots pulse between 0.3 and 1 alpha, each lagging the one before by 0.8 rad; at
        // phase 0 the first dot is 0.3 + 0.7 × 0.5 = 0.65.
        repeat(3) { i ->
          val a = if (reduced) 1f else 0.3f + 0.7f * ((sin(phase - i * 0.8f) + 1f) / 2f)
          Box(
            Modifier.size(6.dp).clip(RoundedCornerShape(50)).background(BrandTokens.action.copy(alpha = a)),
          )
        }
      }
      else -> Unit
    }
  }
}
