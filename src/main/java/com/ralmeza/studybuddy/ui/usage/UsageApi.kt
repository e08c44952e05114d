package com.ralmeza.studybuddy.ui.usage

import java.io.UnsupportedEncodingException

/**
 * 用量额度读取 / 增量上报接口。
 */
interface UsageApi {
    /** 读取当前用量快照。 */
    @Throws(UsageApiException::class, UnsupportedEncodingException::class)
    suspend fun usage(childId: String?): KUsage

    /**
     * 上报语音用量（`sttSec`/`ttsSec` 为秒数），返回最新用量。
     */
    @Throws(UsageApiException::class)
    suspend fun reportVoice(childId: String?, homeworkId: String?, sttSec: Double, ttsSec: Double): KUsage

    /**
     * 提交充值申请。
     *
     * @param note 附带的备注。
     */
    @Throws(UsageApiException::class)
    suspend fun rechargeRequest(childId: String?, note: String?)
}
