/*
 * Test double for UsageApi that answers from preset fields instead of a network. failWith, when
 * set, makes usage, reportVoice and rechargeRequest throw that code.
 */
package com.ralmeza.studybuddy.ui.usage

/**
 * In-memory double for [UsageApi]: set [next] and/or [failWith] before calling.
 */
class FakeUsageApi(
    var next: KUsage = KUsage(),
    var failWith: Int? = null,
) : UsageApi {
    override suspend fun usage(childId: String?): KUsage {
        failWith?.let { throw UsageApiException(it, null) }
        return next
    }

    /**
     * Delegates to usage, so next and failWith apply here too; the seconds are ignored.
     */
    override suspend fun reportVoice(
        childId: String?,
        homeworkId: String?,
        sttSec: Double,
        ttsSec: Double,
    ): KUsage = usage(childId)

    val recharges = mutableListOf<String?>()

    override suspend fun rechargeRequest(
        childId: String?,
        note: String?,
    ) {
        failWith?.let { throw UsageApiException(it, null) }
        // Recorded only when failWith is null.
        recharges.add(childId)
    }
}
