package com.ralmeza.studybuddy.kirti.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ralmeza.studybuddy.ui.BrandTokens
import com.ralmeza.studybuddy.ui.design.Space

// Top bar of the Kirti session screen: a title pill, an optional progress bar,
// and two slots for extra content.
@Composable
private fun SessionTopBar(
    title: String,
    step: Int?,
    total: Int,
    actions: @Composable () -> Unit = {},
    footer: @Composable () -> Unit = {},
) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(horizontal = Space.L, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(Space.XS),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Space.S),
        ) {
            // The pill takes all width not used by the actions. Its polite live region lets
            // accessibility services announce title changes.
            Box(
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(50))
                    .background(BrandTokens.action)
                    .padding(horizontal = Space.M, vertical = 6.dp)
                    .semantics { liveRegion = LiveRegionMode.Polite },
            ) {
                Text(
                    title,
                    modifier = Modifier.testTag("kirti-progress"),
                    color = Color.White,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
            }
            actions()
        }
        // The bar is hidden when there is no step or the total is zero, which also keeps the
        // division below from dividing by zero.
        if (step != null && total > 0) {
            // The step is zero-based, so one is added and the result capped at total. For example,
            // step 2 of 5 gives 3/5 = 0.6, and any step at or past the last gives 1.0.
            LinearProgressIndicator(
                progress = { ((step + 1).coerceAtMost(total)).toFloat() / total },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(6.dp)
                    .clip(RoundedCornerShape(3.dp)),
                color = BrandTokens.action,
                trackColor = BrandTokens.lilac,
            )
        }
        // The footer always renders last, below the progress bar when one is shown.
        footer()
    }
}
