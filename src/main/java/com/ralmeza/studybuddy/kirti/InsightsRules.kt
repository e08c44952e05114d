package com.ralmeza.studybuddy.kirti

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * "Insights": this page's presets, labels and formatting. All ranges are plain `from`/`to`
 * dates in Asia/Kolkata. Logic is kept in pure functions.
 */
object InsightsRules {
    val IST: ZoneId = ZoneId.of("Asia/Kolkata")

    enum class Preset(val label: String) { LAST_7("Last 7 days"), LAST_30("Last 30 days"), CUSTOM("Custom dates") }

    data class Range(val preset: Preset, val from: LocalDate, val to: LocalDate)

    // Asia/Kolkata date from explicit epoch millis.
    fun today(nowMs: Long = System.currentTimeMillis()): LocalDate =
        Instant.ofEpochMilli(nowMs).atZone(IST).toLocalDate()

    // A range from a preset; CUSTOM uses the picked dates, missing ones default to last 7,
    // reversed ones swap, the end clamps to today, and the start is kept within 365 days
    // of the end.
    fun range(preset: Preset, today: LocalDate, from: LocalDate? = null, to: LocalDate? = null): Range =
        when (preset) {
            /**
             * Six days back plus today makes seven dates.
             */
            Preset.LAST_7 -> Range(preset, today.minusDays(6), today)
            Preset.LAST_30 -> Range(preset, today.minusDays(29), today)
            Preset.CUSTOM -> {
                var f = from ?: today.minusDays(6)
                var t = to ?: today
                if (f.isAfter(t)) { val swap = f; f = t; t = swap }
                if (t.isAfter(today)) t = today
                // Once the end is clamped to today, a start after today becomes a one-day range on
                // today.
                if (f.isAfter(t)) f = t
                // The start is kept at most 365 days before the end, so a custom range holds up to
                // 366 dates.
                if (f.isBefore(t.minusDays(365))) f = t.minusDays(365)
                Range(preset, f, t)
            }
        }

    // Every date from..to inclusive - the no-gap chart axis; days the server had no row for
    //   count as zero usage.
    fun daysBetween(from: LocalDate, to: LocalDate): List<LocalDate> =
        if (to.isBefore(from)) emptyList() else generateSequence(from) { it.plusDays(1) }.takeWhile { !it.isAfter(to) }.toList()

    // The chart's bars from the server's rows: one bar per day in the range, zero when unused.
    fun bars(i: KInsights, r: Range): List<Pair<LocalDate, Int>> {
        // Only the first ten characters are parsed as a date; rows that fail are dropped, and a
        // repeated date keeps its last row.
        val perDay = i.days.mapNotNull { day -> runCatching { LocalDate.parse(day.date.take(10)) }.getOrNull()?.let { it to day.minutes } }
            .toMap()
        // Minutes round to the nearest whole number and negatives show as zero.
        return daysBetween(r.from, r.to).map { d -> d to (perDay[d] ?: 0.0).let(Math::round).toInt().coerceAtLeast(0) }
    }

    // Locale-independent month and weekday names.
    private val SHORT: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMM", Locale.ENGLISH)
    private val DAY: DateTimeFormatter = DateTimeFormatter.ofPattern("EEE", Locale.ENGLISH)

    fun rangeLabel(r: Range): String =
        if (r.from == r.to) SHORT.format(r.from) else "${SHORT.format(r.from)} - ${SHORT.format(r.to)}"

    // Bar captions only where they fit: short weeks get weekday names, longer ranges the
    // day of month, thinned out for long ranges. Empty string = no caption.
    fun barLabel(d: LocalDate, count: Int, index: Int): String = when {
        count <= 7 -> DAY.format(d).take(3)
        count <= 14 -> d.dayOfMonth.toString()
        // Every (count / 7 + 1)th bar is captioned: 30 days gives every 5th, 365 days every 53rd.
        index % (count / 7 + 1) == 0 -> d.dayOfMonth.toString()
        else -> ""
    }

    // Total minutes as "2 h 25 min" or "40 min".
    fun minutesText(min: Int): String {
        val h = min / 60
        // 145 gives "2 h 25 min"; under an hour no hour part is written.
        val m = if (min >= 60) min % 60 else min
        return buildString { if (min >= 60) append("$h h "); append("$m min") }
    }

    // Spoken summary of the chart; values always say "minutes".
    fun describe(bars: List<Pair<LocalDate, Int>>): String {
        if (bars.all { it.second == 0 }) return "Usage chart: no time used in these days."
        val total = bars.sumOf { it.second }
        // Bars are non-empty here, since all() is true on an empty list; ties keep the earliest
        // day.
        val top = bars.maxByOrNull { it.second }!!
        return "Usage chart, minutes per day. Total ${minutesText(total)}. Most on ${SHORT.format(top.first)}: " +
            "${top.second} minutes. ${bars.filter { it.second > 0 }.joinToString(", ") { "${SHORT.format(it.first)} ${it.second} minutes" }}."
    }

    // The five tiles, values from the server's totals.
    fun tiles(t: KInsightTotals): List<Pair<String, String>> = listOf(
        "Total time used" to minutesText(t.minutes.let(Math::round).toInt().coerceAtLeast(0)),
        "Correct answers" to t.correct.toString(),
        "Wrong answers" to t.wrong.toString(),
        "Improved answers" to t.improved.toString(),
        "Rewards received" to t.rewards.toString()
    )

    // Offline line, with the time the shown numbers were saved, in Asia/Kolkata.
    fun offlineNote(savedAtMs: Long?): String = if (savedAtMs == null)
        "Offline. Connect to the internet to see insights."
    else "Offline. Showing the numbers loaded ${
        DateTimeFormatter.ofPattern("d MMM, h:mm a", Locale.ENGLISH)
            .format(Instant.ofEpochMilli(savedAtMs).atZone(IST))
    }."
}
