package com.ralmeza.studybuddy.ui.usage

import java.io.IOException

/** 用量接口非成功响应；`code` 为 0 表示接口不可达。 */
internal class UsageApiException(val code: Int, val body: String?, cause: Throwable? = null) :
    IOException("Usage API ${if (code == 0) "unreachable" else "HTTP $code"}", cause)
