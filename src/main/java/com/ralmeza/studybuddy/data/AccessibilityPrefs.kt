package com.ralmeza.studybuddy.data

import kotlinx.serialization.Serializable

/** A child's accessibility settings (P22). Fields missing from stored data take these defaults. */
@Serializable
data class AccessibilityPrefs(
    val captions: Boolean = true,
    val readLabelsAloud: Boolean = false,
    val reduceMotion: Boolean = false,
    val celebrationSounds: Boolean = true,
)
