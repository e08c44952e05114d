/*
 * Keeps the feature flows' route names as compile-time string constants so every caller shares one
 * spelling.
 */
package com.ralmeza.studybuddy.nav

/** Route names of the feature flows. */
object FeatureRoutes {
    const val SETUP = "setup"
    const val FAMILY = "family"
    const val CHILD_DEVICE = "childDevice"
    const val CHILD_PROFILE = "childProfile"
    const val CLASSROOM = "classroom"
    const val CONVERSATIONS = "conversations"
}
