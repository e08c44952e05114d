package com.ralmeza.studybuddy.kirti.ui

/** One face feature ellipse (center, half-axes). */
internal data class Eye(val cx: Float, val cy: Float, val rx: Float, val ry: Float)
