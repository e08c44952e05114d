package com.ralmeza.studybuddy.ui.design

import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.unit.sp

/**
 * A number shown on a single line in a slot reserved for [digits] digits.
 *
 * The minimum width is measured from [CountFit.widest] rather than from the value,
 * so counts of up to [digits] digits share the same width. When the text still
 * overflows, the font is stepped down toward [CountFit.MIN_SCALE]; the content is
 * only drawn once the scale has settled.
 */
@Composable
fun CountText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = LocalTextStyle.current,
    color: Color = Color.Unspecified,
    fontWeight: FontWeight? = null,
    /** Digits the slot is sized for. `0` disables the width reservation. */
    digits: Int = CountFit.DIGITS,
) {
    // An unspecified style size falls back to 16 sp, so the scale always multiplies a concrete
    // size.
    val baseSize = style.fontSize.takeIf { it.isSpecified } ?: 16.sp
    // Reset whenever the text or base size changes, so the scale re-converges from 1.0.
    val scale = remember(text, baseSize) { mutableFloatStateOf(1f) }
    // Set once a layout pass leaves the scale unchanged; until then nothing is drawn.
    val settled = remember(text, baseSize) { mutableStateOf(false) }
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current

    // A non-null fontWeight overrides the style's weight; null keeps the style's own.
    val scaledStyle = style.copy(
        fontSize = baseSize * scale.floatValue,
        fontWeight = fontWeight ?: style.fontWeight,
    )

    // Width of the widest digits at the current scale.
    val slotWidth: Dp? = if (digits <= 0) null else remember(scaledStyle, digits) {
        // Measured with the scaled style, so the reserved slot narrows as the font shrinks. With 5
        // digits it is the width of "88888".
        val px = measurer.measure(
            CountFit.widest(digits),
            scaledStyle,
            softWrap = false,
            maxLines = 1,
        ).size.width
        // The measurer returns pixels, and widthIn takes Dp.
        with(density) { px.toDp() }
    }

    // The slot width is a minimum; wider text may still grow the cell.
    val sized = if (slotWidth != null) modifier.widthIn(min = slotWidth) else modifier

    // Each overflowing layout pass shrinks the font one step; once the scale stops
    // changing (no overflow, or the floor is reached) the text is marked settled.
    Text(
        text = CountFit.singleLine(text),
        style = scaledStyle,
        color = color,
        maxLines = 1,
        softWrap = false,
        overflow = TextOverflow.Clip,
        onTextLayout = { layout ->
            val next = CountFit.nextScale(scale.floatValue, layout.didOverflowWidth)
            if (next == scale.floatValue) {
                // From 1.0 the steps go 0.92, 0.84, 0.76, 0.68, 0.60, then 0.55 at the floor. So
                // at most six shrinks happen before a pass leaves the scale unchanged.
                settled.value = true
            } else {
                // Changing the scale rebuilds scaledStyle, which triggers another layout pass and
                // a fresh slot measurement.
                scale.floatValue = next
            }
        },
        // Hide intermediate sizes while the scale is still converging.
        modifier = sized.drawWithContent {
            // Layout still runs while hidden, so overflow keeps being checked. A new text or base
            // size resets settled and hides the old drawing.
            if (settled.value) {
                drawContent()
            }
        },
    )
}
