package com.ralmeza.studybuddy.kirti.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.navigation.NavHostController
import com.ralmeza.studybuddy.kirti.KAward
import com.ralmeza.studybuddy.kirti.KChildShop
import com.ralmeza.studybuddy.kirti.KCoins
import com.ralmeza.studybuddy.kirti.KirtiApiException
import com.ralmeza.studybuddy.kirti.KirtiRules
import com.ralmeza.studybuddy.kirti.KirtiServices
import com.ralmeza.studybuddy.kirti.RewardsStore
import com.ralmeza.studybuddy.ui.BrandTokens
import com.ralmeza.studybuddy.ui.design.Heading
import com.ralmeza.studybuddy.ui.design.Pastel
import com.ralmeza.studybuddy.ui.design.ScreenFrame
import com.ralmeza.studybuddy.ui.design.SecondaryButton

@Composable fun KirtiChildRewardsScreen(childId: String, nav: NavHostController) {
    val ctx = LocalContext.current
    val api = remember { KirtiServices.api(ctx) }
    val scope = rememberCoroutineScope()
    val rewards by RewardsStore.all.collectAsState()
    var shop by remember { mutableStateOf<KChildShop?>(null) }
    var shopErr by remember { mutableStateOf<String?>(null) }
    var awards by remember { mutableStateOf<List<KAward>?>(null) }
    var note by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf<String?>(null) }
    var reload by remember { mutableIntStateOf(0) }
    val vm = rememberAppViewModel()

    // Keyed on childId only, so a retry does not refetch rewards or awards. Auth runs first
    // because both calls below depend on it. Failures are swallowed: the store keeps its cached
    // value and awards stays null.
    LaunchedEffect(childId) {
        KirtiServices.ensureAuth(vm?.state?.value?.familyId)
        runCatching { api.rewards(childId) }.getOrNull()?.let { RewardsStore.put(childId, it) }
        awards = runCatching { api.awards(childId) }.getOrNull()
    }
    // Re-runs whenever the retry counter is bumped.
    LaunchedEffect(childId, reload) {
        try {
            val loaded = api.childShop(childId)
            shop = loaded
            // Copies the shop's coin count into the shared store so the cached balance matches
            // what the shop reports.
            RewardsStore.applyCoins(childId, loaded.coins)
            shopErr = null
        } catch (e: KirtiApiException) {
            // A 404 means the shop is not available for this child yet, so it gets a friendly
            // message instead of an error. A previously loaded shop stays on screen.
            shopErr = if (e.code == 404) "The rewards shop is coming soon!" else e.friendly
        }
    }

    // Fresh shop coins win, then the cached store value, then an empty KCoins, so the badge can
    // show something before the shop loads.
    val coins = shop?.coins ?: rewards[childId]?.rewards?.coins ?: KCoins()
    ScreenFrame {
        TopRow("My rewards", { nav.popBackStack() })
        Pastel(Color.White, Modifier.testTag("kirti-rewards-coins")) { coinsBadge(coins) }
        Heading("Rewards shop", "Save your coins and ask a grown-up for a treat")
        note?.let { Text(it, color = BrandTokens.ink, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium, modifier = Modifier.testTag("kirti-shop-note")) }
        shopErr?.let { ErrorCard(it, { reload++ }) }
        // The spinner shows only on first load. After a failed load the error card stays up until
        // a retry succeeds.
        if (shop == null && shopErr == null) Busy("Opening the shop…")
        shop?.let { s ->
            if (s.items.isEmpty()) Text("No treats in the shop yet. A grown-up can add some.", color = BrandTokens.inkSoft, style = MaterialTheme.typography.bodyLarge)
            for (item in s.items) {
                val needs = stillNeeded(item, coins)
                Pastel(BrandTokens.lilac, Modifier.testTag("kirti-shop-item")) {
                    // Passing reload++ lets an item action refetch the shop, including the coin
                    // balance.
                    shopItemContent(item, needs, scope, api, childId, { busy = it }, { note = it }, { reload++ })
                }
            }
            if (s.requests.isNotEmpty()) {
                Heading("My requests")
                for (r in s.requests) {
                    Pastel(if (r.status == "approved") BrandTokens.mint else Color.White, Modifier.testTag("kirti-shop-request")) {
                        requestContent(r)
                    }
                }
            }
        }
        // A null awards list, whether from a failed fetch or one still loading, falls back to a
        // button for the awards screen.
        awards?.let { AwardsWall(it) } ?: SecondaryButton("🏆 My awards", Modifier.testTag("kirti-awards-open")) { nav.navigate(KirtiRules.R.awards(childId)) }
    }
}
