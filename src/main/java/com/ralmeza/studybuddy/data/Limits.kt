package com.ralmeza.studybuddy.data

import kotlinx.serialization.Serializable

/**
 * A child's session and quiet-hour limits. A null [sessionMinutes] means the class default from
 * SessionCap; quiet hours run from [quietStartHour] to [quietEndHour] (24h, wrapping midnight).
 */
@Serializable
data class Limits(
    val sessionMinutes: Int? = null,
    val quietStartHour: Int = 20,
    val quietEndHour: Int = 7,
    val stretchEnabled: Boolean = true,
)
