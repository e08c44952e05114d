package com.ralmeza.studybuddy.account

/**
 * Facade over the password-account endpoints the controller needs.
 */
interface PasswordAuthApi {
    /**
     * Its result fills PasswordAuthUi.methods, which decides the flow shown.
     */
    suspend fun methods(): ApiResult<AuthMethods>
    suspend fun login(email: String, password: String): ApiResult<LoginResult>
    /**
     * Unlike login, registration also sends the device family id; null sends none.
     */
    suspend fun register(email: String, password: String, deviceFamilyId: String?): ApiResult<LoginResult>
    /** Forgot-password request. Default = 404. */
    suspend fun forgot(email: String): ApiResult<ForgotResult> =
        ApiResult.Err(404, "not found")
    /** Code+password reset. Default = 404. */
    suspend fun reset(email: String, code: String, newPassword: String): ApiResult<String> =
        ApiResult.Err(404, "not found")
}
