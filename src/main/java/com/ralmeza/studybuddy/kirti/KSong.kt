/*
 * Describes a song with its ids, title, like state and counts; every field has a default, so
 * decoding accepts objects with missing keys.
 */
package com.ralmeza.studybuddy.kirti

import kotlinx.serialization.Serializable

@Serializable
data class KSong(
    val videoId: String = "",
    val title: String = "",
    val id: String? = null,
    val kind: String? = null,
    val youtubeId: String? = null,
    val liked: Boolean = false,
    val likes: Int? = null,
    val plays: Int? = null,
)
