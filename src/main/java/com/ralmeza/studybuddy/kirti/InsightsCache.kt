package com.ralmeza.studybuddy.kirti

import android.content.Context
import android.content.SharedPreferences

/**
 * Each child's "Insights" numbers as a small JSON blob in app-private preferences, keyed by
 * child and date range, with the time they were saved. Read back to show the same numbers
 * when offline. A corrupt blob loads as no entry.
 */
object InsightsCache {
    private fun cachePrefs(c: Context): SharedPreferences =
        c.getSharedPreferences("job81-insights", Context.MODE_PRIVATE)

    private fun key(childId: String, r: InsightsRules.Range): String = "$childId:${r.from}:${r.to}"

    fun save(
        c: Context,
        childId: String,
        r: InsightsRules.Range,
        i: KInsights,
        now: Long = System.currentTimeMillis()
    ) {
        // All three writes go in one edit, so the "last:" pointer is set together with its blob.
        cachePrefs(c).edit()
            .putString(key(childId, r), Job81Json.encodeInsights(i))
            .putLong(key(childId, r) + ":at", now)
            .putString("last:$childId", key(childId, r))
            .apply()
    }

    // This range's own numbers when this range was saved before, else the child's
    //   most recently saved ones, with the time they were saved.
    fun load(c: Context, childId: String, r: InsightsRules.Range): Pair<KInsights, Long>? {
        val p = cachePrefs(c)
        // The child's "last:" entry names whichever range was saved most recently, so a range with
        // no entry of its own shows those numbers instead.
        val blobKey = key(childId, r).takeIf { p.contains(it) } ?: p.getString("last:$childId", null)
            ?: return null
        val blob = p.getString(blobKey, null) ?: return null
        // A blob that fails to decode gives null; a missing save time reads as 0.
        return runCatching { Job81Json.insights(blob) to p.getLong("$blobKey:at", 0) }.getOrNull()
    }
}
