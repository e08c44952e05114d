/*
 * Declares the account service's suspend calls, each of which returns an ApiResult so that
 * failures come back as values. The email-code calls sign the user in, and the token from that
 * sign-in is passed to every later call. deleteChild also needs the token that reauth returns.
 */
package com.ralmeza.studybuddy.account

/**
 * The account service's auth + deletion surface.
 */
interface AccountApi {
    /** The email-code flow. */
    suspend fun startEmail(email: String): ApiResult<StartResult>
    /**
     * deviceFamilyId is nullable, so a caller without one can still verify.
     */
    suspend fun verifyEmail(email: String, code: String, deviceFamilyId: String?): ApiResult<LoginResult>

    suspend fun getProfile(token: String): ApiResult<ParentProfile>
    suspend fun updateMobile(token: String, mobile: String?): ApiResult<ParentProfile>
    suspend fun logout(token: String): ApiResult<Unit>

    /** Swap a re-auth code for a re-auth token. */
    suspend fun reauth(token: String, code: String): ApiResult<String>
    /**
     * Call reauth first and pass the string from its Ok result here.
     */
    suspend fun deleteChild(token: String, childId: String, reauthToken: String): ApiResult<DeletionInfo>
    suspend fun deletionStatus(token: String, childId: String): ApiResult<DeletionStatus>
    suspend fun restoreChild(token: String, childId: String): ApiResult<Unit>
    suspend fun pendingDeletions(token: String): ApiResult<List<DeletionInfo>>
}
