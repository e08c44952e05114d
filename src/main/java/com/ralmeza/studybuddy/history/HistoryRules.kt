package com.ralmeza.studybuddy.history

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.floor

/**
 * Pure decision logic for the history screen: which tab a row belongs to, the
 * default tab to open on, and the labels/strings shown on a card.
 *
 * Runs both for the child (the child's own homework) and the parent (a child's homework),
 * so the same tab rules apply to both views.
 */
object HistoryRules {

    /** Statuses that mean the sheet is finished and marked. */
    private val COMPLETED_STATUS = setOf("reported", "fixup_offered", "completed", "done", "decided")

    /** Statuses that mean the child hasn't started it. */
    private val NOT_STARTED_STATUS = setOf("reading", "ready", "failed", "", "not_started")

    /** Every timestamp on this screen is shown in India time. */
    val IST: ZoneId = ZoneId.of("Asia/Kolkata")

    /** The tab a row belongs to, derived from its fields. */
    fun tabOf(r: HistoryRow): HwTab {
        // Prefer the row's own tab when present.
        HwTab.of(r.tab)?.let { return it }
        // Completion is checked before turn counts, so a decided or marked row is Completed even
        // with zero turns.
        if (r.decided || r.status in COMPLETED_STATUS) return HwTab.COMPLETED
        // childTurns wins whenever it is non-null; turns is used only when childTurns is null.
        val turns = r.childTurns ?: r.turns
        // With a known turn count, status is ignored. Without one, only the listed statuses
        // (including an empty status) mean Not started, and any unknown status counts as In
        // progress.
        return turns?.let { t ->
            if (t > 0 || (r.attempts ?: 0) > 0) HwTab.IN_PROGRESS else HwTab.NOT_STARTED
        } ?: if (r.status in NOT_STARTED_STATUS) HwTab.NOT_STARTED else HwTab.IN_PROGRESS
    }

    /** Rows for [tab], ordered newest first by last activity (or created time). */
    fun filter(rows: List<HistoryRow>, tab: HwTab): List<HistoryRow> =
        rows.filter { r -> tabOf(r) == tab }.sortedByDescending { r -> sortKey(r) }

    /** Count of rows per tab, for the tab badges. */
    fun counts(rows: List<HistoryRow>): Map<HwTab, Int> =
        HwTab.entries.associateWith { tab -> rows.count { tabOf(it) == tab } }

    /**
     * The tab to open on: In progress, else Not started, else Completed.
     */
    fun defaultTab(rows: List<HistoryRow>): HwTab {
        val c = counts(rows)
        // With no rows at all, this still opens on In progress.
        return when {
            (c[HwTab.IN_PROGRESS] ?: 0) > 0 -> HwTab.IN_PROGRESS
            (c[HwTab.NOT_STARTED] ?: 0) > 0 -> HwTab.NOT_STARTED
            (c[HwTab.COMPLETED] ?: 0) > 0 -> HwTab.COMPLETED
            else -> HwTab.IN_PROGRESS
        }
    }

    fun tabLabel(tab: HwTab, count: Int?): String =
        if (count != null) "${tab.label} ($count)" else tab.label

    /**
     * The one line of detail under a card's title: tab-aware, then sheets, off-topic
     * (parent only), and when. A child card never shows the "off-topic" word.
     */
    fun detail(r: HistoryRow, parent: Boolean): String {
        val parts = mutableListOf<String>()
        when (tabOf(r)) {
            HwTab.NOT_STARTED -> parts.add("Not started yet")
            HwTab.IN_PROGRESS -> parts.add("Keep going")
            HwTab.COMPLETED -> parts.add(scoreLine(r) ?: "Done")
        }
        val attempts = r.attempts ?: 0
        if (attempts > 0) parts.add(if (attempts == 1) "1 sheet" else "$attempts sheets")
        if (parent && r.offTopicCount > 0) parts.add("${r.offTopicCount} off-topic")
        whenLabel(r.lastActivityAt ?: r.createdAt)?.let(parts::add)
        return parts.joinToString(" · ")
    }

    /** "3.5 / 5 right" or "81%", or null when there is no score. */
    fun scoreLine(r: HistoryRow): String? {
        val s = r.score ?: return null
        val tot = r.total
        // A null or zero total falls back to the percent form, so no "x / 0" is shown.
        return if (tot != null && tot > 0.0) "${num(s)} / ${num(tot)} right" else "${num(s)}%"
    }

    /**
     * Whole numbers drop the decimals (5.0 gives "5"), others keep one place (3.5 gives "3.5").
     * Locale.ENGLISH keeps the decimal point a dot.
     */
    private fun num(d: Double): String =
        if (d == floor(d)) d.toLong().toString() else String.format(Locale.ENGLISH, "%.1f", d)

    /** Compact date-and-time in India time ("3 Jul, 9:32 am"), or null. */
    fun whenLabel(s: String?): String? {
        val i = parse(s) ?: return null
        val zdt = i.atZone(IST)
        // The English locale prints AM/PM in capitals, so they are lowered to match the card
        // style.
        return DateTimeFormatter.ofPattern("d MMM, h:mm a", Locale.ENGLISH).format(zdt)
            .replace("AM", "am").replace("PM", "pm")
    }

    /** Time only in India time ("9:32 am"), or null. */
    fun timeLabel(s: String?): String? {
        val i = parse(s) ?: return null
        val zdt = i.atZone(IST)
        return DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH).format(zdt)
            .replace("AM", "am").replace("PM", "pm")
    }

    /**
     * Rows with no parseable time get 0 and so sort last.
     */
    internal fun sortKey(r: HistoryRow): Long =
        parse(r.lastActivityAt)?.toEpochMilli() ?: parse(r.createdAt)?.toEpochMilli() ?: 0L

    /** Parse an ISO-8601 instant or offset date-time; tolerates epoch-ms; null on garbage. */
    fun parse(s: String?): Instant? {
        if (s.isNullOrBlank()) return null
        // Instant.parse handles the "Z" form, OffsetDateTime takes explicit offsets, and plain
        // digits are read as epoch milliseconds.
        return runCatching { Instant.parse(s) }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(s).toInstant() }.getOrNull()
            ?: s.toLongOrNull()?.let { Instant.ofEpochMilli(it) }
    }

    /** Group a transcript into consecutive sections by round (homework talk or fix-up). */
    fun sections(t: Transcript): List<Pair<String, List<TranscriptTurn>>> {
        val out = mutableListOf<Pair<String, MutableList<TranscriptTurn>>>()
        for (turn in t.turns) {
            val title = if (turn.mode.equals("fixup", ignoreCase = true)) "Fix-up round" else "Homework talk"
            // A new section starts only when the round changes, so the same title can appear more
            // than once.
            if (out.lastOrNull()?.first != title) out.add(title to mutableListOf())
            out.last().second.add(turn)
        }
        return out
    }

    /** Off-topic turns the child said. */
    fun offTopicCount(t: Transcript): Int = t.turns.count { it.fromChild && it.offTopic }
}
