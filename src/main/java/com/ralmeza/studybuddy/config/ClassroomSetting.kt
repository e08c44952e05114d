package com.ralmeza.studybuddy.config

import kotlinx.serialization.Serializable

/** Configured-only Google Classroom (coursework) settings. */
@Serializable
data class ClassroomSetting(
    val enabled: Boolean = false,
    /** Connector endpoint URL. */
    val connectorUrl: String? = null,
)
