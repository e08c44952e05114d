package com.ralmeza.studybuddy.account

data class PasswordAuthUi(
    val email: String = "",
    val password: String = "",
    val confirm: String = "",
    /** true = create-account affordance; false = log-in affordance. */
    val registering: Boolean = true,
    val stage: PasswordStage = PasswordStage.Edit,
    val error: String? = null,
    /** Last discovered methods; drives [flow]. */
    val methods: AuthMethods? = null,
    /** Forgot-password state, or null when not shown. */
    val forgot: ForgotUi? = null,
) {
    /**
     * Stays null until methods have been discovered.
     */
    val flow: AuthFlow? get() = methods?.let { AuthRules.flowFor(it) }
    /**
     * Email must contain non-whitespace, but a password of spaces passes. Confirm is required only
     * when registering. Busy blocks repeat submits.
     */
    val canSubmit: Boolean
        get() = email.isNotBlank() && password.isNotEmpty() &&
                (!registering || confirm.isNotEmpty()) &&
                stage != PasswordStage.Busy
}
