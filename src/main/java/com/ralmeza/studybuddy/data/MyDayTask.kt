package com.ralmeza.studybuddy.data

import kotlinx.serialization.Serializable

// ── MyDay routine ────────────────────────────────────────────────
@Serializable
data class MyDayTask(
    val id: String,
    val childId: String,
    val date: String,
    val type: String,
    val title: String,
    val done: Boolean = false,
    val snoozes: Int = 0,
)
