package com.ralmeza.studybuddy.reminders

import com.ralmeza.studybuddy.data.FamilyState
import com.ralmeza.studybuddy.tutor.QuietHours
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Pure rules behind the daily notifications. A notification is user-chosen: subject + time.
 * Everything here is JVM-pure (no android/io).
 *
 * Rules enforced:
 *  • **Future-only** — a slot fires at its next occurrence strictly after `now`; only
 *    time+subject are stored, no date.
 *  • **Max [MAX_PER_CHILD] notifications/child** — adding a new slot past the cap is refused.
 *  • **Quiet hours** — no arm or post lands inside the child's quiet window.
 *  • **Parent master switch** — `reminderPrefs.homework` gates all posts/arms.
 *  • **Stable request codes** — request codes are derived per child|slot, and [stale] tells
 *    which previously armed codes are no longer planned.
 */
object NotificationRules {

    /** Per-child cap on notification slots. */
    const val MAX_PER_CHILD = 8

    /** Max subject length. */
    const val MAX_SUBJECT = 30

    /** Reference zone for the *default* schedule (IST). */
    val IST: ZoneId = ZoneId.of("Asia/Kolkata")

    /** The single default parent-editable notification (a normal, deletable row). */
    val DEFAULT = NotificationSlot(id = "default", time = "16:00", subject = "General")

    /**
     * The one-row starting list for a child, holding only DEFAULT.
     */
    val DEFAULT_LIST: List<NotificationSlot> = listOf(DEFAULT)

    /** The dropdown subject options parents pick from. */
    val SUBJECTS = listOf(
        "General", "Maths", "English", "Reading", "Hindi", "EVS",
        "Science", "Spellings", "Drawing"
    )

    /**
     * Fallback used by cleanSubject when the cleaned text is blank.
     */
    const val DEFAULT_SUBJECT: String = "General"

    /**
     * Strict two-digit pattern: "16:00" parses, "4:00" and "16:00:30" do not.
     */
    private val HHMM: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
    /**
     * Fixed English locale keeps the AM/PM marker English whatever the device locale; label() then
     * lowercases it.
     */
    private val LABEL: DateTimeFormatter = DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH)

    // ---------- Parse / format ------------------------------------------------------------

    /** "HH:mm" → LocalTime, or null if malformed. */
    fun parse(time: String): LocalTime? = runCatching { LocalTime.parse(time.trim(), HHMM) }.getOrNull()

    /**
     * Seconds and nanos are dropped, so LocalTime 16:00:45 stores as "16:00".
     */
    fun format(t: LocalTime): String = t.withSecond(0).withNano(0).format(HHMM)

    /** "16:00" → "4:00 pm" (best-effort; returns as-is if unparseable). */
    fun label(time: String): String = parse(time)?.format(LABEL)?.lowercase(Locale.ENGLISH) ?: time

    /**
     * Example: "  Maths   revision " becomes "Maths revision"; whitespace-only input becomes
     * "General"; longer text is cut to 30 characters.
     */
    fun cleanSubject(s: String): String =
        s.trim().replace(Regex("\\s+"), " ").take(MAX_SUBJECT).ifBlank { DEFAULT_SUBJECT }

    // ---------- CRUD ----------------------------------------------------------------------

    /**
     * Add/replace a slot. An edit to an *existing* [id] always succeeds (time/subject can change).
     * A genuinely new slot is refused past [MAX_PER_CHILD], a malformed time changes nothing, and
     * a duplicate logical slot (same time+subject) is a no-op.
     */
    fun upsert(list: List<NotificationSlot>, slot: NotificationSlot): List<NotificationSlot> {
        // An unparseable time returns the input list untouched, not re-sorted.
        val time = parse(slot.time) ?: return list
        val clean = slot.copy(time = format(time), subject = cleanSubject(slot.subject))
        // Dropping the same id first makes an edit replace its row and keeps it from matching
        // itself as a duplicate.
        val withoutSame = list.filter { it.id != clean.id }
        // Subject comparison ignores case, so "maths" at 16:00 matches "Maths" at 16:00; the
        // returned list has no row with clean.id.
        if (withoutSame.any { it.time == clean.time && it.subject.equals(clean.subject, true) }) {
            return sorted(withoutSame)
        }
        // With 8 slots, a new id gives withoutSame.size 8 and is refused; editing one of them
        // leaves 7 and falls through to the final add.
        if (withoutSame.size >= MAX_PER_CHILD) {
            return if (list.any { it.id == clean.id }) sorted(withoutSame + clean) else sorted(list)
        }
        return sorted(withoutSame + clean)
    }

    /**
     * An unknown id leaves the list contents unchanged.
     */
    fun remove(list: List<NotificationSlot>, id: String): List<NotificationSlot> =
        list.filter { it.id != id }

    /** Ordering by time then subject; malformed times sort last. */
    fun sorted(list: List<NotificationSlot>): List<NotificationSlot> = list.sortedWith(
        compareBy<NotificationSlot>({ parse(it.time) ?: LocalTime.MAX }, { it.subject })
    )

    // ---------- Quiet hours / next occurrence ----------------------------------------------

    /** True iff [time] falls inside the quiet window; false for a malformed time. */
    fun inQuiet(time: String, quietStartHour: Int, quietEndHour: Int): Boolean {
        // Hours are clamped to 0..23 because LocalTime.of throws outside that range.
        val t = parse(time) ?: return false
        return QuietHours.isQuiet(
            t,
            LocalTime.of(quietStartHour.coerceIn(0, 23), 0),
            LocalTime.of(quietEndHour.coerceIn(0, 23), 0)
        )
    }

    /**
     * The next future fire time for a daily [time] given [now], in [zone]. Returns null for a
     * malformed slot. Strictly after [now]; if today's is not later, tomorrow.
     */
    fun nextFire(
        time: String,
        now: ZonedDateTime,
        zone: ZoneId = IST
    ): ZonedDateTime? {
        // Null here makes arms() skip the slot instead of throwing.
        val t = parse(time) ?: return null
        val nowLocal = now.withZoneSameInstant(zone)
        // Today's date in the target zone, not in now's own zone.
        val todayAt = nowLocal.toLocalDate().atTime(t).atZone(zone)
        // A slot equal to now goes to tomorrow: at 16:00:00 a "16:00" slot fires the next day at
        // 16:00.
        return if (todayAt.isAfter(nowLocal)) todayAt else nowLocal.toLocalDate().plusDays(1).atTime(t).atZone(zone)
    }

    // ---------- Notification content ------------------------------------------------------

    /** Body: "Time for <Subject> with <buddy>, <child>!" — subject-aware daily prompt. */
    fun text(subject: String, buddy: String, child: String): String {
        val s = cleanSubject(subject)
        val b = buddy.ifBlank { "your buddy" }
        val c = child.ifBlank { "friend" }
        return "Time for $s with $b, $c!"
    }

    /** Title: "<Subject> time" — e.g. "Maths time". */
    fun title(subject: String): String = "${cleanSubject(subject)} time"

    // ---------- Arming (pure planning) ----------------------------------------------------

    /** Broadcast actions after which the alarms are re-armed. */
    val REARM_ACTIONS = listOf(
        "android.intent.action.BOOT_COMPLETED",
        "android.intent.action.MY_PACKAGE_REPLACED",
        "android.intent.action.TIME_SET",
        "android.intent.action.TIMEZONE_CHANGED",
        "android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED"
    )

    /**
     * A deterministic request code per (child, slot): a stable positive int hashed from both ids
     * with the 0x10000 bit set, so arm/cancel always recompute the same key.
     */
    fun requestCode(childId: String, slotId: String): Int =
        ((childId + "|" + slotId).hashCode() and Int.MAX_VALUE) or 0x10000

    /**
     * Plan the full set of alarms for the family. Empty unless `homework` reminders are ON;
     * then one arm per (child, slot) whose time is valid and outside that child's quiet hours.
     * [stale] tells which previously-armed codes are no longer in the plan.
     */
    fun arms(
        family: FamilyState,
        now: ZonedDateTime,
        buddyOf: (childId: String) -> String,
        zone: ZoneId = IST
    ): List<NotificationArm> {
        // Master switch off yields an empty plan, so stale() returns every previously armed code
        // for cancelling.
        if (!family.reminderPrefs.homework) return emptyList()
        return family.children.flatMap { child ->
            child.notifications.mapNotNull { slot ->
                if (inQuiet(slot.time, child.limits.quietStartHour, child.limits.quietEndHour)) return@mapNotNull null
                val fire = nextFire(slot.time, now, zone) ?: return@mapNotNull null
                NotificationArm(
                    child.id,
                    slot.id,
                    fire.toInstant().toEpochMilli(),
                    title(slot.subject),
                    text(slot.subject, buddyOf(child.id), child.name),
                    requestCode(child.id, slot.id)
                )
            }
        }
    }

    /** Request codes armed before that [planned] no longer carries (removed/edited/disabled) → cancel. */
    fun stale(before: Set<Int>, planned: List<NotificationArm>): Set<Int> = before - planned.map { it.requestCode }.toSet()

    /**
     * Post-time gate, re-checked at fire time so an in-flight alarm for a
     * now-deleted/toggled-off/quiet-hour slot is a silent no-op. Returns the slot to post iff
     * parent master is on, the child+slot still exist, and the local time isn't in quiet hours.
     */
    fun shouldPost(family: FamilyState, childId: String, slotId: String, now: ZonedDateTime, zone: ZoneId = IST): NotificationSlot? {
        // Re-checked here because the switch can change between arming and firing.
        if (!family.reminderPrefs.homework) return null
        val child = family.children.find { it.id == childId } ?: return null
        val slot = child.notifications.find { it.id == slotId } ?: return null
        // Quiet hours use the actual post time in the zone, not the slot's stored time.
        val local = now.withZoneSameInstant(zone).toLocalTime()
        val quietStart = LocalTime.of(child.limits.quietStartHour.coerceIn(0, 23), 0)
        val quietEnd = LocalTime.of(child.limits.quietEndHour.coerceIn(0, 23), 0)
        return if (QuietHours.isQuiet(local, quietStart, quietEnd)) null else slot
    }
}
