package com.ralmeza.studybuddy.kirti.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import com.ralmeza.studybuddy.kirti.FakeKirtiApi
import com.ralmeza.studybuddy.kirti.Job79Rules
import com.ralmeza.studybuddy.kirti.Job81Services
import com.ralmeza.studybuddy.kirti.KCoins
import com.ralmeza.studybuddy.kirti.KShopItem
import com.ralmeza.studybuddy.kirti.KShopRequest
import com.ralmeza.studybuddy.kirti.KSong
import com.ralmeza.studybuddy.kirti.KirtiServices
import com.ralmeza.studybuddy.ui.BrandTokens
import com.ralmeza.studybuddy.ui.design.Space

/**
 * Offers one song once a homework is done ([ready]). The song is picked by
 * [Job79Rules.nextSong] from the Job 81 feed, with the Kirti catalog as
 * fallback, is fetched once per homework and can be dismissed in one tap.
 *
 * A failed fetch or no next song just renders nothing.
 */
@Composable
fun SongAfterSheet(
    childId: String,
    homeworkId: String,
    ready: Boolean
) {
    val context = LocalContext.current
    val api = remember { KirtiServices.api(context) }
    var song by remember { mutableStateOf<KSong?>(null) }

    // Fetch once per homework (prefs-gated) and only when ready; the fake API
    // always fetches.
    LaunchedEffect(homeworkId, ready) {
        // Skips while not ready, and when a song is already held, so toggling ready does not
        // refetch over the card on screen.
        if (!ready || song != null) return@LaunchedEffect
        if (SongPrefs.offered(context, homeworkId) && api !is FakeKirtiApi) return@LaunchedEffect
        // A throw or null from the Job 81 feed falls back to the catalog; if both fail, nothing is
        // shown and nothing is marked.
        val feed = runCatching { Job81Services.api(context).songs(childId).songs }
            .getOrNull() ?: runCatching { api.songs().songs }.getOrNull() ?: return@LaunchedEffect
        // The child's last recorded song goes in with the feed; a null result leaves the homework
        // unmarked.
        val next = Job79Rules.nextSong(feed, SongPrefs.last(context, childId)) ?: return@LaunchedEffect
        // Marked before showing, so the check above stops a re-offer for this homework even after
        // the card is closed.
        SongPrefs.mark(context, childId, homeworkId, next.videoId)
        song = next
    }

    song?.let { track ->
        SongCard(
            song = track,
            childId = childId,
            still = !SongPreview.still,
            onClose = { song = null }
        )
    }
}

/** Pill-shaped button that opens the rewards; [large] switches to the tighter
 *  padding and the title text style. */
@Composable
fun RewardsButton(
    modifier: Modifier = Modifier,
    large: Boolean = false,
    onClick: () -> Unit
) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(Color(0xFFFFC83D))
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = "Rewards: coins, awards and the shop" }
            .padding(
                horizontal = if (large) Space.M else Space.L,
                vertical = if (large) Space.XS else Space.M
            )
            .testTag("kirti-rewards-open"),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "🏆 Rewards",
            color = BrandTokens.Ink,
            fontWeight = FontWeight.ExtraBold,
            style = if (large) MaterialTheme.typography.titleMedium
                else MaterialTheme.typography.headlineSmall
        )
    }
}

/**
 * Any status other than "approved" or "declined", unknown ones included, reads as still waiting.
 */
fun requestStatus(r: KShopRequest): String = when (r.status) {
    "approved" -> "Yes! Enjoy it 🎉"
    "declined" -> "Not this time - your coins came back"
    else -> "Waiting for a grown-up"
}

/**
 * Any metal other than "silver" is labelled gold, e.g. price(5, "bronze") gives "5 gold".
 */
fun price(p: Int, metal: String) = "$p ${if (metal == "silver") "silver" else "gold"}"
/**
 * Subtracts the balance in the item's own metal, non-silver counting as gold; goes negative when
 * already affordable, e.g. price 10 silver with 12 silver gives -2.
 */
fun stillNeeded(item: KShopItem, c: KCoins) =
    item.price - if (item.metal == "silver") c.silver else c.gold
