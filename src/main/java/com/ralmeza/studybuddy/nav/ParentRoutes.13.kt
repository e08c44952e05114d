package com.ralmeza.studybuddy.nav

import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.ralmeza.studybuddy.reminders.NotificationScheduler
import com.ralmeza.studybuddy.rewards.RewardAssignments
import com.ralmeza.studybuddy.ui.design.EARNED_THROUGH
import com.ralmeza.studybuddy.ui.design.P16Rewards
import com.ralmeza.studybuddy.ui.design.RewardRow

@Composable
fun P15Route(ctx: RouteCtx) {
    // Without a managed child the route shows nothing and resets navigation to P11 instead.
    val profile = ctx.managed ?: run {
        MissingChild(ctx); return
    }
    val retried = remember { mutableStateOf(0) }
    val snoozed = remember { mutableStateOf(0 to 0) }
    val bedtime = remember { mutableStateOf(false) }
    val slots = remember { mutableStateOf(NotificationScheduler.defaultSlots()) }
    val inApp = remember { mutableStateOf(true) }
    // This starts false on every visit, so on Android 13+ a save with slots always asks for the
    // permission first.
    val notifAllowed = remember { mutableStateOf(false) }
    val save = {
        ctx.app.updateLimits(
            profile.id,
            profile.limits.copy(
                studyReminders = retried.value,
                quietStart = snoozed.value.first,
                quietEnd = snoozed.value.second,
                bedtimeCutoff = bedtime.value
            )
        )
        ctx.app.updateChild(profile.id) { it.copy(notifications = slots.value) }
        ctx.app.updateFamily {
            // The homework preference is only ever switched on here. Clearing all slots leaves it
            // as it was.
            it.copy(
                reminderPrefs = it.reminderPrefs.copy(
                    homework = it.reminderPrefs.homework || slots.value.isNotEmpty(),
                    breaks = inApp.value
                )
            )
        }
        NotificationScheduler.rearmSoon(ctx.context, "P15 save")
        ctx.back()
    }
    // The permission answer is stored, then the settings are saved either way.
    val permission: ManagedActivityResultLauncher<String, Boolean> =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            notifAllowed.value = granted
            // Runs on grant and on denial, so a refused permission still saves the settings and
            // leaves the screen.
            save()
        }
    P15Settings(
        name = profile.name,
        externalProvider = ProfileStore.hasConnectors(profile.id),
        autoRetry = retried.value,
        onAutoRetry = { retried.value = it },
        snooze = snoozed.value,
        onSnooze = { snoozed.value = it },
        bedtimeCutoff = bedtime.value,
        onBedtimeCutoff = { bedtime.value = it },
        notifications = slots.value,
        onNotifications = { slots.value = it },
        inAppNudges = inApp.value,
        onInAppNudges = { inApp.value = it },
        onBack = { ctx.back() },
        onSave = {
            // Android 13+ needs the notification permission before slots can fire.
            if (!notifAllowed.value && slots.value.isNotEmpty() && Build.VERSION.SDK_INT >= 33) {
                permission.launch("android.permission.POST_NOTIFICATIONS")
            } else {
                save()
            }
        }
    )
}

@Composable
private fun MissingChild(ctx: RouteCtx) {
    // Keyed on Unit, so the reset runs once while this stays composed, not on every recomposition.
    LaunchedEffect(Unit) { ctx.reset("P11") }
}

@Composable
fun P16Route(ctx: RouteCtx) {
    val profile = ctx.managed ?: run {
        MissingChild(ctx); return
    }
    val family = ctx.family
    val title = remember { mutableStateOf("") }
    val forWhat = remember { mutableStateOf("any") }
    val mine = family.homework.filter { it.childId == profile.id }
    val customSaved = family.rewards.filter {
        it.childId == profile.id && it.type == "parent_defined"
    }
    val rows = customSaved.map { r ->
        val goal = EARNED_THROUGH.firstOrNull { it.first == r.forWhat }?.second ?: "Any effort"
        // Order matters: fulfilled beats requested, and requested beats earned.
        val status = when {
            r.fulfilled -> "Fulfilled"
            // take(10) keeps at most the first ten characters of requestedAt.
            r.requestedAt != null -> "Requested " + r.requestedAt.take(10) + " · Ready to fulfil"
            r.earned -> "Earned · not requested yet"
            else -> "Not earned yet · " + goal
        }
        // One assignment toggle: its label, whether it is already assigned, and the action that assigns it.
        fun assign(label: String, type: String, scope: String) =
            Triple(label, RewardAssignments.exists(family.rewardAssignments, r.id, type, scope)) {
                ctx.app.assignReward(r.id, type, scope)
            }
        val assigns = mutableListOf<Triple<String, Boolean, () -> Unit>>()
        // Group and assessment assignments are scoped by the child's id; single homework entries
        // by their own id.
        assigns.add(assign("All homework", "homework_group", profile.id))
        assigns.add(assign("Assessment", "assessment", profile.id))
        // Only the last three homework entries in list order get a toggle, or fewer if the child
        // has fewer.
        mine.takeLast(3).forEach { hw -> assigns.add(assign(hw.title, "homework", hw.id)) }
        RewardRow(
            id = r.id,
            title = r.title,
            emoji = r.symbolEmoji ?: "🎁",
            status = status,
            requested = r.requestedAt != null,
            fulfilled = r.fulfilled,
            assigns = assigns
        )
    }
    // After adding, only the title is cleared; the chosen forWhat stays for the next reward.
    P16Rewards(
        childName = profile.name,
        rows = rows,
        title = title.value,
        forWhat = forWhat.value,
        onTitle = { title.value = it },
        onForWhat = { forWhat.value = it },
        onFulfil = { ctx.app.fulfilReward(it) },
        onAdd = {
            ctx.app.addReward(profile.id, title.value, forWhat.value)
            title.value = ""
        },
        onBack = { ctx.back() },
        onLab = { ctx.go("kirti/shop-admin") }
    )
}

// Display name for a provider id.
private fun providerLabel(
    id: String
): String = when (id) {
    "claude" -> "Claude"
    "gemini" -> "Gemini"
    "chatgpt" -> "OpenAI"
    else -> "Your provider"
}

// Statuses that need the parent's attention.
private fun needsAttention(status: String): Boolean =
    status in setOf("failed", "invalid", "needs_attention", "error")
