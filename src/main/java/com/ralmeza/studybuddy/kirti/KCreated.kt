/*
 * Serializable record pairing an id with a status, which defaults to "reading".
 */
package com.ralmeza.studybuddy.kirti

import kotlinx.serialization.Serializable

@Serializable
data class KCreated(val id: String, val status: String = "reading")
