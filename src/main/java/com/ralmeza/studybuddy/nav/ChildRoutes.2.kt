package com.ralmeza.studybuddy.nav

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import com.ralmeza.studybuddy.data.Homework
import com.ralmeza.studybuddy.history.HistoryRoutes
import com.ralmeza.studybuddy.kirti.KirtiRules
import com.ralmeza.studybuddy.kirti.ui.ActivityRoutes
import com.ralmeza.studybuddy.kirti.ui.ChildRewardsPanel
import com.ralmeza.studybuddy.ui.design.C03BuddyHome
import com.ralmeza.studybuddy.ui.design.C36YoungerHome
import com.ralmeza.studybuddy.ui.design.buddyStatusText
import com.ralmeza.studybuddy.ui.usage.UsageTop
import com.ralmeza.studybuddy.wire.WireRules

// Child home routes for the older and younger layouts, the rewards panel and a homework lookup.
@Composable fun C03Route(c: RouteCtx) {
    // Without a selected child, only NoChild is shown and composition stops here, so nothing below
    // ever sees a null child.
    val child = c.child ?: run { NoChild(c); return }
    // The same list feeds the homework card and the talk action, so both refer to the same task.
    val kirtiList = kirtiList(c, child.id)
    // System back is routed through the P11 gate instead of popping this screen.
    BackHandler { c.gate("P11") }
    C03BuddyHome(
        name = child.name,
        mascot = child.mascot,
        // The homework card shows the task to talk about, falling back to what's up next;
        // the connection label is only shown while the buddy isn't connected.
        pendingTask = WireRules.talkTarget(kirtiList)?.title?.takeIf { it.isNotBlank() } ?: upNext(c),
        connectionLabel = buddyStatusText(child.buddyStatus)
            .takeIf { child.buddyStatus != "connected" },
        onTalk = { talk(c, kirtiList) },
        onAsk = { openKirtiCapture(c, child.id) },
        onVoice = { c.tab("C04") },
        onTasks = { c.gate("P11") },
        onHistory = { c.go(HistoryRoutes.list(child.id, false)) },
        // Usage summary for this child, followed by the rewards panel.
        usageTop = {
            UsageTop(child.id, done = true)
            // Kirti rewards: awards earned, draw, reward choices and activity.
            RewardsTop(c, child.id)
        },
        onAccountSettings = { c.childNav("C03") },
    )
}

/**
 * Both home layouts share this panel, so its destinations stay the same for older and younger
 * children.
 */
@Composable private fun RewardsTop(c: RouteCtx, id: String) {
    ChildRewardsPanel(
        id,
        onEarned = { c.go(KirtiRules.R.awards(id)) },
        onPlay = { c.go(KirtiRules.R.draw(id)) },
        onReward = { c.go(KirtiRules.R.rewards(id)) },
        onActivity = { c.go(ActivityRoutes.list(id)) },
    )
}

@Composable fun C36Route(c: RouteCtx) {
    val child = c.child ?: run { NoChild(c); return }
    val kirtiList = kirtiList(c, child.id)
    // Back goes through the same P11 gate as the older layout.
    BackHandler { c.gate("P11") }
    C36YoungerHome(
        name = child.name,
        mascot = child.mascot,
        onTalk = { talk(c, kirtiList) },
        onAsk = { openKirtiCapture(c, child.id) },
        onVoice = { c.tab("C04") },
        onBigButton = { c.tab("C22") },
        onTasks = { c.gate("P11") },
        onHistory = { c.go(HistoryRoutes.list(child.id, false)) },
        usageTop = {
            UsageTop(child.id, done = true)
            RewardsTop(c, child.id)
        },
    )
}

// The most recent homework of the current child whose "Homework: <title>" task matches the given title.
private fun homeworkForTask(c: RouteCtx, title: String): Homework? {
    val child = c.child ?: return null
    // lastOrNull takes the last match in list order, so when several entries share a child and
    // title, the latest one added wins. The match is exact and case-sensitive, and a task without
    // the "Homework: " prefix never matches.
    return c.family.homework.lastOrNull {
        it.childId == child.id && "Homework: ${it.title}" == title
    }
}
