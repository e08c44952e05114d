package com.ralmeza.studybuddy.ui.design

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.content.FileProvider
import com.ralmeza.studybuddy.data.ChildProfile
import com.ralmeza.studybuddy.rewards.EarnedThrough
import com.ralmeza.studybuddy.tutor.SkillLevel
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.Period
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.util.Locale

fun photoUri(context: Context, file: File): Uri {
    // Creates the parent directory so the file can be written there later.
    file.parentFile?.mkdirs()
    // Authority is the package name plus ".fileprovider".
    return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
}

/** Hands text to another app via the system share sheet. Best-effort:
 *  failures to start the chooser are ignored. */
fun shareText(context: Context, text: String) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, text)
    }
    runCatching {
        // NEW_TASK lets this start from a non-Activity context.
        context.startActivity(
            Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}

/** Decodes a downsampled preview (longest side at most [maxSide], by powers of
 *  two) from a content/file URI or a plain path; null on any failure. */
fun loadPreview(
    context: Context,
    ref: String?,
    maxSide: Int = 1200,
): ImageBitmap? {
    if (ref.isNullOrBlank()) return null
    return runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // Bounds-only pass: fills outWidth and outHeight without allocating pixels.
        openStream(ref, context)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        // Doubles until both sides fit. Example: 4000x3000 with maxSide 1200 goes 1, 2, 4, so the
        // bitmap is decoded at about 1000x750.
        while (bounds.outWidth / sample > maxSide || bounds.outHeight / sample > maxSide) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        // Opens a second stream because the first decode consumed the previous one.
        openStream(ref, context)?.use { stream ->
            BitmapFactory.decodeStream(stream, null, opts)
        }?.asImageBitmap()
    }.getOrNull()
}

/**
 * Any string not starting with "content:" or "file:" is read as a filesystem path. A missing file
 * throws, and loadPreview turns that into null.
 */
private fun openStream(s: String, context: Context): InputStream? =
    if (s.startsWith("content:") || s.startsWith("file:")) {
        context.contentResolver.openInputStream(Uri.parse(s))
    } else {
        FileInputStream(File(s))
    }

/**
 * Prefix match, so "add_within_10" becomes "Adding and taking away". Other values get spaces for
 * underscores and a capital first letter, as in "number_bonds" becoming "Number bonds".
 */
fun skillLabel(skill: String): String = when {
    skill.startsWith("add") -> "Adding and taking away"
    skill.startsWith("read") -> "Reading short words"
    else -> skill.replace('_', ' ').replaceFirstChar { it.uppercase() }
}

fun levelLabel(level: SkillLevel): String = when (level) {
    SkillLevel.BEGINNER -> "Beginner"
    SkillLevel.PROGRESSING -> "Progressing"
    SkillLevel.PROFICIENT -> "Proficient"
}

/** Level name plus a plain-words description of what it means. */
fun levelEvidence(level: SkillLevel): String = when (level) {
    SkillLevel.BEGINNER -> "Beginner · a new adventure"
    SkillLevel.PROGRESSING -> "Progressing · trying with less help"
    SkillLevel.PROFICIENT -> "Proficient · checked independently"
}

/**
 * Any other value, including empty, reads as "not started".
 */
fun statusLabel(status: String): String = when (status) {
    "done" -> "done"
    "half_done" -> "half done"
    "ignored" -> "set aside"
    else -> "not started"
}

/**
 * Unrecognised statuses fall back to the generic ready message.
 */
fun buddyStatusText(status: String): String = when (status) {
    "connected" -> "Buddy is connected and ready!"
    "waiting_for_slot" -> "Buddy is getting a space ready for you…"
    else -> "Buddy is ready to help."
}

/** Character likes offered on the interests screen (P07), before the topic likes. */
val CHARACTERS: List<String> = listOf("Superheroes", "Princesses", "Robots", "Fairies", "Pirates", "Astronauts")

/** Topic likes offered on the interests screen (P07). */
val INTERESTS: List<String> = listOf(
    "Animals", "Dinosaurs", "Space", "Cricket", "Football", "Drawing", "Music", "Dancing", "Cars", "Cooking", "Stories",
)

/** A saved like as shown on a chip: trimmed, with a capital first letter ("dinosaurs" → "Dinosaurs"). */
fun interestLabel(like: String): String = like.trim().replaceFirstChar { it.uppercase() }

/** The "earned through" choices for a reward, as (id, label). */
val EARNED_THROUGH: List<Pair<String, String>> = EarnedThrough.OPTIONS

/**
 * STRICT rejects impossible dates such as 31/02 instead of adjusting them. "uuuu" is needed
 * because strict "yyyy" also requires an era.
 */
private val DOB_FORMAT = DateTimeFormatter.ofPattern("dd/MM/uuuu").withResolverStyle(ResolverStyle.STRICT)
/**
 * Fixed English month names, whatever the device locale.
 */
private val DOB_LABEL = DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.ENGLISH)

/** Strict dd/MM/uuuu parse; null when absent or malformed. */
fun parseDob(text: String): LocalDate? =
    try {
        LocalDate.parse(text.trim(), DOB_FORMAT)
    } catch (e: Throwable) {
        null
    }

/**
 * Writes the same pattern parseDob reads, so stored values round-trip.
 */
fun formatDob(date: LocalDate): String = DOB_FORMAT.format(date)

/**
 * Text that does not parse is shown exactly as stored.
 */
fun dobLabel(stored: String): String = parseDob(stored)?.let { DOB_LABEL.format(it) } ?: stored

/** Audience band: the Younger path applies to children aged 7 and under;
 *  the school class is only the fallback for profiles without a parsable DOB. */
fun bandFor(child: ChildProfile?, today: LocalDate = LocalDate.now()): Audience {
    if (child == null) return Audience.CHILD
    val dob = parseDob(child.dob)
    // Counts whole completed years: 7 years 11 months is 7, so YOUNG. A future DOB gives a
    // negative age, which is also YOUNG.
    val age = dob?.let { Period.between(it, today).years }
    return if (age != null) {
        if (age <= 7) Audience.YOUNG else Audience.CHILD
    } else {
        if (child.schoolClass <= 1) Audience.YOUNG else Audience.CHILD
    }
}

/** Home route for a child profile: Younger band lands on the younger child
 *  home, everyone else on the buddy home. */
fun homeRouteFor(child: ChildProfile?): String =
    if (bandFor(child) == Audience.YOUNG) "C36" else "C03"

// --- Safety filtering: text that reads like a report of abuse or self-harm
//     is redirected to a trusted adult ---

/** Phrases that mark content as a safeguarding topic. */
private val SAFETY_PHRASES = listOf(
    "hurt me", "hits me", "hit me", "scared of", "unsafe",
    "touched me", "kill myself", "want to die", "hurt myself", "abuse",
)

fun needsSafeAdult(text: String): Boolean {
    val lower = text.lowercase()
    // Case-insensitive substring match anywhere in the text.
    return SAFETY_PHRASES.any { lower.contains(it) }
}

/** Conservative spoken-date parser — today, tomorrow, day after tomorrow,
 *  weekday names, "in N days" — returning null for anything else. */
fun parseSpokenDate(text: String, today: LocalDate = LocalDate.now()): LocalDate? {
    val t = text.lowercase()
    // Must come before the "tomorrow" check, because this phrase contains "tomorrow".
    if ("day after tomorrow" in t) return today.plusDays(2)
    if ("tomorrow" in t) return today.plusDays(1)
    if ("today" in t || "tonight" in t) return today
    Regex("in (\\d+|one|two|three|four|five|six|seven) days?").find(t)?.let { m ->
        val n = m.groupValues[1].toIntOrNull()
            ?: listOf("one", "two", "three", "four", "five", "six", "seven").indexOf(m.groupValues[1]) + 1
        if (n in 1..30) return today.plusDays(n.toLong())
    }
    DayOfWeek.entries.forEach { dow ->
        if (dow.name.lowercase() in t) {
            // Starts from tomorrow, so on a Monday "monday" means seven days ahead. When several
            // weekdays are named, the first in Monday-to-Sunday order wins.
            var d = today.plusDays(1)
            while (d.dayOfWeek != dow) d = d.plusDays(1)
            return d
        }
    }
    return null
}
