package com.ralmeza.studybuddy.kirti

/**
 * The whole scene a word problem was turned into, in one value: the object in
 * the question, how the question groups it, the opening slots, and the steps.
 */
data class ScenePlan(
    val type: String,
    val obj: KMathsObject,
    val groups: List<String?>,
    val slots: List<SceneSlot>,
    val columns: Int,
    val steps: List<SceneStep>,
    val ask: String,
    val prompt: String,
    val goal: String?,
    val answer: Int,
    val compact: Boolean = false,
) {
    /**
     * No steps gives 0.
     */
    val durationMs: Long get() = steps.sumOf { it.ms }
    fun count(tone: SlotTone): Int = slots.count { it.tone == tone }
}
