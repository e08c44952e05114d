package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

import com.ralmeza.studybuddy.ui.design.ChildDeviceFeature
import com.ralmeza.studybuddy.ui.design.ClassroomFeature
import com.ralmeza.studybuddy.ui.design.ConversationsFeature
import com.ralmeza.studybuddy.ui.design.FamilyAccountFeature
import com.ralmeza.studybuddy.ui.design.P26PaymentPending
import com.ralmeza.studybuddy.ui.design.P27ExportReady
import com.ralmeza.studybuddy.ui.design.openUrl
import com.ralmeza.studybuddy.ui.design.shareText

/**
 * returning is set before navigating, so P02 already sees it when it opens.
 */
@Composable fun FamilyRoute(c: RouteCtx) { FamilyAccountFeature(c.app, { r -> c.go(r) }, { c.back() }, onDeleteAccount = { c.reset("C01") }, onChangePlan = { c.flow.returning = true; c.go("P02") }) }

@Composable fun P26Route(c: RouteCtx) {
    val message = remember { mutableStateOf<String?>(null) }
    P26PaymentPending(
        chosenPlan = c.family.chosenPlan ?: "your plan",
        statusHint = message.value,
        onCheckStatus = { message.value = "No payment was found for this plan. Nothing has been charged." },
        onReturnPending = { if (!c.nav.popBackStack("P19", false)) c.go("P19") },
        onReadTerms = { c.context.openUrl("https://app.example/terms") },
        onBack = { c.back() }
    )
}

@Composable fun P27Route(c: RouteCtx) {
    val verify = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    P27ExportReady(
        statusHint = "The export is created on this phone and is only shared where you choose.",
        notice = message.value,
        onExport = { verify.value = true },
        onBack = { c.back() }
    )
    // The backup is exported and shared only after the parent PIN passes. The dialog flag is
    // cleared first so the dialog does not show again over the share sheet.
    if (verify.value) PinConfirmDialog("Verify it's you", pinCheck = { pin -> c.app.verifyParentPin(pin) }, onDismiss = { verify.value = false }, onConfirmed = {
        verify.value = false
        c.context.shareText(c.app.exportBackup())
        message.value = "Export ready to save. Choose a folder or app you control."
    })
}

@Composable fun ClassroomRoute(c: RouteCtx) = ClassroomFeature(c.app, onBack = { c.back() })
@Composable fun ConversationsRoute(c: RouteCtx) = ConversationsFeature(c.app, onBack = { c.back() })

@Composable fun ChildDeviceRoute(c: RouteCtx) {
    // When there is no managed child, only MissingChild is shown and nothing below runs.
    val child = c.managed ?: return MissingChild(c)
    val deletion = deletionVm(c)
    val latest = latestKirtiReport(c, child.id)
    // parentChildId is set before any branch, so every target route sees this child.
    ChildDeviceFeature(c.app, child.id, onModule = { route ->
        c.flow.parentChildId = child.id
        when (route) {
            // Each edit route runs in EDIT setup mode
            "P05", "P06", "P07" -> { c.flow.setupMode = SetupMode.EDIT; c.go(route) }
            // P09 opens in RESET_PIN setup mode
            "P09" -> { c.flow.setupMode = SetupMode.RESET_PIN; c.go("P09") }
            "P21" -> { deletion.begin(child.id, child.name); c.go("P21") }
            "kirti-reports" -> openKirtiReports(c, child.id, latest?.first)
            else -> c.go(route)
        }
    }, onBack = { c.back() })
}
