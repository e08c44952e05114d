package com.ralmeza.studybuddy.account

/** The methods this address signs in with. */
data class AuthMethods(
    val password: Boolean,
    val emailCode: Boolean,
    val google: Boolean,
    /** False when the methods lookup failed. */
    val known: Boolean = true,
) {
    /**
     * Both fallbacks keep Google. [LEGACY] offers only the email code, [UNKNOWN] only a password.
     * Only [UNKNOWN] sets known to false.
     */
    companion object {
        /** The legacy fallback: email code and Google, no password. */
        val LEGACY = AuthMethods(password = false, emailCode = true, google = true)

        /** The lookup-failure fallback: password and Google, marked unknown. */
        val UNKNOWN = AuthMethods(password = true, emailCode = false, google = true, known = false)
    }
}
