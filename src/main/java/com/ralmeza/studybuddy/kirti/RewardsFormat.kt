package com.ralmeza.studybuddy.kirti

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Pure presentation logic for the rewards summary — no Android. Formatters are
 * plain functions of their inputs; `secondsLeft` takes the clock as an
 * argument instead of reading it.
 */
object RewardsFormat {

    /** India Standard Time, used for award dates. */
    private val IST: ZoneId = ZoneId.of("Asia/Kolkata")

    /** Default week labels, Monday first (ISO). */
    val WEEK_LABELS: List<String> = listOf("M", "T", "W", "T", "F", "S", "S")

    fun streakTitle(days: Int): String = when {
        days <= 0 -> "Start a streak today!"
        days == 1 -> "1-day streak"
        else -> "$days-day streak"
    }

    fun bestLine(best: Int): String = "Best: $best ${if (best == 1) "day" else "days"}"

    fun awardsLabel(unlocked: Int, total: Int): String =
        "🏆 My awards" + if (total > 0) " $unlocked/$total" else ""

    /**
     * Seven week-dots: the [week] capped to 7 entries, else neutral
     * [WEEK_LABELS]; a dot is lit when that day is done and marked "today"
     * when its date matches [today].
     */
    fun weekDots(week: List<KStreakDay>, today: String?): List<Dot> {
        // Without data, all seven dots are unlit and none is marked today.
        if (week.isEmpty()) return WEEK_LABELS.map { Dot(it, done = false, today = false) }
        // Fewer than seven entries give fewer dots. Each label is cut to its first character and
        // upper-cased.
        return week.take(7).mapIndexed { i, d ->
            Dot(
                label = d.label.ifBlank { WEEK_LABELS.getOrElse(i) { "" } }
                    .take(1).uppercase(),
                done = d.done,
                today = today != null && d.date == today,
            )
        }
    }

    /** Compact remaining-time string: "2 h 15 min" / "42 min 05 s" / "37 s". */
    fun countdown(seconds: Long): String {
        // Negative input clamps to "0 s". For example, 8100 gives "2 h 15 min" (seconds drop once
        // hours show), and 2525 gives "42 min 05 s".
        val s = seconds.coerceAtLeast(0)
        val h = s / 3600
        val m = (s % 3600) / 60
        val sec = s % 60
        return when {
            h > 0 -> "$h h $m min"
            m > 0 -> "$m min ${sec.toString().padStart(2, '0')} s"
            else -> "$sec s"
        }
    }

    /**
     * Seconds until the jackpot's next window opens. Prefers the absolute
     * `nextAt` ISO timestamp; falls back to anchoring `secondsLeft` at
     * [fetchedAtMs]. Null when the payload carries neither.
     */
    fun secondsLeft(j: KJackpot, fetchedAtMs: Long, nowMs: Long): Long? {
        // An unparseable `nextAt` falls through to `secondsLeft` instead of returning null.
        j.nextAt?.let { iso ->
            runCatching { Instant.parse(iso).toEpochMilli() }.getOrNull()?.let {
                // Integer division drops partial seconds, and an instant already past gives 0.
                return ((it - nowMs) / 1000).coerceAtLeast(0)
            }
        }
        // For example, secondsLeft 600 fetched 90 000 ms ago gives 600 - 90 = 510.
        j.secondsLeft?.let { return (it - (nowMs - fetchedAtMs) / 1000).coerceAtLeast(0) }
        return null
    }

    /** Progress bar fill 0..1: active / needed, full when won or cooling down. */
    fun jackpotFraction(j: KJackpot): Float = when (j.state) {
        "won", "cooldown" -> 1f
        else -> (j.activeSec.toFloat() / j.needSec.coerceAtLeast(1)).coerceIn(0f, 1f)
    }

    fun jackpotTitle(j: KJackpot): String =
        "Jackpot: ${j.prizeGold} gold coins"

    /** The one status sentence for the jackpot's current state. */
    fun jackpotLine(j: KJackpot, left: Long?): String {
        // Clamped to at least 1 so the line never asks for "0 minutes". needSec 90 gives 1, and
        // activeSec also truncates to whole minutes.
        val need = (j.needSec / 60).coerceAtLeast(1)
        // The trim drops the trailing space the "won" line leaves when no countdown follows.
        return when (j.state) {
            "running" -> "${j.activeSec / 60} of $need minutes. Keep going!"
            "won" -> "You won today's jackpot! " +
                (left?.takeIf { it > 0 }?.let { "Next chance in ${countdown(it)}" } ?: "")
            "cooldown" -> left?.takeIf { it > 0 }?.let { "Next chance in ${countdown(it)}" }
                ?: "A new chance opens soon"
            else -> "Do $need minutes of homework to win ${j.prizeGold} gold coins"
        }.trim()
    }

    /** "+2 gold  +1 silver" reward string for a turn; null when nothing earned. */
    fun gainText(r: KTurnRewards?): String? {
        if (r == null) return null
        // Zero or negative amounts are omitted, and if both are omitted the result is null.
        return listOfNotNull(
            r.gold.takeIf { it > 0 }?.let { "+$it gold" },
            r.silver.takeIf { it > 0 }?.let { "+$it silver" },
        ).joinToString("  ").ifBlank { null }
    }

    fun offerText(o: KRewardsOffer): String = buildString {
        append("Finish this homework and win ${o.gold} gold ")
        // Only exactly 1 gold is singular.
        append(if (o.gold == 1) "coin" else "coins")
        if (o.silver > 0) append(", plus up to ${o.silver} silver for right answers")
        append("!")
    }

    /** Short date for an earned-award tile: "Unlocked 21 May". */
    private val DAY = DateTimeFormatter.ofPattern("d MMM", Locale.ENGLISH)
    fun unlockedOn(iso: String?): String {
        if (iso == null) return ""
        // A full instant is dated in IST. Otherwise the first 10 characters are read as an ISO
        // date, and failure of both gives an empty string.
        val parsed = runCatching { Instant.parse(iso).atZone(IST).format(DAY) }.getOrNull()
            ?: runCatching { LocalDate.parse(iso.take(10)).format(DAY) }.getOrNull()
        return parsed?.let { "Unlocked $it" } ?: ""
    }

    /**
     * Apply one turn's rewards to the [old] totals for an optimistic balance
     * bump — uses the server's [KTurnRewards.totals] verbatim when present,
     * else adds the turn locally.
     */
    fun applyTurn(old: KCoins, r: KTurnRewards): KCoins = r.totals ?: run {
        // Server totals, when present, replace the old totals entirely.
        val silver = old.silver + r.silver
        KCoins(
            gold = old.gold + r.gold,
            silver = silver,
            silverDebt = if (silver < 0) -silver else 0,
        )
    }

    data class Dot(val label: String, val done: Boolean, val today: Boolean)
}
