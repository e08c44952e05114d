package com.ralmeza.studybuddy.kirti

/**
 * One slot in a scene: which group it belongs to, its tone, and its label.
 */
data class SceneSlot(val group: Int, val tone: SlotTone, val label: String)
