package com.ralmeza.studybuddy.wire

import com.ralmeza.studybuddy.data.FamilyState
import com.ralmeza.studybuddy.kirti.KHomeworkSummary
import com.ralmeza.studybuddy.kirti.KirtiRules
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Pure, Android-free helpers for post-login routing, the report push deep
 * link, the "talk to teacher" pickers, the family day timeline and the
 * one-page printable summary.
 */
object WireRules {

    // ---------------------------------------------------------------
    // P03 — post-login router. With a parent PIN and at least one child
    // go to the profiles; otherwise retry the restore, or show consent
    // once the restore from the server has run.
    // ---------------------------------------------------------------
    enum class AfterLogin { PROFILES, CONSENT, RETRY_RESTORE }

    fun afterLogin(family: FamilyState, restoredFromServer: Boolean): AfterLogin = when {
        // Checked first, so a family with a PIN and children goes to profiles whether or not the
        // restore ran.
        family.parentPin != null && family.children.isNotEmpty() -> AfterLogin.PROFILES
        !restoredFromServer -> AfterLogin.RETRY_RESTORE
        else -> AfterLogin.CONSENT
    }

    fun routeFor(step: AfterLogin): String? = when (step) {
        AfterLogin.PROFILES -> "C01"
        AfterLogin.CONSENT -> "P04"
        AfterLogin.RETRY_RESTORE -> null // stay on auth, show retry CTA
    }

    // ---------------------------------------------------------------
    // Email login: decides whether an error message means email sign-in
    // is currently unavailable.
    // ---------------------------------------------------------------
    fun emailUnavailable(error: String?): Boolean = error != null && (
        error == "No internet connection. Check it and try again." ||
            error.startsWith("We could not send the email") ||
            error.startsWith("Sign-in is not available") ||
            error.contains("not available right now", ignoreCase = true)
        )

    // ---------------------------------------------------------------
    // P03 — the "your report is ready" push carries a per-homework
    // deep link. Returns the child report route, or null.
    // ---------------------------------------------------------------
    fun deepLink(type: String?, homeworkId: String?): String? =
        if (type == "kirti_report" && !homeworkId.isNullOrBlank()) KirtiRules.Routes.report(homeworkId) else null

    // ---------------------------------------------------------------
    // C01 — talk to a teacher: statuses in which a homework can be
    // talked about.
    // ---------------------------------------------------------------
    val TALKABLE = setOf("ready", "in_session", "fixup", "fixup_offered")

    /** Newest talkable homework, or null. */
    fun talkTarget(list: List<KHomeworkSummary>): KHomeworkSummary? =
        list.filter { it.status in TALKABLE }.maxByOrNull { it.createdAt ?: "" }

    /** Route to open a homework with: the session for talkable statuses,
     *  otherwise the route from [KirtiRules.routeFor]. */
    fun readyRoute(id: String, status: String): String =
        if (status in TALKABLE) KirtiRules.Routes.session(id) else KirtiRules.routeFor(id, status)

    // ---------------------------------------------------------------
    // C01 — the "report is ready" beat: both `reported` and
    // `fixup_offered` count as a report.
    // ---------------------------------------------------------------
    val REPORTABLE = setOf("reported", "fixup_offered")

    fun latestReport(list: List<KHomeworkSummary>): KHomeworkSummary? =
        list.filter { it.status in REPORTABLE }.maxByOrNull { it.createdAt ?: "" }

    fun reportLine(h: KHomeworkSummary, childName: String?): String {
        // Requiring total > 0 keeps a "x / 0 right" line out of the text.
        val score = if (h.score != null && h.total != null && h.total > 0)
            " · ${num(h.score)} / ${num(h.total)} right" else ""
        val who = if (childName.isNullOrBlank()) "" else "$childName · "
        val what = h.title.ifBlank { "Homework" }
        return "$who$what$score. Tap to see the sheets and choose Repeat or Reward."
    }

    /**
     * Whole numbers drop the decimal: 3.0 gives "3", while 2.5 stays "2.5".
     */
    private fun num(d: Double): String =
        if (d % 1.0 == 0.0) d.toLong().toString() else d.toString()

    // ---------------------------------------------------------------
    // C02 — day tracker rows, newest first. Reported homework only
    // shows when it was created on `today` (Asia/Kolkata day).
    // ---------------------------------------------------------------
    data class DayItem(val id: String, val homeworkId: String, val title: String,
                       val detail: String, val done: Boolean)

    private val IST: ZoneId = ZoneId.of("Asia/Kolkata")

    fun istDay(iso: String?): LocalDate? = iso?.let {
        // A malformed timestamp yields null instead of throwing.
        runCatching { Instant.parse(it).atZone(IST).toLocalDate() }.getOrNull()
    }

    fun dayItems(list: List<KHomeworkSummary>, teacher: String, today: LocalDate): List<DayItem> =
        list
            // Reports only count for homework created today (IST).
            .filter { !(it.status == "reported" && istDay(it.createdAt) != today) }
            .sortedByDescending { it.createdAt ?: "" }
            .map { h ->
                DayItem(
                    id = DAY_PREFIX + h.id,
                    homeworkId = h.id,
                    title = h.title.ifBlank { "Homework" },
                    detail = "Homework with $teacher · ${KirtiRules.statusLabel(h.status, teacher)}",
                    done = h.status == "reported",
                )
            }

    const val DAY_PREFIX = "kirti:"

    // ---------------------------------------------------------------
    // Report screen — wraps text into at most `maxLines` lines of up to
    // `width` characters, breaking at spaces where possible.
    // ---------------------------------------------------------------
    fun pageLines(text: String, width: Int = 46, maxLines: Int = 28): List<String> {
        val out = mutableListOf<String>()
        for (raw in text.lines()) {
            val line = raw.trim()
            if (line.isEmpty()) continue
            var rest = line
            while (rest.length > width) {
                // lastIndexOf searches backwards from index `width`, so a space exactly at `width`
                // still counts. With no space, or only a leading one at 0, the line is hard-cut at
                // `width`: a 60-character word at width 46 gives 46 + 14. Because cut is always
                // above 0, the loop always makes progress.
                val cut = rest.lastIndexOf(' ', width).let { if (it <= 0) width else it }
                out.add(rest.substring(0, cut).trimEnd())
                // Drops the space the line was broken at, so the next line never starts with a
                // blank.
                rest = rest.substring(cut).trimStart()
            }
            if (rest.isNotEmpty()) out.add(rest)
        }
        // The limit applies after wrapping, so text past `maxLines` lines is silently dropped.
        // Blank input lines are skipped and never count towards it.
        return out.take(maxLines)
    }
}
