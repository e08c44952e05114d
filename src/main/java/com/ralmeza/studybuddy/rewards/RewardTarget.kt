package com.ralmeza.studybuddy.rewards

/**
 * What a reward can be linked to. A reward can have a main target and further
 * multi-assigned targets. [ALL] lists every target key.
 */
object RewardTarget {
    const val HOMEWORK = "homework"
    const val HOMEWORK_GROUP = "homework_group"
    const val ASSESSMENT = "assessment"

    /**
     * Use this set to check whether a targetType key is valid.
     */
    val ALL = setOf(HOMEWORK, HOMEWORK_GROUP, ASSESSMENT)
}
