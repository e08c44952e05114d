package com.ralmeza.studybuddy.kirti

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * KIRTI — shared rules for statuses, routes, fix-up gating and display labels.
 */
object KirtiRules {

    /** Navigation route patterns and the builders that fill them in. */
    object Routes {
        const val RESULT = "kirti/result/{homeworkId}"
        const val CAPTURE = "kirti/capture/{childId}"
        const val REVIEW = "kirti/review/{homeworkId}"
        const val SESSION = "kirti/session/{homeworkId}"
        const val SHEET = "kirti/sheet/{homeworkId}"
        const val REPORT = "kirti/report/{homeworkId}"
        const val TEACHER = "kirti/teacher/{childId}"
        const val AWARDS = "kirti/awards/{childId}"
        const val DRAW = "kirti/draw/{childId}"
        const val REWARDS = "kirti/rewards/{childId}"
        const val SHOP_ADMIN = "kirti/shop-admin"
        fun capture(childId: String) = "kirti/capture/$childId"
        fun review(id: String) = "kirti/review/$id"
        fun session(id: String) = "kirti/session/$id"
        fun sheet(id: String) = "kirti/sheet/$id"
        fun result(id: String) = "kirti/result/$id"
        fun report(id: String) = "kirti/report/$id"
        fun teacher(childId: String) = "kirti/teacher/$childId"
        fun awards(childId: String) = "kirti/awards/$childId"
        fun draw(childId: String) = "kirti/draw/$childId"
        fun rewards(childId: String) = "kirti/rewards/$childId"
    }

    /** The destination for a homework in a given status. Unknown statuses
     *  route to REVIEW. */
    fun routeFor(id: String, status: String): String = when (status) {
        "awaiting_sheet" -> Routes.sheet(id)
        "ready", "failed", "reading" -> Routes.review(id)
        "in_session", "fixup" -> Routes.session(id)
        "marking" -> Routes.sheet(id)
        "reported", "fixup_offered" -> Routes.result(id)
        else -> Routes.review(id)
    }

    /** The round a status implies: "fixup" or "main". */
    fun modeFor(status: String): String =
        if (status == "fixup" || status == "fixup_offered") "fixup" else "main"

    /** Thresholds in 0..1 are fractions and get scaled to percent; anything
     *  else is already a percentage. */
    fun thresholdPercent(raw: Double): Double = if (raw in 0.0..1.0) raw * 100.0 else raw

    /** True when the latest attempt's percentage is below the homework's
     *  fix-up threshold. */
    fun needsFixup(hw: KHomework): Boolean {
        val a = latestAttempt(hw) ?: return false
        val pct = percent(a) ?: return false
        // A threshold of exactly 1.0 means 100 %, not 1 %. A threshold of 0.6 compares against 60.
        return pct < thresholdPercent(hw.fixupThreshold)
    }

    /**
     * Null when there are no attempts. On a tie in n, the first such attempt in the list wins.
     */
    fun latestAttempt(hw: KHomework): KAttempt? = hw.attempts.maxByOrNull { it.n }

    /** The stored percent, else score / total when a positive total exists. */
    fun percent(a: KAttempt): Double? = a.percent
        ?: if (a.score != null && a.total != null && a.total > 0) a.score * 100.0 / a.total else null

    /**
     * The questions a fix-up round revisits: the questions not marked correct
     * on the latest attempt, in question order.
     */
    fun fixupQuestions(hw: KHomework): List<KQuestion> {
        val a = latestAttempt(hw) ?: return emptyList()
        // An item whose correct is null counts as not correct, so unmarked answers are revisited
        // too. Duplicate question ids collapse in the set.
        val wrongIds = a.items.filter { it.correct != true }.map { it.questionId }.toSet()
        return hw.questions.filter { it.id in wrongIds }.sortedBy { it.n }
    }

    /**
     * Improvement from the first scored attempt to the last one. The report's
     * improvement is used only when no attempt has a score.
     */
    fun improvement(hw: KHomework): KImprovement? {
        // With exactly one scored attempt this returns null, and the report's improvement is not
        // consulted. The ?: 0.0 fallbacks never apply after this filter.
        val scored = hw.attempts.filter { it.score != null }.sortedBy { it.n }
        return if (scored.size >= 2)
            KImprovement(scored.first().score ?: 0.0, scored.last().score ?: 0.0)
        else if (scored.isEmpty()) hw.report?.improvement
        else null
    }

    /** The reading headline: the stage label, with the measured percentage
     *  when one is known. */
    fun readingLine(p: KReadProgress?, uploading: Boolean = false): String {
        // Uploading takes precedence over any progress already reported.
        if (uploading) return "Sending your pages…"
        if (p == null) return "Starting…"
        val label = p.label.ifBlank { "Reading" }
        val pct = p.percent
        // Without a percentage, a blank label falls back to "Reading…" with an ellipsis. With a
        // percentage it falls back to "Reading" and the figure is clamped, so 130 shows as
        // "Reading · 100%".
        return if (pct == null) p.label.ifBlank { "Reading…" }
        else "$label · ${pct.coerceIn(0, 100)}%"
    }

    fun readingEta(p: KReadProgress?): String? {
        // No ETA while stalled, without an estimate, or once reading is done.
        if (p == null || p.stalled) return null
        val sec = p.etaSeconds ?: return null
        // A finished stage hides the estimate even when a stale etaSeconds is still present.
        if (p.stage == "done") return null
        // Minutes round to nearest: 89 s gives (89+30)/60 = 1 min, and 90 s gives 2 min.
        return when {
            sec <= 3 -> "Almost done…"
            sec < 60 -> "About $sec seconds left"
            else -> "About ${(sec + 30) / 60} min left"
        }
    }

    /** The plain-English line for a visual check. null when nothing needs
     *  saying. */
    fun checkNote(c: KCheck?, teacher: String): String? = when (c?.status ?: return null) {
        "ok" -> "Checked against the picture ✓"
        "fixed" -> "$teacher looked at the picture again and corrected this" +
                (c.wasText?.takeIf { it.isNotBlank() }?.let { " (first read: “$it”)" } ?: "") +
                ". Please check."
        "unsure" -> "$teacher is not sure about this one. Please compare it with the picture."
        "parent" -> "Corrected by you ✓"
        else -> null
    }

    /** "Question n of total" when the turn reports a question position;
     *  null otherwise. */
    fun progressLabel(turn: KTurn?): String? {
        val qi = turn?.questionIndex ?: return null
        if (turn.total <= 0 || qi < 0) return null
        // The position is capped at total, so an index past the end still reads "Question 5 of 5"
        // when total is 5.
        val n = (qi + 1).coerceAtMost(turn.total)
        return "Question $n of ${turn.total}"
    }

    /** One status → one plain-English phrase; unknown statuses are returned
     *  as they are. */
    fun statusLabel(status: String, teacher: String): String = when (status) {
        "awaiting_sheet" -> "Photograph your sheet"
        "ready" -> "Check the questions"
        "in_session" -> "Talking with $teacher"
        "marking" -> "$teacher is checking"
        "reading" -> "$teacher is reading it"
        "fixup_offered" -> "Fix-up round offered"
        "fixup" -> "Fix-up round"
        "reported" -> "Report ready"
        "failed" -> "Needs a grown-up"
        else -> status
    }

    /** Whole numbers print bare, others keep one decimal; missing values
     *  print "?". */
    private fun scoreText(d: Double?): String =
        d?.let { if (it % 1.0 == 0.0) it.toLong().toString() else String.format(Locale.ENGLISH, "%.1f", it) } ?: "?"

    /** "5 / 5" */
    fun score(a: KAttempt): String = "${scoreText(a.score)} / ${scoreText(a.total)}"

    /** Display time in Indian Standard Time; an unparseable stamp is shown
     *  as it is. */
    fun showTime(iso: String?): String {
        if (iso == null) return ""
        // A parse failure is caught here and the raw string is returned. Output looks like "h:mm
        // pm" after lowercasing.
        return runCatching {
            SHOW.format(Instant.parse(iso).atZone(IST))
                .replace("AM", "am").replace("PM", "pm")
        }.getOrElse { iso }
    }

    /**
     * Asia/Kolkata has a fixed offset with no daylight saving.
     */
    private val IST: ZoneId = ZoneId.of("Asia/Kolkata")

    /**
     * Locale.ENGLISH keeps month names and the AM/PM marker in English on any device locale. The
     * replace in showTime relies on that marker.
     */
    private val SHOW = DateTimeFormatter.ofPattern("d MMM, h:mm a", Locale.ENGLISH)
}
