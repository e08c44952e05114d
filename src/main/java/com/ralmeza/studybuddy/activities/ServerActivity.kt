/*
 * Immutable activity record with optional image URL and string-keyed extras.
 */
package com.ralmeza.studybuddy.activities

data class ServerActivity(
    val id: String,
    val clientId: String,
    val type: String,
    val title: String,
    val createdAt: String,
    val imageUrl: String?,
    val data: Map<String, String>
)
