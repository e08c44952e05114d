package com.ralmeza.studybuddy.account

/** The outcome of one account-service call — failures are values. */
sealed interface ApiResult<out T> {
    data class Ok<T>(val value: T) : ApiResult<T>
    /**
     * retryInSec, attemptsLeft and purgeAt are null unless the server supplied them.
     */
    data class Err(
        val status: Int,
        val message: String,
        val retryInSec: Int? = null,
        val attemptsLeft: Int? = null,
        /** Set when the server asks for re-authentication. */
        val reauthRequired: Boolean = false,
        val purgeAt: Long? = null,
    ) : ApiResult<Nothing>
    /** Transport failure (offline) — distinct from a server-reported Err. */
    data object Offline : ApiResult<Nothing>
}
