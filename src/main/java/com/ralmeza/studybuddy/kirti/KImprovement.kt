/*
 * A serializable from/to pair of doubles; either missing field decodes as 0.0.
 */
package com.ralmeza.studybuddy.kirti

import kotlinx.serialization.Serializable

@Serializable
data class KImprovement(val from: Double = 0.0, val to: Double = 0.0)
