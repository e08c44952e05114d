/*
 * Serializable single-day streak entry; the defaults let decoding succeed when any field is
 * absent.
 */
package com.ralmeza.studybuddy.kirti

import kotlinx.serialization.Serializable

@Serializable
data class KStreakDay(val date: String = "", val label: String = "", val done: Boolean = false)
