/*
 * Shows a message string as small ink-coloured text in a polite live region, so accessibility
 * services announce changes without cutting off current speech.
 */
package com.ralmeza.studybuddy.ui.design

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics

import com.ralmeza.studybuddy.ui.BrandTokens

internal object ParentScreensLambda8 {
  /**
   * The body matches Lambda9.
   */
  val Lambda8: @Composable (String) -> Unit = { msg ->
    Text(msg, style = smallStyle(), color = BrandTokens.ink, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite })
  }
}
