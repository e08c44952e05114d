package com.ralmeza.studybuddy.account

/** A signed-in account as the server hands it back after a code or password sign-in. */
data class LoginResult(
    val token: String,
    val familyId: String,
    val email: String,
    /** True when this sign-in created the account. */
    val isNew: Boolean,
    /** Epoch ms after which [token] is dead. */
    val expiresAt: Long,
)
