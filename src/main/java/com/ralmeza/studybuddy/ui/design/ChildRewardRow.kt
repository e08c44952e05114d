package com.ralmeza.studybuddy.ui.design

/** One reward row shown to the child. */
data class ChildRewardRow(val id: String, val title: String, val body: String, val state: String)
