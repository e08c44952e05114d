package com.ralmeza.studybuddy.reminders

/** Hands a notification tap's `childId` over to the launch Activity, which
 *  decides whether to open the child's live session (C02) or start cold. */
object NotificationLaunch {

    /** Returns "C02" when [tapped] is one of [childIds], otherwise null for a
     *  cold start. */
    fun startFor(childIds: List<String>, tapped: String?): String? {
        // A tap with no childId starts cold.
        val child = tapped ?: return null
        // An id missing from childIds also starts cold, so only listed children open C02.
        return child.takeIf { it in childIds }?.let { "C02" }
    }

    /** One-shot value written from another thread and read by the launch
     *  Activity. */
    @Volatile
    var childId: String? = null
        @Synchronized set

    /** Returns the pending childId (or null) and clears it so it can't be
     *  replayed. */
    @Synchronized
    fun take(): String? = childId.also { childId = null }
}
