/*
 * Draws one dropdown option's label, bolded and prefixed with a check mark when its id matches the
 * selected id.
 */
package com.ralmeza.studybuddy.ui.design

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.ralmeza.studybuddy.ui.BrandTokens

@Composable
internal fun SbDropdownItemText(id: String, selected: String, text: String) {
    // Blank padding keeps unselected labels aligned with checked ones.
    val mark = if (id == selected) "\u2713  " else "     "
    Text(
        mark + text,
        color = BrandTokens.ink,
        fontWeight = if (id == selected) FontWeight.Bold else FontWeight.Normal,
        style = bodyStyle(),
    )
}
