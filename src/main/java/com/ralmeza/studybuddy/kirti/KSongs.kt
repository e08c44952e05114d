/*
 * Serializable song list with a version; absent fields decode to 0 and empty list.
 */
package com.ralmeza.studybuddy.kirti

import kotlinx.serialization.Serializable

@Serializable data class KSongs(val version: Int = 0, val songs: List<KSong> = emptyList())
