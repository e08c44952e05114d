/*
 * Holds a salt and hash as two strings, serializable with kotlinx.serialization.
 */
package com.ralmeza.studybuddy.data

import kotlinx.serialization.Serializable

@Serializable
data class HashedSecret(val salt: String, val hash: String)
