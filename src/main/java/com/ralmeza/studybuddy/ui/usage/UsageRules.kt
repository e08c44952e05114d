package com.ralmeza.studybuddy.ui.usage

import java.time.DayOfWeek
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.TextStyle
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * Usage/recharge rules. A server-authored banner wins when present; otherwise
 * the warn/block state is derived from the meter (pct >= 80 warn / >= 100 block)
 * or its flags.
 */
object UsageRules {
    const val WARN_PCT = 80.0
    const val BLOCK_PCT = 100.0
    /** Reset day names are shown in the fixed Asia/Kolkata schedule zone. */
    val IST: ZoneId = ZoneId.of("Asia/Kolkata")

    /** Default copy for the parent's blocked state. */
    const val PARENT_BLOCKED = "This week's talk time is used up — Recharge"

    /** Banner visibility level, derived from the meter. */
    fun level(u: KUsage?): UsageLevel {
        val b = u?.banner
        return when {
            u == null -> UsageLevel.NONE
            // Server-authored banner (warn / blocked / info) wins when present.
            !b?.title.isNullOrBlank() -> when (b?.tone) {
                "blocked" -> UsageLevel.BLOCKED
                "warn" -> UsageLevel.WARN
                else -> UsageLevel.INFO
            }
            // Unlimited mode ignores pct and the blocked/warn flags.
            u.mode == "unlimited" -> UsageLevel.NONE
            u.blocked || u.pct >= BLOCK_PCT -> UsageLevel.BLOCKED
            u.warn || u.pct >= WARN_PCT -> UsageLevel.WARN
            else -> UsageLevel.NONE
        }
    }

    /**
     * Clamped, then rounded: 123.4 shows 100 and 79.5 shows 80, while level still treats the raw
     * 79.5 as below warn.
     */
    fun pctShown(u: KUsage): Int = u.pct.coerceIn(0.0, 100.0).roundToInt()

    /** Weekly reset day in IST. */
    fun resetDay(u: KUsage): DayOfWeek? =
        parseInstant(u.week.resetsAt ?: u.week.end)?.atZone(IST)?.dayOfWeek

    /**
     * A missing reset day falls back to Monday.
     */
    fun shortDay(d: DayOfWeek?): String = (d ?: DayOfWeek.MONDAY).getDisplayName(TextStyle.SHORT, Locale.ENGLISH)
    fun longDay(d: DayOfWeek?): String = (d ?: DayOfWeek.MONDAY).getDisplayName(TextStyle.FULL, Locale.ENGLISH)

    /** Inline banner text. Honors the server banner's title when present. */
    fun bannerText(u: KUsage, forChild: Boolean = false): String {
        u.banner?.let { b ->
            (if (forChild) b.childTitle?.takeIf { it.isNotBlank() } else null)?.let { return it }
            b.title?.takeIf { it.isNotBlank() }?.let { return it }
        }
        val pct = pctShown(u)
        val day = shortDay(resetDay(u))
        return "Talk time this week: $pct% used · resets $day"
    }

    /** Progress fraction for the confined meter track; null when hidden. */
    fun barFraction(u: KUsage): Float? {
        // With a banner present, a null bar hides the track even when pct is known.
        u.banner?.let { b -> return b.bar?.toFloat()?.coerceIn(0f, 1f) }
        return (pctShown(u) / 100f)
    }

    /** Parent blocked state — server copy when present, else the default. */
    fun parentBlocked(u: KUsage?): String = u?.banner?.title?.takeIf { it.isNotBlank() } ?: PARENT_BLOCKED

    /** Parent CTA label. */
    fun rechargeLabel(u: KUsage?): String = u?.banner?.actionLabel?.takeIf { it.isNotBlank() } ?: "Recharge"

    /** Child blocked copy — server copy when present, else "…is resting until <day>". */
    fun childBlocked(u: KUsage?): String = u?.banner?.childTitle?.takeIf { it.isNotBlank() }
        ?: "Your buddy is resting until ${longDay(u?.let { resetDay(it) })} — ask your parent"

    /** "Resets Mon 5 Jan, 12:00 am" sentence for the parent banner. */
    fun resetLong(u: KUsage): String {
        val inst = parseInstant(u.week.resetsAt ?: u.week.end)
        val z = inst?.atZone(IST) ?: return "Resets Monday"
        // Hour 0 shows as 12 am and hour 12 as 12 pm.
        val h = z.hour % 12
        val am = if (z.hour < 12) "am" else "pm"
        val mon = z.month.getDisplayName(TextStyle.SHORT, Locale.ENGLISH)
        return "Resets ${shortDay(z.dayOfWeek)} ${z.dayOfMonth} $mon, ${if (h == 0) 12 else h}:${"%02d".format(z.minute)} $am"
    }

    // Meter copy: used minutes round down, the limit rounds up.
    fun voiceLine(u: KUsage): String {
        // Used 150 s shows 2 min; a 601 s limit shows 11 min.
        val used = (u.voice.usedSec / 60.0).toInt()
        val limit = ceil(u.voice.limitSec / 60.0).toInt()
        return "$used of $limit min"
    }

    fun tokenLine(u: KUsage): String = "${compact(u.tokens.used)} of ${compact(u.tokens.limit)} tokens"

    fun compact(n: Long): String = when {
        // 1,500,000 gives 1.5M, 2,000 gives 2k, and 999 stays 999.
        n >= 1_000_000 -> "${trim(n / 1_000_000.0)}M"
        n >= 1000 -> "${trim(n / 1000.0)}k"
        else -> "$n"
    }

    private fun trim(v: Double): String =
        if (v >= 100 || v == Math.floor(v)) "${v.toLong()}" else String.format(Locale.ENGLISH, "%.1f", v)

    /** Accepts an ISO-8601 instant or offset date-time, or an epoch-millis number. */
    fun parseInstant(s: String?): Instant? {
        if (s.isNullOrBlank()) return null
        s.runCatching { Instant.parse(this) }.getOrNull()?.let { return it }
        s.runCatching { OffsetDateTime.parse(this).toInstant() }.getOrNull()?.let { return it }
        // A bare number is read as epoch milliseconds, not seconds.
        s.toLongOrNull()?.let { return Instant.ofEpochMilli(it) }
        return null
    }
}
