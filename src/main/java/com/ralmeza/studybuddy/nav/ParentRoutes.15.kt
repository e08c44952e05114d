package com.ralmeza.studybuddy.nav

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ralmeza.studybuddy.account.ChildDeletionViewModel
import com.ralmeza.studybuddy.billing.PlanStatus
import com.ralmeza.studybuddy.billing.Plans
import com.ralmeza.studybuddy.ui.design.P19Plan

/** [P19] Plan screen: shows the current plan and lets the parent choose another tier. */
@Composable
fun P19Route(c: RouteCtx) {
    val status = Plans.currentStatus()
    // Kept as a MutableState object rather than a delegate so selectTier can close the picker from
    // outside this composable.
    val tierPickerOpen = remember { mutableStateOf(false) }
    var compareOpen by remember { mutableStateOf(false) }
    var termsOpen by remember { mutableStateOf(false) }

    // The tier matching the current plan, if the plan is one of the known tiers.
    val tier = Plans.TIERS.firstOrNull { it.name == status.plan }

    P19Plan(
        "${status.plan} plan",
        tier?.features?.joinToString(" · ") ?: "Included learning",
        tier?.price ?: "Shown when plans are available",
        Plans.TIERS.map { Triple(it.name, it.price, it.features) },
        tierPickerOpen.value,
        compareOpen,
        (if (status.active) "Active. " else "Inactive. ") + status.note +
            (c.family.chosenPlan?.let { "\nChosen: $it (payment not confirmed)." } ?: ""),
        termsOpen,
        Plans.termsWithLicences(LocalContext.current),
        { tierPickerOpen.value = !tierPickerOpen.value },
        { name -> selectTier(status, c, tierPickerOpen, name) },
        { compareOpen = !compareOpen },
        { termsOpen = !termsOpen },
        { c.back() },
    )
}

/** Handles a tier tap on [P19Route]; throws if [name] is not a known tier. */
private fun selectTier(
    status: PlanStatus,
    ctx: RouteCtx,
    tierPickerOpen: MutableState<Boolean>,
    name: String,
) {
    // first() throws NoSuchElementException on an unknown name; names offered by the picker come
    // from the same TIERS list.
    val tier = Plans.TIERS.first { it.name == name }
    if (tier.name == status.plan) {
        // Re-selecting the current tier just closes the picker.
        tierPickerOpen.value = false
        return
    }
    // Persist the chosen plan, then go on to P26.
    ctx.app.updateFamily { it.copy(chosenPlan = tier.name) }
    // Runs only after the chosen plan has been written to the family.
    ctx.go("P26")
}

/** Scopes the deletion view model to the activity when there is one, else to the current owner. */
@Composable
private fun deletionVm(ctx: RouteCtx): ChildDeletionViewModel {
    // With an activity owner, every route in that activity gets the same instance; otherwise the
    // nearest ViewModelStoreOwner in composition scopes it.
    return (ctx.context as? ComponentActivity)?.let { viewModel<ChildDeletionViewModel>(it) }
        ?: viewModel()
}
