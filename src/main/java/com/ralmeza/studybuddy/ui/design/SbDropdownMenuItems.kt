/*
 * Builds one dropdown menu item per id and label pair, each showing its text through
 * SbDropdownItemText and tagged by id for tests.
 */
package com.ralmeza.studybuddy.ui.design

import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

@Composable
internal fun SbDropdownMenuItems(
    options: List<Pair<String, String>>,
    selected: String,
    open: MutableState<Boolean>,
    onPick: (String) -> Unit,
    tag: String,
) {
    // A click closes the menu by clearing the shared open state, then passes the item's id to
    // onPick.
    options.forEach { (id, text) ->
        DropdownMenuItem(
            text = {
                SbDropdownItemText(id = id, selected = selected, text = text)
            },
            onClick = {
                open.value = false
                onPick(id)
            },
            modifier = Modifier.testTag("$tag-$id"),
        )
    }
}
