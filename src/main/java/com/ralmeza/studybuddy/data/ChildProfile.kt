/*
 * Holds one child's profile as an immutable, serializable record covering identity, school
 * details, avatar look, a hashed PIN, limits, skill progress, reminder and notification settings.
 */
package com.ralmeza.studybuddy.data

import com.ralmeza.studybuddy.reminders.NotificationRules
import com.ralmeza.studybuddy.reminders.NotificationSlot
import com.ralmeza.studybuddy.tutor.SkillProgress
import kotlinx.serialization.Serializable

/**
 * Under kotlinx.serialization, only id, name, schoolClass and pin have no defaults, so decoding
 * fails if any of them is absent, while other missing fields fall back to their defaults. Because
 * every field is a val, updates go through copy().
 */
@Serializable
data class ChildProfile(
    val id: String,
    val name: String,
    val schoolClass: Int,
    val dob: String = "",
    val board: String = "CBSE",
    val school: String = "",
    val mascot: Mascot = Mascot.BOY,
    val interests: List<String> = emptyList(),
    val pin: HashedSecret,
    val pinKind: String = "picture",
    val pinDefaulted: Boolean = false,
    val limits: Limits = Limits(),
    val skills: Map<String, SkillProgress> = emptyMap(),
    val points: Int = 0,
    val reminderHour: Int? = null,
    val botId: String? = null,
    val agentId: String? = null,
    val buddyStatus: String = "pending",
    /** Reference to the profile photo, if any. */
    val photoRef: String? = null,
    /** Avatar colour palette, if chosen. */
    val palette: String? = null,
    /** Avatar accessory, if chosen. */
    val accessory: String? = null,
    /** Accessibility settings. */
    val accessibility: AccessibilityPrefs = AccessibilityPrefs(),
    /** Notification preferences. See NotificationRules. */
    val notifications: List<NotificationSlot> = NotificationRules.DEFAULT_LIST
)
