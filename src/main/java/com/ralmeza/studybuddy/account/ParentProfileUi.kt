package com.ralmeza.studybuddy.account

// The parent's own profile on the account panel.
data class ParentProfileUi(
    val signedIn: Boolean = false,
    val email: String = "",
    val savedMobile: String? = null,   // last server-confirmed value
    val input: String = "",            // the live text field
    val loading: Boolean = false,      // refreshing on open
    val saving: Boolean = false,
    val error: String? = null,
    val message: String? = null,
)
