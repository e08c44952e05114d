/*
 * Shows the parent-side setup route and holds a set of small state helpers. SetupRoute reads the
 * managed child from the route context. With no child it shows the missing-child screen; otherwise
 * it passes the child's id and three navigation callbacks to the setup flow feature. Each
 * remaining private function either returns a Compose State's current value or overwrites a
 * MutableState with a new value, with no other logic.
 */
package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.ralmeza.studybuddy.account.DeleteChildUi
import com.ralmeza.studybuddy.account.EmailSignInUi
import com.ralmeza.studybuddy.account.PasswordAuthUi
import com.ralmeza.studybuddy.account.PendingDeletion
import com.ralmeza.studybuddy.config.ServiceConfig
import com.ralmeza.studybuddy.data.AccessibilityPrefs
import com.ralmeza.studybuddy.data.Mascot
import com.ralmeza.studybuddy.data.ReminderPrefs
import com.ralmeza.studybuddy.kirti.InsightsRules
import com.ralmeza.studybuddy.kirti.KInsights
import com.ralmeza.studybuddy.kirti.KirtiRules
import com.ralmeza.studybuddy.reminders.NotificationSlot
import com.ralmeza.studybuddy.ui.design.SetupFlowFeature
import com.ralmeza.studybuddy.ui.usage.KUsage
import kotlin.Pair

/**
 * Setup flow for the managed child. Falls back to [MissingChild] when no child is selected.
 */
@Composable
fun SetupRoute(c: RouteCtx) {
    // Reading c.managed once into a local means the null check and every later use of managed.id
    // refer to the same value.
    val managed = c.managed
    if (managed == null) {
        MissingChild(c)
        // Returning here means SetupFlowFeature never gets a null child, and nothing else is drawn
        // for this route in that case.
        return
    }
    // Arguments are positional: the app, the child id, then three callbacks. The first stores the
    // id and navigates to the child's capture route, the second navigates to "classroom", and the
    // third goes back.
    SetupFlowFeature(
        c.app,
        managed.id,
        {
            // The id is written to the shared flow state before c.go runs, so the flow already
            // holds this child when navigation to capture is requested.
            c.flow.childId = managed.id
            c.go(KirtiRules.Routes.capture(managed.id))
        },
        { c.go("classroom") },
        { c.back() },
    )
}

/**
 * Read helpers like this one return state.value. When called during composition, Compose records
 * the read, so a later change to the state recomposes the caller.
 */
private fun p02RouteEmailState(state: State<EmailSignInUi>): EmailSignInUi {
    return state.value
}

private fun p02RoutePasswordState(state: State<PasswordAuthUi>): PasswordAuthUi {
    return state.value
}

private fun p03RouteEmailState(state: State<EmailSignInUi>): EmailSignInUi {
    return state.value
}

/**
 * Setters replace the whole value, and a ChildDraft passed here is stored as given with nothing
 * merged from the old draft.
 */
private fun p05RouteSetDraft(state: MutableState<ChildDraft>, draft: ChildDraft) {
    state.value = draft
}

/**
 * Every String setter below has this same body; they differ only in which MutableState the caller
 * passes in.
 */
private fun p05RouteSetText97(state: MutableState<String>, string: String) {
    state.value = string
}

private fun p05RouteSetText100(state: MutableState<String>, string: String) {
    state.value = string
}

private fun p06RouteSetMascot(state: MutableState<Mascot>, mascot: Mascot) {
    state.value = mascot
}

/**
 * A new Set has to be assigned, because changing a mutable set's contents in place is not a write
 * to the state and readers would not be notified.
 */
private fun p07RouteSetSet(state: MutableState<Set<String>>, set: Set<String>) {
    state.value = set
}

private fun p07RouteSetText147(state: MutableState<String>, string: String) {
    state.value = string
}

private fun p07RouteSetText153(state: MutableState<String>, string: String) {
    state.value = string
}

private fun p07RouteSetText156(state: MutableState<String>, string: String) {
    state.value = string
}

private fun p08RouteSetDraft(state: MutableState<ChildDraft>, draft: ChildDraft) {
    state.value = draft
}

private fun p09RouteSetText207(state: MutableState<String>, string: String) {
    state.value = string
}

private fun p09RouteSetText210(state: MutableState<String>, string: String) {
    state.value = string
}

private fun p09RouteSetText213(state: MutableState<String>, string: String) {
    state.value = string
}

private fun p10RouteSetText225(state: MutableState<String>, string: String) {
    state.value = string
}

private fun p10RouteSetText228(state: MutableState<String>, string: String) {
    state.value = string
}

private fun p10RouteSetText231(state: MutableState<String>, string: String) {
    state.value = string
}

private fun p11RouteSetText268(state: MutableState<String>, string: String) {
    state.value = string
}

/**
 * The Range and KInsights values are stored as given, with no checks here.
 */
private fun p13RouteSetRange(state: MutableState<InsightsRules.Range>, range: InsightsRules.Range) {
    state.value = range
}

private fun p13RouteSetInsights(state: MutableState<KInsights>, kInsights: KInsights) {
    state.value = kInsights
}

private fun p13RouteSetText338(state: MutableState<String>, string: String) {
    state.value = string
}

private fun p14RouteSetText360(state: MutableState<String>, string: String) {
    state.value = string
}

/**
 * The same rule as for sets applies here: the slot list has to be replaced, not edited in place,
 * for observers to see the change.
 */
private fun p15RouteSetSlots(state: MutableState<List<NotificationSlot>>, list: List<NotificationSlot>) {
    state.value = list
}

private fun p15RouteSetSlot(state: MutableState<NotificationSlot>, notificationSlot: NotificationSlot) {
    state.value = notificationSlot
}

private fun p15RouteSetPair(state: MutableState<Pair<Int, Int>>, pair: Pair<Int, Int>) {
    state.value = pair
}

private fun p15RouteSetText402(state: MutableState<String>, string: String) {
    state.value = string
}

private fun p16RouteSetText448(state: MutableState<String>, string: String) {
    state.value = string
}

private fun p16RouteSetText451(state: MutableState<String>, string: String) {
    state.value = string
}

/**
 * Returns the config current at the call; later config changes are seen only by reading the state
 * again.
 */
private fun p17RouteConfigState(state: State<ServiceConfig>): ServiceConfig {
    return state.value
}

private fun p17RouteSetText475(state: MutableState<String>, string: String) {
    state.value = string
}

private fun p17RouteSetText478(state: MutableState<String>, string: String) {
    state.value = string
}

private fun p17RouteSetText481(state: MutableState<String>, string: String) {
    state.value = string
}

private fun p18RouteUsageState(state: State<Map<String, KUsage>>): Map<String, KUsage> {
    return state.value
}

/**
 * Returns the list held by the state at call time, as the same reference.
 */
private fun p20RoutePendingState(state: State<List<PendingDeletion>>): List<PendingDeletion> {
    return state.value
}

private fun p20RouteTextState(state: State<String>): String {
    return state.value
}

private fun p21RouteDeleteState(state: State<DeleteChildUi>): DeleteChildUi {
    return state.value
}

/**
 * The accessibility and reminder preference setters overwrite the whole preference object at once.
 */
private fun p22RouteSetPrefs(state: MutableState<AccessibilityPrefs>, accessibilityPrefs: AccessibilityPrefs) {
    state.value = accessibilityPrefs
}

private fun p23RouteEmailState(state: State<EmailSignInUi>): EmailSignInUi {
    return state.value
}

private fun p24RouteSetPrefs(state: MutableState<ReminderPrefs>, reminderPrefs: ReminderPrefs) {
    state.value = reminderPrefs
}

private fun p25RouteSetText646(state: MutableState<String>, string: String) {
    state.value = string
}

private fun p26RouteSetText658(state: MutableState<String>, string: String) {
    state.value = string
}

/**
 * Like the other text setters, this stores an empty string as is.
 */
private fun p27RouteSetText673(state: MutableState<String>, string: String) {
    state.value = string
}
