/*
 * Reward row state; each assignment is a triple of text, a flag and an action to invoke.
 */
package com.ralmeza.studybuddy.ui.design

data class RewardRow(
    val id: String,
    val title: String,
    val symbol: String,
    val status: String,
    val requested: Boolean,
    val fulfilled: Boolean,
    val assignments: List<Triple<String, Boolean, () -> Unit>>,
)
