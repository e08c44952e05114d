package com.ralmeza.studybuddy.account

/** Which door the auth surface shows. */
enum class AuthFlow {
    /** Send-code → enter-code → done (one-time email codes). */
    EMAIL_CODE,
    /** Email and password. */
    PASSWORD,
}
