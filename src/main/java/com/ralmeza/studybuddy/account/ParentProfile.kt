package com.ralmeza.studybuddy.account

// The signed-in parent's own profile. The email is read-only; the mobile
// number is editable.
data class ParentProfile(
    val email: String,
    val mobile: String?, // normalized +91XXXXXXXXXX, or null if not set
)
