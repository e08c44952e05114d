package com.ralmeza.studybuddy.kirti

import kotlinx.serialization.Serializable

/** A page identified by id, with its URL. */
@Serializable
data class KPage(val id: String = "", val url: String = "")
