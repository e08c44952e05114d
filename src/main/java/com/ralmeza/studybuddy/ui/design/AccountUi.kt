package com.ralmeza.studybuddy.ui.design

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/* ----- Account UI helpers -----
 * Pure display helpers for account screens, kept in a plain package-level
 * file. */

/** Deletion grace window in hours. */
const val DELETE_GRACE_HOURS: Int = 72

/**
 * Fixed zone, so labels ignore the device time zone.
 */
private val IST = ZoneId.of("Asia/Kolkata")
private val PURGE_FMT = DateTimeFormatter.ofPattern("EEE d MMM, h:mm a", Locale.ENGLISH)

/** Local email validity check. Basic shape match. */
fun looksLikeEmail(input: String): Boolean =
    Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]{2,}$").matches(input.trim())

/** Mask an email for display: "m***@example.com". Pure. */
fun maskEmail(email: String): String {
    val e = email.trim()
    val at = e.indexOf('@')
    // No '@' (index -1) or a leading '@' returns the trimmed input unmasked.
    if (at <= 0) return e
    return "${e.first()}***" + e.substring(at)
}

/** A purge epoch-ms formatted in IST, e.g. "Tue 7 Jul, 3:30 pm IST". Pure. */
fun purgeLabel(epochMs: Long): String {
    val z = Instant.ofEpochMilli(epochMs).atZone(IST)
    // Locale.ENGLISH yields "AM"/"PM", which are lowercased here to match the label style.
    return PURGE_FMT.format(z).replace("AM", "am").replace("PM", "pm") + " IST"
}
