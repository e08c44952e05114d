/*
 * Serializable reply to a song event; ok defaults to true, likes and liked to null.
 */
package com.ralmeza.studybuddy.kirti

import kotlinx.serialization.Serializable

@Serializable
data class KSongEventReply(val ok: Boolean = true, val likes: Int? = null, val liked: Boolean? = null)
