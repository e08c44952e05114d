package com.ralmeza.studybuddy.ui.usage

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.ralmeza.studybuddy.ui.BrandTokens
import com.ralmeza.studybuddy.ui.design.CountFit
import com.ralmeza.studybuddy.ui.design.LineIcon
import com.ralmeza.studybuddy.ui.design.Pastel
import com.ralmeza.studybuddy.ui.design.PrimaryButton
import com.ralmeza.studybuddy.ui.design.ProgressLine
import com.ralmeza.studybuddy.ui.design.SbIcon
import com.ralmeza.studybuddy.ui.design.Space
import com.ralmeza.studybuddy.ui.design.StatusLine

import kotlinx.coroutines.launch

/** Subtle note at warn/info levels when no one is locked out.
 *  Same shell for kid and adult. */
@Composable
fun UsageBanner(
    usage: KUsage?,
    modifier: Modifier = Modifier,
    forChild: Boolean = false,
) {
    val level = UsageRules.level(usage)
    // The banner also stays hidden at NONE and BLOCKED, so it never shows next to the recharge
    // card.
    if (usage == null || (level != UsageLevel.WARN && level != UsageLevel.INFO)) return
    val tint = if (level == UsageLevel.INFO) BrandTokens.mint else BrandTokens.butter
    // The polite live region lets screen readers announce level changes without interrupting.
    Pastel(tint, modifier.semantics { liveRegion = LiveRegionMode.Polite }) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(Space.M),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            LineIcon(SbIcon.CLOCK, null, 22.dp, BrandTokens.ink)
            // Keeps numbers together with their units when the text wraps.
            Text(
                CountFit.keepNumbersWithUnits(UsageRules.bannerText(usage, forChild)),
                style = MaterialTheme.typography.titleSmall,
                color = BrandTokens.ink,
                fontWeight = FontWeight.Bold,
            )
        }
        // Parent-only detail line.
        if (!forChild) usage.banner?.detail?.takeIf { it.isNotBlank() }?.let {
            Text(it, style = MaterialTheme.typography.bodySmall, color = BrandTokens.inkSoft)
        }
        // Optional progress line.
        UsageRules.barFraction(usage)?.let { ProgressLine(it) }
    }
}

/** The block screen's recharge card. The kid sees a blocked message; the
 *  parent sees the detail and the recharge action. */
@Composable
fun RechargeCard(
    onRecharge: () -> Unit,
    forChild: Boolean = false,
    modifier: Modifier = Modifier,
    usage: KUsage? = null,
    /** Request outcome from the repository. Null = use the local state. */
    sent: Boolean? = null,
) {
    // The local flag lives only while the card stays in composition, so it starts false again when
    // the card is shown anew.
    var sentLocal by remember { mutableStateOf(false) }
    // A non-null sent from the repository wins over the local flag; only null falls back to it.
    val requestedSent = sent ?: sentLocal
    val tint = if (forChild) BrandTokens.lilac else BrandTokens.peach
    Pastel(tint, modifier.semantics { liveRegion = LiveRegionMode.Polite }) {
        if (forChild) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(Space.M),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                LineIcon(SbIcon.MOON, null, 28.dp, BrandTokens.action)
                Text(UsageRules.childBlocked(usage),
                    style = MaterialTheme.typography.titleMedium,
                    color = BrandTokens.ink,
                    fontWeight = FontWeight.Bold)
            }
        } else {
            Text(UsageRules.parentBlocked(usage),
                style = MaterialTheme.typography.titleMedium,
                color = BrandTokens.ink,
                fontWeight = FontWeight.ExtraBold)
            // Banner detail, or the reset text when there is none.
            usage?.let {
                // The blank check makes an empty detail fall back to the reset text.
                val detail = usage.banner?.detail?.takeIf { d -> d.isNotBlank() }
                    ?: UsageRules.resetLong(it)
                Text(detail, style = MaterialTheme.typography.bodySmall,
                    color = BrandTokens.inkSoft)
            }
            Column(
                modifier = Modifier.fillMaxWidth().semantics {},
                verticalArrangement = Arrangement.spacedBy(Space.S),
                horizontalAlignment = Alignment.Start,
            ) {
                if (requestedSent) {
                    StatusLine(
                        "\u2713",
                        "Request sent",
                    )
                } else {
                    // The local flag is set before the callback, so the button is replaced by the
                    // status line on the next recomposition and cannot be tapped twice.
                    PrimaryButton(UsageRules.rechargeLabel(usage), onClick = {
                        sentLocal = true
                        onRecharge()
                    }, icon = SbIcon.PLUS)
                }
            }
        }
    }
}

/** Usage surface for a kid card: nothing at the NONE level, a subtle note at
 *  warn/info, and the recharge card once blocked. */
@Composable
fun UsageTop(childId: String?, forChild: Boolean, modifier: Modifier = Modifier,
             key: Any? = null) {
    val repo = UsageRepository.get(LocalContext.current)
    val usageMap by repo.usage.collectAsState()
    val requested by repo.requested.collectAsState()
    val scope = rememberCoroutineScope()
    var failed by remember(childId) { mutableStateOf(false) }
    // Refresh usage whenever the child or the key changes.
    LaunchedEffect(childId, key) {
        // This runs on first composition and again when either key changes; a refresh still
        // running is cancelled first.
        repo.refresh(childId)
    }
    // A null child is looked up under the same fallback key as the requested check below, so the
    // level and the sent state always refer to one entry.
    val current = usageMap[childId ?: ""]
    when (UsageRules.level(current)) {
        UsageLevel.NONE -> Unit
        UsageLevel.INFO, UsageLevel.WARN -> UsageBanner(current, modifier, forChild)
        // Sent is null while a request is on its way, so a tap shows "Request sent" from local
        // state until the repository lists the child as requested; a failed request passes false,
        // which brings the button back. The recharge call runs in the composition's scope and is
        // cancelled if this card leaves composition.
        UsageLevel.BLOCKED -> RechargeCard(
            onRecharge = { failed = false; scope.launch { failed = !repo.requestRecharge(childId) } },
            forChild = forChild,
            modifier = modifier,
            usage = current,
            sent = if ((childId ?: "") in requested) true else if (failed) false else null,
        )
    }
}
