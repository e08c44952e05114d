/*
 * Filters turns to one child, ordered by their at string, and lists the distinct child ids.
 */
package com.ralmeza.studybuddy.data

object Conversations {
    fun forChild(turns: List<ConversationTurn>, childId: String): List<ConversationTurn> =
        turns.filter { it.childId == childId }.sortedBy { it.at }

    /**
     * distinct keeps each id in the order it first appears.
     */
    fun childrenWithTurns(turns: List<ConversationTurn>): List<String> = turns.map { it.childId }.distinct()
}
