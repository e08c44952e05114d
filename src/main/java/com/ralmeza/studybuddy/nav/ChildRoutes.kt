package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.ralmeza.studybuddy.data.CrashLog
import com.ralmeza.studybuddy.kirti.KHomeworkSummary
import com.ralmeza.studybuddy.kirti.KirtiRules
import com.ralmeza.studybuddy.kirti.KirtiServices
import com.ralmeza.studybuddy.ui.design.C01ChooseProfile
import com.ralmeza.studybuddy.ui.design.C02ChildPin
import com.ralmeza.studybuddy.ui.design.ProfileCard
import com.ralmeza.studybuddy.ui.design.loadPreview
import com.ralmeza.studybuddy.wire.rememberKirtiLists
import com.ralmeza.studybuddy.wire.WireRules
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * English locale keeps day and month names fixed whatever the device language.
 */
private val DAY_LONG = DateTimeFormatter.ofPattern("EEEE, d MMMM", Locale.ENGLISH)
private val SONG = listOf(
    "A little seed, a sunny day,",
    "Watch it grow along the way.",
    "A drop of rain, a ray of sun,",
    "Now my little plant is done!",
)

@Composable
private fun NoChild(ctx: RouteCtx) {
    LaunchedEffect(Unit) {
        // With no parent PIN yet the family goes to parent setup; otherwise back to the profile
        // picker.
        ctx.reset(if (ctx.family.parentPin == null) "P01" else "C01")
    }
}

@Composable
fun C01Route(c: RouteCtx) {
    val app = c.app
    val ctx = c.context
    // Returning to the child-picker re-locks the parent surfaces.
    LaunchedEffect(Unit) { KirtiServices.parentUnlocked = false }
    C01ChooseProfile(
        profiles = c.family.children.map { ch ->
            ProfileCard(ch.id, ch.name, ch.mascot, loadPreview(ctx, ch.photoRef, 400))
        },
        // Banner shown only while a share is pending.
        showPickToSend = app.pendingShare != null,
        tappedProfile = c.flow.tappedProfile,
        // Tap any card -> PIN screen for that profile.
        onPick = { id -> c.flow.tappedProfile = id; c.flow.childId = id; c.go("C02") },
        // Grown-ups toggle -> gate -> parent area.
        onGate = { c.gate("P11") },
    )
}

@Composable
fun C02Route(c: RouteCtx) {
    val app = c.app
    // With no selected child the screen renders nothing and redirects.
    val child = c.child ?: return NoChild(c)
    var digits by remember { mutableStateOf(listOf<String>()) }
    var error by remember { mutableStateOf<String?>(null) }
    C02ChildPin(
        name = child.name, mascot = child.mascot, digitsFilled = digits.size,
        error = error,
        onDigit = { k -> when (k) {
            "⌫" -> { digits = digits.dropLast(1) }
            else -> { digits = digits + k
                if (digits.size == 4) {
                    // Checked once the fourth digit lands; digits are cleared on both outcomes so
                    // the next attempt starts empty.
                    if (app.verifyChildPin(child.id, digits.joinToString(""))) {
                        // A child PIN entry is a child-context swap, never a parent unlock:
                        // force-lock so any prior parent session doesn't carry into the child area.
                        KirtiServices.parentUnlocked = false
                        app.activeChildId = child.id
                        // Deliver the pending share after unlock; else an unlock that answers a
                        // pending reminder routes to C29, not the surface home.
                        val dest = when {
                            app.pendingShare != null -> "C34"
                            c.flow.reminderPending -> "C29"
                            else -> c.childHome()
                        }
                        digits = emptyList(); error = null
                        c.reset(c.childHome())  // root = the surface home; the destination sits above it
                        // Only push the destination when it differs from home, so home never sits
                        // on the stack twice.
                        if (dest != c.childHome()) c.go(dest)
                    } else {
                        digits = emptyList()
                        error = "Not quite. Try again, or ask a grown-up."
                    }
                } } } },
        onReset = { c.gate("reset-pin") },
        onBack = { c.back() },
    )
}

private fun upNext(c: RouteCtx): String {
    val child = c.child ?: return "a little practice"
    val today = LocalDate.now().toString()
    // LocalDate.toString gives ISO yyyy-MM-dd, so entry dates must be stored in that form to match
    // today.
    return c.family.myDay.firstOrNull { it.childId == child.id && it.date == today && !it.done }
        ?.title?.removePrefix("Homework: ")
        // Fall back to the newest unfinished homework so the screen shows real work,
        // not a generic "a little practice".
        ?: c.family.homework.lastOrNull { it.childId == child.id && it.status != "done" }?.title
        ?: "a little practice"
}

/** Kirti homework summaries for [childId]; empty when none are available. */
@Composable
private fun kirtiList(ctx: RouteCtx, childId: String): List<KHomeworkSummary> =
    rememberKirtiLists(listOf(childId), ctx.family.familyId)[childId].orEmpty()

/** Open the Kirti capture screen for [childId], popping [replace] (inclusive) from the back
 *  stack when given. */
private fun openKirtiCapture(c: RouteCtx, childId: String, replace: String? = null) {
    c.nav.navigate(KirtiRules.R.capture(childId)) {
        // Inclusive removes the replaced route itself, so back from capture skips it; single-top
        // stops a second capture copy stacking.
        if (replace != null) popUpTo(replace) { inclusive = true }
        launchSingleTop = true
    }
}

/** "Talk to Buddy": open the session for the talk target, or free chat when there is none. */
private fun talk(c: RouteCtx, list: List<KHomeworkSummary>) {
    val target = WireRules.talkTarget(list)
    CrashLog.crumb(
        "kirti",
        "tap Talk to Buddy -> ${target?.let { "session ${it.id}" } ?: "free chat C11"} (${list.size} homework)"
    )
    // A null target means no homework qualified, so Buddy opens free chat.
    c.go(if (target != null) KirtiRules.R.session(target.id) else "C11")
}
