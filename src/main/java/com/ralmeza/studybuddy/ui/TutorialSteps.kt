/*
 * Defines the fixed tour content: one ordered list of title and body steps for each role, plus a
 * lookup that picks a list by role. The overlay shows the steps in list order. The list size sets
 * the total in its "Step n of m" counter, so adding or removing an entry changes the counter. The
 * child tour has four steps and the parent tour has six. Both lists are built once, when the
 * object is first used, and are then shared.
 */
package com.ralmeza.studybuddy.ui

/** One coach-mark step: a short title and what it explains. */
data class TutorialStep(val title: String, val body: String)

/** The two coach-mark sequences, one per [TutorialRole]. */
object TutorialSteps {

    /** Child sequence. */
    val CHILD: List<TutorialStep> = listOf(
        TutorialStep(
            "Hi! This is your space",
            "Buddy is right here to help you learn, one little step at a time.",
        ),
        TutorialStep(
            "Add homework",
            "Tap Add homework and take a photo. Your buddy reads it and asks you the questions.",
        ),
        TutorialStep(
            "Talk to Buddy",
            "Tap Talk to Buddy whenever you want to practise or get help.",
        ),
        TutorialStep(
            "Explore",
            "Games, songs, your wardrobe and rewards live in Explore.",
        ),
    )

    /** Parent sequence. */
    val PARENT: List<TutorialStep> = listOf(
        TutorialStep(
            "Welcome to the parent area",
            "Children shows each child's day. Tap a child to manage them.",
        ),
        TutorialStep(
            "Insights",
            "See today's handover, the weekly Balance, conversations and assessments.",
        ),
        TutorialStep(
            "Settings",
            "Notifications, activities, rewards and accessibility are per child. " +
                "Family account holds the AI engine, plan and privacy.",
        ),
        TutorialStep(
            "Homework & Classroom",
            "Tap Add homework here, or your child taps it at home. Homework history shows every talk, sheet and report. Google Classroom is under Family account.",
        ),
        TutorialStep(
            "Rewards",
            "Create rewards in Settings > Rewards and fulfil your child's requests there.",
        ),
        TutorialStep(
            "Replay any time",
            "This tour is in Settings > Family account > App tour.",
        ),
    )

    /**
     * The when covers both enum values with no else branch, so adding a TutorialRole will not
     * compile until it is mapped here. The same list instance is returned on every call, so
     * callers all see one shared list.
     */
    fun forRole(role: TutorialRole): List<TutorialStep> = when (role) {
        TutorialRole.PARENT -> PARENT
        TutorialRole.CHILD -> CHILD
    }
}
