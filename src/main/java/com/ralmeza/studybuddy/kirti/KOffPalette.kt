package com.ralmeza.studybuddy.kirti

import kotlinx.serialization.Serializable

// A palette colour as a hex string and its share.
@Serializable
data class KOffPalette(val hex: String = "#888888", val share: Double = 0.0)
