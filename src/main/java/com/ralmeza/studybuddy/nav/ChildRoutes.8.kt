package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.ralmeza.studybuddy.ui.BrandTokens
import com.ralmeza.studybuddy.ui.design.C25Wardrobe
import com.ralmeza.studybuddy.ui.design.C26MyRewards
import com.ralmeza.studybuddy.ui.design.ChildRewardRow
import com.ralmeza.studybuddy.ui.design.EARNED_THROUGH
import com.ralmeza.studybuddy.ui.design.WardrobeItem

// This part of the child route functions covers the wardrobe and rewards routes.

@Composable fun C25Route(ctx: RouteCtx) {
    val child = ctx.child ?: run { NoChild(ctx); return }

    val f = ctx.family
    val stickers = f.sessions.count { it.childId == child.id }
    val trophies = f.achievements.filter { it.childId == child.id }
    // For example, 3 sessions, or any achievement, unlock the star badge.
    val sampleItems = listOf(
        WardrobeItem("flower_hat", "Flower hat", stickers >= 1, BrandTokens.mint),
        WardrobeItem("star_badge", "Star badge", stickers >= 3 || trophies.isNotEmpty(), BrandTokens.butter),
        WardrobeItem("glasses", "Glasses", trophies.any { it.tier >= 2 } || stickers >= 10, BrandTokens.lilac),
    )
    // Remembered without a key, so the initial pick is made once per composition. It is the saved
    // accessory, else the first earned item, else null, in which case onSave writes nothing.
    var accessory by remember {
        mutableStateOf(child.accessory ?: sampleItems.firstOrNull { it.earned }?.id)
    }
    C25Wardrobe(
        mascot = child.mascot,
        items = sampleItems,
        selectedId = accessory,
        currentAccessory = child.accessory,
        onSelect = { accessory = it },
        onSave = {
            accessory?.let { id -> ctx.app.updateChild(child.id) { it.copy(accessory = id) } }
        },
        onBack = { ctx.back() },
    ) { ctx.childNav("C22") }
}

@Composable fun C26Route(ctx: RouteCtx) {
    val child = ctx.child ?: run { NoChild(ctx); return }

    val rewards = ctx.family.rewards.filter { it.childId == child.id }
    val rows = rewards.map { r ->
        // Display state: fulfilled, then requested, then earned, otherwise still working on it
        val state = when {
            r.fulfilled -> "keep"
            r.requestedAt != null -> "pending"
            r.earned -> "ready"
            else -> "working"
        }
        ChildRewardRow(
            id = r.id,
            name = "${r.symbolEmoji ?: "🎁"} ${r.title}",
            detail = when (state) {
                "ready" -> "Ready to ask your grown-up"
                "pending" -> "Waiting for your grown-up"
                "keep" -> "Yours to keep"
                else -> "Keep practising: ${(EARNED_THROUGH.firstOrNull { it.first == r.forWhat }?.second ?: "any effort").lowercase()}"
            },
            state = state,
        )
    }
    // Defaults to the first "ready" row, or null if none is ready.
    var selected by remember { mutableStateOf(rows.firstOrNull { it.state == "ready" }?.id) }
    C26MyRewards(
        rewards = rows,
        selectedId = selected,
        onSelect = { selected = it },
        onAsk = {
            val reward = rewards.firstOrNull { it.id == selected && it.earned && !it.fulfilled && it.requestedAt == null }
                ?: rewards.firstOrNull { it.earned && !it.fulfilled && it.requestedAt == null }
            if (reward != null) {
                // Falls back to the first askable reward when the selection is not askable.
                // Askable means earned, not fulfilled and not yet requested. Nothing happens if
                // none qualifies.
                ctx.app.requestReward(reward.id)
                // Set before navigating so the flow already holds the title when C33 is opened.
                ctx.flow.requestedReward = reward.title
                ctx.go("C33")
            }
        },
        onBack = { ctx.back() },
    ) { ctx.childNav("C22") }
}
