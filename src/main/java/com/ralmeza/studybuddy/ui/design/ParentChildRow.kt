/*
 * Immutable row data for one child entry, with optional text shown only to parents.
 */
package com.ralmeza.studybuddy.ui.design

import com.ralmeza.studybuddy.data.Mascot

data class ParentChildRow(
    val id: String,
    val name: String,
    val classLabel: String,
    val status: String,
    val mascot: Mascot,
    val parentOnly: String?,
)
