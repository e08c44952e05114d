// Stand-in backend (see TestBackend.kt): the usage meter of ui/usage/HttpUsageApi and the usage calls
// of kirti/HttpKirtiApi — voice seconds and tutor tokens counted per family and week against the
// Free plan's allowance, the warn/blocked state, and recharge requests.
package com.ralmeza.studybuddy.stubs.backend

import com.ralmeza.studybuddy.ui.usage.KUsage
import com.ralmeza.studybuddy.ui.usage.KUsageBanner
import com.ralmeza.studybuddy.ui.usage.KUsagePlan
import com.ralmeza.studybuddy.ui.usage.KUsageTokens
import com.ralmeza.studybuddy.ui.usage.KUsageVoice
import com.ralmeza.studybuddy.ui.usage.KUsageWeek
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.TemporalAdjusters
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object UsageRoutes {
    class Meter(var week: LocalDate, var voiceSec: Double = 0.0, var tokens: Long = 0)

    class State {
        /** The plan every family is on (the app has no payments: Free). Tests may lower it. */
        var plan = KUsagePlan("free", "Free", monthlyVoiceMin = 120.0, monthlyTokens = 400_000)
        val meters = HashMap<String, Meter>()                // by family ("" for a device with none)
        val childFamily = HashMap<String, String>()          // child id -> the family it was seen with
        val recharges = ArrayList<JsonObject>()
    }

    private val st get() = TestBackend.state.usage

    fun register(r: Router) {
        r.route("GET", "/api/usage") { c -> ok(buildJsonObject { put("usage", json(meter(c, c.query["childId"]))) }) }
        r.route("POST", "/api/usage/voice") { c ->
            val m = meter(c, c.str("childId"))
            m.voiceSec += (c.num("sttSec") ?: 0.0) + (c.num("ttsSec") ?: 0.0)
            ok(buildJsonObject { put("usage", json(m)) })
        }
        r.route("POST", "/api/usage/recharge-request") { c -> st.recharges += c.body; ok(buildJsonObject { put("ok", true) }) }
    }

    private fun monday() = LocalDate.now(ZoneOffset.UTC).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))

    private fun meter(c: Call, childId: String?): Meter {
        val family = AccountRoutes.familyOf(c) ?: childId?.let { st.childFamily[it] } ?: ""
        childId?.let { st.childFamily[it] = family }
        return meterOf(family)
    }

    private fun meterOf(family: String): Meter = st.meters.getOrPut(family) { Meter(monday()) }.also {
        if (it.week != monday()) { it.week = monday(); it.voiceSec = 0.0; it.tokens = 0 }
    }

    /** Counts tutor tokens for the caller's family. */
    fun spend(c: Call, childId: String, tokens: Int) {
        meter(c, childId).tokens += tokens
    }

    /** A 402 limit_reached reply while the family's meter is full, else null. */
    fun limitReply(c: Call, childId: String): Reply? {
        val u = usage(meter(c, childId))
        return if (u.blocked) Reply.Body(402, buildJsonObject { put("error", "limit_reached"); put("usage", wire.encodeToJsonElement(KUsage.serializer(), u)) }) else null
    }

    private fun json(m: Meter) = usage(m).let { wire.encodeToJsonElement(KUsage.serializer(), it) }

    private fun usage(m: Meter): KUsage {
        val plan = st.plan
        val voiceLimit = plan.monthlyVoiceMin * 60 / 4
        val tokenLimit = plan.monthlyTokens / 4
        val pct = maxOf(if (voiceLimit > 0) m.voiceSec * 100 / voiceLimit else 0.0, if (tokenLimit > 0) m.tokens * 100.0 / tokenLimit else 0.0)
        val end = m.week.plusDays(6)
        val resets = m.week.plusDays(7).atStartOfDay().toInstant(ZoneOffset.UTC).toString()
        val banner = when {
            pct >= 100 -> KUsageBanner("blocked", "This week's time with Buddy is used up", "It comes back on Monday.", 1.0, "recharge", "Recharge", "Buddy is resting until Monday")
            pct >= 80 -> KUsageBanner("warn", "Most of this week's time is used", null, pct / 100)
            else -> null
        }
        return KUsage(plan, KUsageWeek(m.week.toString(), end.toString(), resets), KUsageVoice(m.voiceSec, voiceLimit),
            KUsageTokens(m.tokens, tokenLimit), pct, pct >= 80, pct >= 100, "weekly", banner)
    }
}
