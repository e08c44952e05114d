package com.ralmeza.studybuddy.activities

import kotlinx.serialization.Serializable

/** Un registro de actividad. */
@Serializable
data class ActivityRecord(
    val clientId: String,
    val childId: String,
    val type: String = ActivityTypes.DRAWING.id, // tipo de actividad
    val title: String = "",
    val createdAt: String = "",
    val localPath: String? = null,   // ruta local (opcional)
    val serverId: String? = null,
    val imageUrl: String? = null,    // URL de la imagen (opcional)
    val data: Map<String, String> = emptyMap(), // datos específicos de la actividad
    val uploaded: Boolean = false,
    val ready: Boolean = true,
    val refused: Int = 0
)
