package com.ralmeza.studybuddy.ui.usage

import android.content.Context
import com.ralmeza.studybuddy.kirti.KirtiServices
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * In-memory cache of the per-child usage meter, plus the set of children
 * for whom a recharge was requested.
 */
class UsageRepository(private val api: UsageApi) {

    private val _usage = MutableStateFlow<Map<String, KUsage>>(emptyMap())
    val usage: StateFlow<Map<String, KUsage>> = _usage.asStateFlow()

    private val _requested = MutableStateFlow<Set<String>>(emptySet())
    val requested: StateFlow<Set<String>> = _requested.asStateFlow()

    /**
     * A null childId reads the same entry as an empty one, matching how put stores it.
     */
    fun current(childId: String?): KUsage? = _usage.value[childId.orEmpty()]

    /** Fetches the meter; on failure keeps the last cached value. */
    suspend fun refresh(childId: String?): KUsage? {
        // A failed call returns the cached meter, which is null if this child was never fetched.
        val u = runCatching { api.usage(childId) }.getOrNull() ?: return current(childId)
        put(childId, u); return u
    }

    /** Reports a voice turn's seconds; null on failure. */
    suspend fun reportVoice(childId: String?, homeworkId: String?, sttSec: Double, ttsSec: Double): KUsage? {
        val u = runCatching { api.reportVoice(childId, homeworkId, sttSec, ttsSec) }.getOrNull() ?: return null
        put(childId, u); return u
    }

    /** A turn was blocked: use the server's limit payload, else mark the cached meter spent. */
    fun markBlocked(childId: String?, errorBody: String? = null) {
        val parsed = UsageJson.limitReached(errorBody)
        // A parsed server payload replaces the cache entirely; otherwise the cached meter, or a
        // default one, is copied and forced to blocked at 100%.
        put(childId, parsed ?: (current(childId) ?: KUsage()).copy(blocked = true, pct = UsageRules.BLOCK_PCT, warn = true))
    }

    /** Asks for a recharge; remembers the child on success. */
    suspend fun requestRecharge(childId: String?, note: String? = null): Boolean {
        val ok = runCatching { api.rechargeRequest(childId, note) }.isSuccess
        // A null child is remembered as the empty id.
        if (ok) _requested.update { it + childId.orEmpty() }
        return ok
    }

    fun put(childId: String?, u: KUsage) { _usage.update { it + (childId.orEmpty() to u) } }

    companion object {
        @Volatile private var shared: UsageRepository? = null
        @Volatile var override: UsageRepository? = null

        fun get(context: Context): UsageRepository {
            // A set override always wins and leaves the shared instance untouched.
            override?.let { return it }
            shared?.let { return it }
            synchronized(this) {
                // Checked again under the lock so two racing callers never build two repositories.
                shared?.let { return it }
                // The application context is used so the repository never holds an Activity.
                val base = KirtiServices.baseUrl(context.applicationContext)
                val api: UsageApi = HttpUsageApi(base)
                val repo = UsageRepository(api)
                shared = repo
                return repo
            }
        }
    }
}
