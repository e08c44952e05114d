/*
 * Keeps a fixed catalogue of 63 screens, 27 parent IDs (P01–P27) and 36 child IDs (C01–C36), each
 * with a title and page number, in a set order. IDS and title are both read from ALL, and isChild
 * looks only at the ID's first letter. Screens are grouped by flow rather than by ID number, so
 * C01 and C02 sit between P09 and P10. Each page from 5 to 25 holds exactly three screens.
 */
package com.ralmeza.studybuddy.ui.design

/** Every screen in the handoff, in given order, with its ID, title and page. */
object HandoffScreens {
    /**
     * Order matters because IDS copies it. Every ID appears once, so a lookup by ID gives a single
     * screen. A new screen must take an unused ID, or title will only ever return the earlier
     * entry.
     */
    val ALL: List<HandoffScreen> = listOf(
        // P01-P10: open, account, consent, child setup
        HandoffScreen("P01", "Welcome", 5),
        HandoffScreen("P02", "Email sign-in", 5),
        HandoffScreen("P03", "Check your email", 5),
        HandoffScreen("P04", "Consent & privacy", 6),
        HandoffScreen("P05", "Create child", 6),
        HandoffScreen("P06", "Choose a buddy", 6),
        HandoffScreen("P07", "Interests & palette", 7),
        HandoffScreen("P08", "Set the rhythm", 7),
        HandoffScreen("P09", "Create picture-PIN", 7),
        HandoffScreen("C01", "Choose your profile", 8),
        HandoffScreen("C02", "Child picture-PIN", 8),
        HandoffScreen("P10", "Parent gate", 8),
        // C03-C20: child loop + session
        HandoffScreen("C03", "Buddy home", 9),
        HandoffScreen("C04", "My Day", 9),
        HandoffScreen("C05", "Homework details", 9),
        HandoffScreen("C06", "Capture homework", 10),
        HandoffScreen("C07", "Review pages", 10),
        HandoffScreen("C08", "Confirm extraction", 10),
        HandoffScreen("C09", "Set due date", 11),
        HandoffScreen("C10", "Session plan", 11),
        HandoffScreen("C11", "Talk & attempt", 11),
        HandoffScreen("C12", "Gentle hint", 12),
        HandoffScreen("C13", "Visual help", 12),
        HandoffScreen("C14", "Worked example", 12),
        HandoffScreen("C15", "Try independently", 13),
        HandoffScreen("C16", "Read together", 13),
        HandoffScreen("C17", "Confirm handwriting", 13),
        HandoffScreen("C18", "Practice feedback", 14),
        HandoffScreen("C19", "Take a break", 14),
        HandoffScreen("C20", "Session complete", 14),
        // C21-C29: rewards + progress
        HandoffScreen("C21", "Recall check", 15),
        HandoffScreen("C22", "My Adventures", 15),
        HandoffScreen("C23", "Learning game", 15),
        HandoffScreen("C24", "Sing along", 16),
        HandoffScreen("C25", "Buddy wardrobe", 16),
        HandoffScreen("C26", "My rewards", 16),
        HandoffScreen("C27", "My progress", 17),
        HandoffScreen("C28", "Milestone detail", 17),
        HandoffScreen("C29", "Reminder sheet", 17),
        // P11-P22: parent hub + account
        HandoffScreen("P11", "Parent home", 18),
        HandoffScreen("P12", "Session handover", 18),
        HandoffScreen("P13", "Weekly Balance", 18),
        HandoffScreen("P14", "Parent settings", 19),
        HandoffScreen("P15", "Daily schedule", 19),
        HandoffScreen("P16", "Rewards manager", 19),
        HandoffScreen("P17", "AI engine", 20),
        HandoffScreen("P18", "Usage", 20),
        HandoffScreen("P19", "Plan & billing", 20),
        HandoffScreen("P20", "Privacy & data", 21),
        HandoffScreen("P21", "Delete profile", 21),
        HandoffScreen("P22", "Accessibility", 21),
        // Blocked/interruption + advanced states
        HandoffScreen("C30", "Connection interrupted", 22),
        HandoffScreen("C31", "Microphone unavailable", 22),
        HandoffScreen("C32", "Safe adult support", 22),
        HandoffScreen("P23", "Recover parent access", 23),
        HandoffScreen("P24", "Reminder preferences", 23),
        HandoffScreen("C33", "Reward requested", 23),
        HandoffScreen("P25", "Provider needs attention", 24),
        HandoffScreen("P26", "Payment not completed", 24),
        HandoffScreen("P27", "Export ready", 24),
        // Younger-child band
        HandoffScreen("C34", "Shared homework", 25),
        HandoffScreen("C35", "Demonstrate & retry", 25),
        HandoffScreen("C36", "Younger child home", 25),
    )

    /**
     * Built once when the object is first used, in the same order as ALL, so P01 is first and C36
     * is last.
     */
    val IDS: List<String> = ALL.map { it.id }

    /**
     * Scans ALL in order and returns the first matching title: "P10" gives "Parent gate", while an
     * unknown ID such as "C99" gives null.
     */
    fun title(id: String): String? = ALL.find { it.id == id }?.title

    /** True for child-facing screen IDs (those starting with "C"). */
    fun isChild(id: String?): Boolean = id != null && id.startsWith("C")
}
