package com.ralmeza.studybuddy.tutor

import kotlinx.serialization.Serializable

/** Per-skill mastery level. */
@Serializable
enum class SkillLevel { BEGINNER, PROGRESSING, PROFICIENT }
