package com.ralmeza.studybuddy.kirti.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.navigation.NavHostController
import com.ralmeza.studybuddy.kirti.KShopItem
import com.ralmeza.studybuddy.kirti.KShopItemCreate
import com.ralmeza.studybuddy.kirti.KShopRequest
import com.ralmeza.studybuddy.kirti.KirtiApiException
import com.ralmeza.studybuddy.kirti.KirtiServices
import com.ralmeza.studybuddy.ui.BrandTokens
import com.ralmeza.studybuddy.ui.design.Eyebrow
import com.ralmeza.studybuddy.ui.design.Field
import com.ralmeza.studybuddy.ui.design.Heading
import com.ralmeza.studybuddy.ui.design.Pastel
import com.ralmeza.studybuddy.ui.design.Pill
import com.ralmeza.studybuddy.ui.design.PkKind
import com.ralmeza.studybuddy.ui.design.PrimaryButton
import com.ralmeza.studybuddy.ui.design.ScreenFrame
import com.ralmeza.studybuddy.ui.design.Space
import kotlinx.coroutines.launch

@Composable
fun KirtiShopAdminScreen(nav: NavHostController) {
    val ctx = LocalContext.current
    val api = remember { KirtiServices.api(ctx) }
    val scope = rememberCoroutineScope()
    val viewModel = rememberAppViewModel()
    // The view model may be null. Then no names are known and every request falls back to "Your
    // child".
    val children = viewModel?.state?.collectAsState()?.value?.children
    val nameById = children?.associate { it.id to it.name } ?: emptyMap()

    var items by remember { mutableStateOf<List<KShopItem>?>(null) }
    var pending by remember { mutableStateOf<List<KShopRequest>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    var reload by remember { mutableIntStateOf(0) }
    var title by remember { mutableStateOf("") }
    var emoji by remember { mutableStateOf("🍦") }
    var price by remember { mutableStateOf("20") }
    var metal by remember { mutableStateOf("gold") }
    var busy by remember { mutableStateOf(false) }

    // Runs a shop change while busy is set, then reloads the lists; failures show in the error card.
    fun act(block: suspend () -> Unit) {
        // Busy disables every button on the screen, so only one shop change runs at a time. The
        // error is cleared and the lists reloaded only when the block finishes without a
        // KirtiApiException.
        scope.launch {
            busy = true
            try {
                block()
                error = null
                reload += 1
            } catch (e: KirtiApiException) {
                error = e.friendly
            } finally {
                busy = false
            }
        }
    }

    // Keyed on reload, so every bump from act or the retry card fetches both lists again. A 404
    // gets its own message; other failures show the server's friendly text.
    LaunchedEffect(reload) {
        KirtiServices.ensureAuth(viewModel?.state?.value?.familyId)
        try {
            items = api.shopItems()
            pending = api.shopRequests("pending")
            error = null
        } catch (t: KirtiApiException) {
            error = if (t.code == 404) "The rewards shop needs the newest server. Please try again later." else t.friendly
        }
    }

    ScreenFrame {
        TopRow("Rewards shop") { nav.popBackStack() }
        Heading(
            "Rewards shop",
            "Treats your child can ask for with the coins they earn. Coins are taken when they ask and given back if you decline.",
        )
        error?.let { msg -> ErrorCard(msg) { reload += 1 } }

        // ── Requests waiting for approval ──
        Eyebrow("Waiting for you")
        // Pending starts empty, so this text also shows before the first load finishes.
        if (pending.isEmpty()) {
            Text("No requests right now.", style = MaterialTheme.typography.bodyLarge, color = BrandTokens.inkSoft)
        }
        pending.forEach { req ->
            Pastel(BrandTokens.butter, modifier = Modifier.testTag("kirti-admin-request")) {
                Text(
                    "${nameById[req.childId] ?: "Your child"} wants:",
                    style = MaterialTheme.typography.labelLarge, color = BrandTokens.inkSoft,
                )
                Text(
                    "${req.itemEmoji}  ${req.itemTitle}",
                    style = MaterialTheme.typography.titleLarge, color = BrandTokens.ink,
                )
                // The child's message is shown only when it has non-blank text.
                req.message?.takeIf { it.isNotBlank() }?.let {
                    Text("“$it”", style = MaterialTheme.typography.bodyLarge, color = BrandTokens.inkSoft)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(Space.s), verticalAlignment = Alignment.CenterVertically) {
                    CoinBadge(req.price)
                    Spacer(Modifier.weight(1f))
                    PrimaryButton(
                        "Decline",
                        modifier = Modifier.testTag("kirti-admin-request-decline"),
                        fullWidth = false, kind = PkKind.Secondary, enabled = !busy,
                        onClick = { act { api.shopDecline(req.id) } },
                    )
                    PrimaryButton(
                        "Approve",
                        modifier = Modifier.testTag("kirti-admin-request-approve"),
                        fullWidth = false, enabled = !busy,
                        onClick = { act { api.shopApprove(req.id) } },
                    )
                }
            }
        }

        // ── The shop list ──
        Eyebrow("In the shop")
        // Items stays null until the first load succeeds. An error hides the spinner, so the error
        // card is shown instead.
        if (items == null && error == null) Busy("Loading the shop…")
        // Null means not loaded yet, while an empty list means the shop really has nothing. Only
        // the empty list shows this hint.
        if (items?.isEmpty() == true) {
            Text("Nothing in the shop yet. Add the first treat below.", style = MaterialTheme.typography.bodyLarge, color = BrandTokens.inkSoft)
        }
        items?.forEach { item ->
            Pastel(Color.White, modifier = Modifier.testTag("kirti-admin-item")) {
                Text("${item.emoji}  ${item.title}", style = MaterialTheme.typography.titleLarge, color = BrandTokens.ink)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.s)) {
                    CoinBadge(item.price)
                    Spacer(Modifier.weight(1f))
                    PrimaryButton(
                        "Sold out",
                        modifier = Modifier.testTag("kirti-admin-item-delete"),
                        fullWidth = false, kind = PkKind.Ghost, enabled = !busy,
                        onClick = { act { api.shopDeleteItem(item.id) } },
                    )
                }
            }
        }

        // ── Add an item ──
        Eyebrow("New treat")
        Field("Title", title, { title = it.take(60) }, placeholder = "Ice-cream", modifier = Modifier.testTag("kirti-admin-title"))
        // take counts UTF-16 units, not visible symbols. A single 🍦 already uses two of the four.
        Field("Emoji", emoji, { emoji = it.take(4) }, placeholder = "🍦", modifier = Modifier.testTag("kirti-admin-emoji"))
        Field(
            "Price", price, { price = it.filter(Char::isDigit).take(4) },
            placeholder = "20", keyboard = KeyboardType.Number, modifier = Modifier.testTag("kirti-admin-price"),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(Space.s)) {
            Pill("Gold coins", selected = metal == "gold") { metal = "gold" }
            Pill("Silver coins", selected = metal == "silver") { metal = "silver" }
        }
        // Price holds at most four digits, so this is at most 9999 and cannot overflow. Empty text
        // gives 0, which keeps the add button disabled. For example, "0020" gives 20.
        val priceInt = price.toIntOrNull() ?: 0
        PrimaryButton(
            "Add to the shop",
            modifier = Modifier.testTag("kirti-admin-add"),
            enabled = title.isNotBlank() && priceInt > 0 && !busy,
            fullWidth = false,
            onClick = {
                val t = title.trim()
                act {
                    // A blank emoji is sent as 🎁. Title and price are read when the button is
                    // tapped, not when the request runs.
                    api.shopCreateItem(KShopItemCreate(title = t, emoji = emoji.ifBlank { "🎁" }, price = priceInt, metal = metal))
                    // Runs only after the create call succeeds. If it fails, the typed title stays
                    // for another try.
                    title = ""
                }
            },
        )
    }
}
