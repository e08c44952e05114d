package com.ralmeza.studybuddy.tutor

import kotlinx.serialization.Serializable

@Serializable
data class SkillProgress(
    val level: SkillLevel = SkillLevel.BEGINNER,
    val cleanPasses: Int = 0,
) {
    /**
     * Records one independent check. A pass with help no stronger than level one extends the
     * streak of clean passes; a pass with more help restarts it, and a failed check clears it.
     * Three clean passes promote to PROFICIENT, a first pass lifts BEGINNER to PROGRESSING, and
     * the level never drops.
     */
    fun afterIndependentCheck(passed: Boolean, helpUsed: HelpLevel): SkillProgress {
        // A failed check clears the streak but keeps the level.
        if (!passed) return copy(cleanPasses = 0)
        // Two clean passes plus a third at help number one or less give three, which means
        // PROFICIENT.
        val clean = if (helpUsed.number <= 1) cleanPasses + 1 else 0
        val recommended = if (clean >= 3) SkillLevel.PROFICIENT
            else if (passed && level == SkillLevel.BEGINNER) SkillLevel.PROGRESSING else level
        return SkillProgress(level = maxOf(level, recommended), cleanPasses = clean)
    }
}
