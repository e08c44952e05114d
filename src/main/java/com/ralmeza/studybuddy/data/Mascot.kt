/*
 * Serializable enum with exactly two mascot values.
 */
package com.ralmeza.studybuddy.data

import kotlinx.serialization.Serializable

@Serializable
enum class Mascot { BOY, GIRL }
