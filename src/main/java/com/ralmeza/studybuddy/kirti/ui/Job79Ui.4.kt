package com.ralmeza.studybuddy.kirti.ui

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ralmeza.studybuddy.kirti.KRegion
import com.ralmeza.studybuddy.ui.design.LocalReducedMotion
import com.ralmeza.studybuddy.ui.design.systemReducedMotion

// The TV stage: the zoomable page in a TV frame, with the buddy face beside it.
@Composable
fun PageTvStage(
    page: Bitmap,
    region: KRegion?,
    mood: BuddyMood,
    extra: Spark?,
    label: String,
    width: Dp = 84.dp,
    height: Dp = 250.dp,
) {
    // Motion is reduced if either the app setting or the system setting asks for it; both are
    // checked so that neither can be overridden by the other.
    val reduced = LocalReducedMotion.current || systemReducedMotion()
    Row(
        Modifier.fillMaxWidth().testTag("kirti-tv-stage"),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The frame takes all width left after the fixed-width face column and the 6 dp gap.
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
            // The face is sized to the column width, so changing width resizes both together.
            BuddyFace(
                mood = mood,
                extra = extra,
                sizeDp = width,
            )
        }
    }
}
