package com.ralmeza.studybuddy.tutor

import com.ralmeza.studybuddy.data.ChildProfile
import com.ralmeza.studybuddy.data.Homework

/**
 * Pure projection of the child model and homework record into the parent dashboard.
 */
object ChildProgress {

    fun summary(child: ChildProfile, homework: List<Homework>): ProgressSummary {
        // Only this child's homework counts towards both totals.
        val childHomework = homework.filter { it.childId == child.id }
        // Order: points, proficient skills, non-proficient skills, homework with status exactly
        // "done", total homework, then the same two counts in questions, and the homework itself.
        return ProgressSummary(
            child.points,
            child.skills.values.count { it.level == SkillLevel.PROFICIENT },
            child.skills.values.count { it.level != SkillLevel.PROFICIENT },
            childHomework.count { hw -> hw.status == "done" },
            childHomework.size,
            childHomework.filter { hw -> hw.status == "done" }.sumOf { it.questions.size },
            childHomework.sumOf { it.questions.size },
            childHomework,
        )
    }
}
