package com.ralmeza.studybuddy.account

/**
 * These defaults match the fallbacks parseForgot uses for missing fields.
 */
data class ForgotResult(
    val expiresInSec: Int = 1800,
    val resendInSec: Int = 60,
    /** Present only when the API's response includes a non-blank `devCode`. */
    val devCode: String? = null,
)
