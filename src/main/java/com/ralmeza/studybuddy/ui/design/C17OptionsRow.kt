/*
 * Renders one button per answer option inside the caller's row, each weighted 1f so the options
 * split the row's free space evenly, and each tap reports its own option string through onPick.
 * Only a button whose option equals typed exactly gets a 2dp action-coloured border matching the
 * button corners; with typed null, no button is outlined.
 */
package com.ralmeza.studybuddy.ui.design

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralmeza.studybuddy.ui.BrandTokens

@Composable
internal fun RowScope.C17OptionsRow(
    options: List<String>,
    typed: String?,
    onPick: (String) -> Unit
) {
    // The large-button fallback: tap what you wrote. The option matching
    // the typed answer gets an outline.
    options.forEach { opt ->
        SecondaryButton(
            label = "I wrote $opt",
            modifier =
                Modifier.weight(1f).then(
                    if (typed == opt) {
                        Modifier.border(
                            2.dp,
                            BrandTokens.action,
                            RoundedCornerShape(Space.buttonRadius)
                        )
                    } else {
                        // Plain Modifier adds nothing, so unmatched options keep just the weight.
                        Modifier
                    }
                ),
            onClick = { onPick(opt) }
        )
    }
}
