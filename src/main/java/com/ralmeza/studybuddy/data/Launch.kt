package com.ralmeza.studybuddy.data

/** Where a launch starts. */
sealed class LaunchTarget {
    /** No child yet: the onboarding flow (P01). */
    data object Onboarding : LaunchTarget()

    /** The device is locked to one child: that child's home. */
    data class ChildOnly(val childId: String) : LaunchTarget()

    /** The profile picker (C01). */
    data object Picker : LaunchTarget()
}

/** Decides the start of a launch from the stored family. */
object Launch {
    fun decide(family: FamilyState): LaunchTarget {
        if (family.children.isEmpty()) return LaunchTarget.Onboarding
        // Child-only mode counts only while its child still exists.
        val only = family.childOnlyChildId
        if (family.childOnlyMode && only != null && family.children.any { it.id == only }) {
            return LaunchTarget.ChildOnly(only)
        }
        return LaunchTarget.Picker
    }
}
