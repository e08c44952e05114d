package com.ralmeza.studybuddy.kirti

import com.ralmeza.studybuddy.data.Mascot

import java.util.Locale

/**
 * What the two mascots are called when the learner hasn't named them. A presentation rule: a name the
 * learner chose is shown trimmed and is not validated here.
 */
object BuddyNames {
    // Default names for the boy and girl mascot.
    const val BOY = "Buddy"
    const val GIRL = "Bloom"

    // Stored names that count as "not named by the learner".
    private val LEGACY = setOf(BOY.lowercase(), GIRL.lowercase(), "kirti", "buddy bloom")

    /**
     * The map is replaced whole rather than changed in place here, so readers see either the old
     * or the new map.
     */
    @Volatile private var mascots: Map<String, Mascot> = emptyMap()
    /**
     * Used by [of] and [activeMascot] when no child id is given.
     */
    @Volatile var activeChildId: String? = null

    fun setMascots(children: Map<String, Mascot>) { mascots = children }
    /**
     * A null id or a child with no known mascot yields null.
     */
    fun mascotOf(childId: String?): Mascot? = childId?.let { mascots[it] }
    /** Mascot of [activeChildId], if known. */
    val activeMascot: Mascot? get() = mascotOf(activeChildId)
    /**
     * A null or unknown mascot falls back to the boy name.
     */
    fun defaultFor(mascot: Mascot?): String = if (mascot == Mascot.GIRL) GIRL else BOY

    /** True when the server holds no real name — blank, or one of the default names. */
    fun isDefault(name: String?): Boolean {
        // Locale.ROOT keeps the comparison independent of the device locale, so " BLOOM " still
        // counts as a default.
        val normalized = name?.trim()?.lowercase(Locale.ROOT)
        // Null, empty and all-whitespace names count as default. This is also why resolve's
        // non-null assertion holds.
        return normalized.isNullOrEmpty() || normalized in LEGACY
    }

    /**
     * What to show for [serverName]. A genuine name always wins — trimmed only, NOT re-validated.
     */
    fun resolve(serverName: String?, mascot: Mascot?): String =
        if (isDefault(serverName)) defaultFor(mascot) else serverName!!.trim()

    /** Resolve a name for a child, falling back to the active child when [childId] is null. */
    fun of(childId: String?, serverName: String?): String =
        resolve(serverName, mascotOf(childId ?: activeChildId))

    /** Default name for the active child's mascot. */
    val current: String get() = defaultFor(activeMascot)

    /**
     * Should the server's copy be replaced by [resolved]? `true` exactly when the server holds a
     * default (blank or a default name) whose trimmed form differs from [resolved]. A genuine name is
     * never overwritten, and whitespace alone never causes a difference.
     */
    fun needsSync(serverName: String?, resolved: String): Boolean =
        isDefault(serverName) && serverName?.trim() != resolved
}
