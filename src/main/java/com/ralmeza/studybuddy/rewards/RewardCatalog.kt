package com.ralmeza.studybuddy.rewards

import com.ralmeza.studybuddy.data.Reward

/**
 * Pure rules for the parent-defined reward templates: duplicate detection
 * (normalized, child-scoped) and a small emoji auto-map so every card has an icon.
 * All logic is side-effect free.
 */
object RewardCatalog {
    private const val DEFAULT = "🎁"

    // Checked in order; the first matching entry wins.
    private val KEYWORDS: List<Pair<List<String>, String>> = listOf(
        listOf("ice cream", "icecream", "gelato") to "🍦",
        listOf("candy", "sweet", "chocolate", "lolly") to "🍬",
        listOf("cake", "pastry", "cupcake") to "🧁",
        listOf("pizza") to "🍕",
        listOf("trip", "park", "outing", "zoo") to "🏞️",
        listOf("movie", "cinema", "film") to "🎬",
        listOf("game", "toy", "lego") to "🎮",
        listOf("book", "story") to "📚",
        listOf("sticker", "star") to "⭐",
        listOf("money", "pocket") to "💰",
        listOf("football", "ball", "sport", "cycle", "bike") to "⚽",
    )

    /** Normalize for duplicate comparison: trim, lowercase, collapse whitespace. */
    fun normalize(title: String): String = title.trim().lowercase().replace(Regex("\\s+"), " ")

    /** An existing parent-defined reward for [childId] with the same normalized title, or null. */
    fun findDuplicate(rewards: List<Reward>, childId: String, title: String): Reward? {
        // Both sides are normalized, so "Ice  Cream " duplicates "ice cream".
        val key = normalize(title)
        return rewards.firstOrNull {
            // This is scoped to the child and the parent-defined type. The same title for another
            // child is allowed.
            it.childId == childId && it.type == "parent_defined" && normalize(it.title) == key
        }
    }

    /** First keyword match wins; otherwise the generic gift emoji. */
    fun emojiFor(title: String): String {
        // Titles are lowercased, so keywords must be lowercase with single spaces or they never
        // match.
        val t = normalize(title)
        // This is a substring match, so order decides. "Ice cream trip" gets 🍦, not 🏞️, and
        // "start" matches "star".
        return KEYWORDS.firstOrNull { (keys, _) -> keys.any { t.contains(it) } }?.second ?: DEFAULT
    }
}
