package com.ralmeza.studybuddy.account

import com.ralmeza.studybuddy.data.FamilyState

/**
 * Pure family-state transforms for the deletion flow. Parking a child moves
 * their records out of the active family state into a [ParkedChild] until they
 * are restored or purged. Everything here is a pure function over [FamilyState] —
 * no storage, no IO.
 */
object ChildParking {

    /**
     * Removes child [childId] and all of their rows — including the
     * [com.ralmeza.studybuddy.data.RewardAssignment]s that reference them or
     * their rows — from [state], bundling everything into a [ParkedChild].
     * Returns `null` when the child is not in [state].
     */
    fun park(
        state: FamilyState,
        childId: String,
        purgeAt: Long,
    ): Pair<FamilyState, ParkedChild>? {
        // Returns null before anything is filtered, so an unknown id leaves state untouched.
        val child = state.children.firstOrNull { it.id == childId } ?: return null

        val rewards = state.rewards.filter { it.childId == childId }
        val homeworks = state.homework.filter { it.childId == childId }
        val assessments = state.assessments.filter { it.childId == childId }
        // Assignments whose reward or target is one of the child's own rows or
        // the child itself.
        val ownedIds = (rewards.map { it.id } + homeworks.map { it.id } +
            assessments.map { it.id } + childId).toSet()
        // An assignment is parked if either end belongs to the child. For example, a reward owned
        // by another child whose target is this child's homework is parked too.
        val assignments = state.rewardAssignments.filter {
            it.rewardId in ownedIds || it.targetId in ownedIds
        }

        val parked = ParkedChild(
            child = child,
            purgeAt = purgeAt,
            sessions = state.sessions.filter { it.childId == childId },
            homework = homeworks,
            myDay = state.myDay.filter { it.childId == childId },
            rewards = rewards,
            rewardAssignments = assignments,
            achievements = state.achievements.filter { it.childId == childId },
            conversations = state.conversations.filter { it.childId == childId },
            assessments = assessments,
            wasChildOnly = state.childOnlyChildId == childId,
        )

        // Assignments are removed by membership in the parked list, so exactly the bundled rows
        // leave state. Child-only mode is switched off only when it pointed at this child.
        val next = state.copy(
            children = state.children.filterNot { it.id == childId },
            sessions = state.sessions.filterNot { it.childId == childId },
            homework = state.homework.filterNot { it.childId == childId },
            myDay = state.myDay.filterNot { it.childId == childId },
            rewards = state.rewards.filterNot { it.childId == childId },
            rewardAssignments = state.rewardAssignments.filterNot { it in assignments },
            achievements = state.achievements.filterNot { it.childId == childId },
            conversations = state.conversations.filterNot { it.childId == childId },
            assessments = state.assessments.filterNot { it.childId == childId },
            childOnlyMode = if (parked.wasChildOnly) false else state.childOnlyMode,
            childOnlyChildId = if (parked.wasChildOnly) null else state.childOnlyChildId,
        )
        return next to parked
    }

    /**
     * Puts the parked child [p] back into [state]. Everything is deduped by id,
     * so rows already present in [state] are kept and never duplicated.
     */
    fun unpark(state: FamilyState, p: ParkedChild): FamilyState {
        // Rows already in current win. An incoming row whose id is already present is dropped, but
        // incoming rows sharing an id with each other are all kept. For example, current [a] and
        // incoming [a, b] give [a, b].
        fun <T> mergeById(current: List<T>, incoming: List<T>, idOf: (T) -> String): List<T> {
            val have = current.map(idOf).toSet()
            return current + incoming.filterNot { idOf(it) in have }
        }
        // wasChildOnly is not read here, so child-only mode stays as state has it.
        return state.copy(
            children = mergeById(state.children, listOf(p.child)) { it.id },
            sessions = mergeById(state.sessions, p.sessions) { it.id },
            homework = mergeById(state.homework, p.homework) { it.id },
            myDay = mergeById(state.myDay, p.myDay) { it.id },
            rewards = mergeById(state.rewards, p.rewards) { it.id },
            rewardAssignments = mergeById(state.rewardAssignments, p.rewardAssignments) { it.id },
            achievements = mergeById(state.achievements, p.achievements) { it.id },
            conversations = mergeById(state.conversations, p.conversations) { it.id },
            assessments = mergeById(state.assessments, p.assessments) { it.id },
        )
    }
}
