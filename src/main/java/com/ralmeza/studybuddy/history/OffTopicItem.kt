/*
 * Serializable off-topic message and its reply; every field has a default, so absent keys still
 * decode.
 */
package com.ralmeza.studybuddy.history

import kotlinx.serialization.Serializable

@Serializable
data class OffTopicItem(
    val at: String? = null, val homeworkId: String? = null,
    val text: String = "", val reply: String = ""
)
