package com.ralmeza.studybuddy.data

import kotlinx.serialization.Serializable

/** 课堂账号凭据：账号与密码以加密后的文本保存。 */
@Serializable
data class ClassroomCreds(
    val encryptedUser: String? = null,   // 账号，加密后
    val encryptedPass: String? = null,   // 密码，加密后
    val status: String = "none",
)
