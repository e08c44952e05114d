package com.ralmeza.studybuddy.nav

import com.ralmeza.studybuddy.data.Mascot

/** The child profile being set up or edited. */
data class ChildDraft(
    val name: String = "",
    val dob: String = "",
    val schoolClass: Int = 2,
    val board: String = "CBSE",
    val school: String = "",
    val mascot: Mascot = Mascot.GIRL,
    val interests: Set<String> = emptySet(),
    val palette: String? = "lilac",
    val minutes: Int = 10,
    val quietStart: Int = 20,
    val quietEnd: Int = 7,
    val playReminders: Boolean = true,
)
