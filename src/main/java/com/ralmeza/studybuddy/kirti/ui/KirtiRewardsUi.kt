/*
 * Compose widgets for a child's rewards: coin counters, a streak card with a drawn flame and week
 * dots, a jackpot card with a live countdown, a rising gain pop, an award-unlock dialog, and a few
 * icons drawn on Canvas. ChildRewardsPanel asks the KirtiServices api for one child's rewards and
 * puts the result into RewardsStore. It and SessionRewardsRow then read RewardsStore.all as
 * Compose state and render the entry for that child id, so both redraw whenever the store changes.
 * The jackpot countdown pairs the entry's fetchedAt with a clock that liveSecondsLeft re-reads
 * each second. reducedMotion joins the in-app and system settings, and Flame, GainPop and
 * AwardUnlockDialog stop animating when it is on.
 */
package com.ralmeza.studybuddy.kirti.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.ralmeza.studybuddy.kirti.KAwardBrief
import com.ralmeza.studybuddy.kirti.KCoins
import com.ralmeza.studybuddy.kirti.KJackpot
import com.ralmeza.studybuddy.kirti.KRewardsOffer
import com.ralmeza.studybuddy.kirti.KStreak
import com.ralmeza.studybuddy.kirti.KirtiServices
import com.ralmeza.studybuddy.kirti.RewardsFormat
import com.ralmeza.studybuddy.kirti.RewardsStore
import com.ralmeza.studybuddy.ui.BrandTokens
import com.ralmeza.studybuddy.ui.design.CountFit
import com.ralmeza.studybuddy.ui.design.CountText
import com.ralmeza.studybuddy.ui.design.LocalReducedMotion
import com.ralmeza.studybuddy.ui.design.Pastel
import com.ralmeza.studybuddy.ui.design.PrimaryButton
import com.ralmeza.studybuddy.ui.design.SecondaryButton
import com.ralmeza.studybuddy.ui.design.Space
import com.ralmeza.studybuddy.ui.design.systemReducedMotion

import kotlin.math.sin

/**
 * Each GOLD or SILVER fill pairs with its RIM shade for coin face and edge; GOLD_RIM also colours
 * the jackpot bar and the gain text, and FLAME both the lit flame and done week dots.
 */
private val GOLD = Color(0xFFFFC83D)
private val GOLD_RIM = Color(0xFFE0A100)
private val SILVER = Color(0xFFD5DAE1)
private val SILVER_RIM = Color(0xFF9AA3AF)
private val FLAME = Color(0xFFFF7A1A)

/** Reduced motion: the in-app setting or the system setting. */
@Composable
private fun reducedMotion(): Boolean = LocalReducedMotion.current || systemReducedMotion()

/** A round gold or silver coin icon with a five-point star. */
@Composable
fun CoinIcon(gold: Boolean, iconSize: Dp = 22.dp) {
    // r is half the smaller side, so the coin always fits; with c at (r, r) a non-square canvas
    // leaves the coin in the top-left corner.
    Canvas(Modifier.size(iconSize)) {
        val r = size.minDimension / 2f
        val c = Offset(r, r)
        drawCircle(if (gold) GOLD_RIM else SILVER_RIM, radius = r, center = c)
        // The face covers 82% of the radius, leaving the outer 18% as the rim ring.
        drawCircle(if (gold) GOLD else SILVER, radius = r * 0.82f, center = c)
        // Five-point star in the middle, alternating outer and inner points.
        val star = Path()
        // Ten vertices: even i sit at 0.5r and odd i at 0.22r, starting at -90° (straight up,
        // since y grows downward) and stepping 36°; i = 1 lands at -54°, about (c.x + 0.13r, c.y -
        // 0.18r).
        for (i in 0 until 10) {
            val rr = (if (i % 2 == 0) r * 0.50f else r * 0.22f)
            val ang = -Math.PI / 2 + i * Math.PI / 5
            val x = c.x + kotlin.math.cos(ang).toFloat() * rr
            val y = c.y + sin(ang).toFloat() * rr
            // The first vertex starts the path and every later one extends it; close() at the end
            // joins the tenth back to the top point.
            if (i == 0) star.moveTo(x, y) else star.lineTo(x, y)
        }
        star.close()
        drawPath(star, if (gold) GOLD_RIM else SILVER_RIM)
    }
}

/** A price in coins: the gold coin icon and the amount beside it. */
@Composable
fun CoinBadge(price: Int) {
    // Merging descendants lets a screen reader hear one "N coins" phrase instead of the icon and
    // the number apart.
    Row(
        Modifier.semantics(mergeDescendants = true) { contentDescription = "$price coins" },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Space.XS),
    ) {
        CoinIcon(gold = true)
        Text("$price", style = MaterialTheme.typography.titleMedium, color = BrandTokens.ink)
    }
}

/** Gold and silver coin counters; while coins are owed the silver count
 *  is replaced by the debt chip. */
@Composable
fun CoinCounters(coins: KCoins, modifier: Modifier = Modifier, large: Boolean = false) {
    // large only switches icon size and text style; layout and semantics stay the same.
    val iconSize = if (large) 28.dp else 20.dp
    val style = if (large) MaterialTheme.typography.titleLarge else MaterialTheme.typography.titleMedium
    Row(
        modifier.semantics(mergeDescendants = true) {
            // The spoken text follows the same owed > 0 test as the visible branch below, so the
            // debt and the silver count are never both announced.
            val silverDesc = if (coins.owed > 0) "you owe ${coins.owed} silver" else "${coins.silver} silver coins"
            contentDescription = "${coins.gold} gold coins and $silverDesc"
        }.testTag("kirti-coins"),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        CoinIcon(true, iconSize)
        CountText(CountFit.label(coins.gold), Modifier.testTag("kirti-gold"),
            style, BrandTokens.ink, FontWeight.Bold)
        CoinIcon(false, iconSize)
        // Any owed amount above zero hides the silver count entirely; zero or less shows the
        // count.
        if (coins.owed > 0) {
            SilverDebtChip(coins, large = large)
        } else {
            CountText(CountFit.label(coins.silver), Modifier.testTag("kirti-silver"),
                style, BrandTokens.ink, FontWeight.Bold)
        }
    }
}

/**
 * A flame drawn from two paths. While lit it flickers, unless reduced
 * motion is on; unlit it is drawn in muted colours.
 */
@Composable
fun Flame(iconSize: Dp, lit: Boolean) {
    val reduce = reducedMotion()
    // flicker stays 0 when reduced motion is on or the flame is unlit; otherwise it sweeps 0 to 1
    // in 900ms and back, linearly, forever.
    val flicker = if (reduce || !lit) 0f else {
        val t = rememberInfiniteTransition(label = "flame")
        t.animateFloat(
            0f, 1f,
            infiniteRepeatable(tween(900, easing = LinearEasing), RepeatMode.Reverse), label = "f"
        ).value
    }
    Canvas(Modifier.size(iconSize)) {
        val w = size.width
        val h = size.height
        // wob ranges from -0.04w to +0.04w; at the static value 0 it is -0.04w, so a still flame's
        // outer tip leans slightly left and the inner tip slightly right.
        val wob = (flicker - 0.5f) * w * 0.08f
        // Outer flame — two soft lobes meeting at a tip.
        val outer = Path().apply {
            // Tip at 2% of the height; both curves bulge out to 95% and 5% of the width and meet
            // at the bottom centre, 98% down.
            moveTo(w * 0.5f + wob, h * 0.02f)
            cubicTo(w * 0.95f, h * 0.38f, w * 0.95f, h * 0.98f, w * 0.5f, h * 0.98f)
            cubicTo(w * 0.05f, h * 0.98f, w * 0.05f, h * 0.45f, w * 0.5f + wob, h * 0.02f)
            close()
        }
        // An unlit flame keeps the same shape in a muted colour.
        drawPath(outer, if (lit) FLAME else Color(0xFFCFC8D8))
        // Inner flame — its tip moves with the flicker.
        val inner = Path().apply {
            // The inner tip is offset by -wob, moving against the outer tip, and rises from 40% to
            // 36% of the height as flicker goes 0 to 1.
            moveTo(w * 0.5f - wob, h * (0.40f - 0.04f * flicker))
            cubicTo(w * 0.78f, h * 0.62f, w * 0.75f, h * 0.95f, w * 0.5f, h * 0.95f)
            cubicTo(w * 0.25f, h * 0.95f, w * 0.22f, h * 0.65f, w * 0.5f - wob, h * (0.40f - 0.04f * flicker))
            close()
        }
        drawPath(inner, if (lit) Color(0xFFFFD54F) else Color(0xFFE9E4EF))
    }
}

/**
 * Streak card: flame, streak title, today's status line, the best streak,
 * and a row of week dots with today outlined.
 */
@Composable
fun StreakCard(streak: KStreak, today: String?, modifier: Modifier = Modifier) {
    Pastel(Color(0xFFFFF1E2), modifier.testTag("kirti-streak")) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(Space.M),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The flame is lit only while the streak has at least one day.
            Flame(44.dp, lit = streak.days > 0)
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                CountText(
                    RewardsFormat.streakTitle(streak.days),
                    Modifier.testTag("kirti-streak-days"),
                    MaterialTheme.typography.titleLarge, BrandTokens.ink, FontWeight.ExtraBold
                )
                Text(
                    if (streak.todayDone) "Today's homework is done. Well done!"
                    else "Do some homework today to keep it going!",
                    style = MaterialTheme.typography.bodyMedium, color = BrandTokens.inkSoft
                )
            }
            // The best line is left out when best is zero or below.
            if (streak.best > 0) {
                CountText(RewardsFormat.bestLine(streak.best),
                    style = MaterialTheme.typography.labelLarge, color = BrandTokens.inkSoft)
            }
        }
        Row(
            Modifier.fillMaxWidth().padding(top = Space.XS),
            horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top
        ) {
            // Each dot carries a done flag, a today flag and a label; done dots are filled with
            // FLAME and a tick, today's dot gets a thicker 2.5dp action-coloured border and a bold
            // label.
            RewardsFormat.weekDots(streak.week, today).forEach { dot ->
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Box(
                        Modifier.size(30.dp).clip(CircleShape)
                            .background(if (dot.done) FLAME else Color.White)
                            .border(
                                if (dot.today) 2.5.dp else 1.dp,
                                if (dot.today) BrandTokens.action else BrandTokens.line,
                                CircleShape
                            )
                            .semantics {
                                // Each dot is read out as its label plus "done" or "not yet",
                                // since the tick alone has no spoken meaning.
                                contentDescription = "${dot.label}: " + (if (dot.done) "done" else "not yet")
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        if (dot.done) Text("✓", color = Color.White, fontWeight = FontWeight.Bold)
                    }
                    Text(dot.label, style = MaterialTheme.typography.labelMedium,
                        color = BrandTokens.ink,
                        fontWeight = if (dot.today) FontWeight.Bold else FontWeight.Normal)
                }
            }
        }
    }
}

/** Seconds left on the jackpot; the clock is re-read once a second while
 *  the jackpot is won or cooling down. */
@Composable
private fun liveSecondsLeft(jackpot: KJackpot, fetchedAt: Long): Long? {
    // now is remembered once per call site and starts at the time of first composition.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Only the won and cooldown states count down; in any other state the clock is not re-read.
    val ticking = jackpot.state == "won" || jackpot.state == "cooldown"
    // Keyed on ticking and fetchedAt, the loop restarts when the state flips or a new fetch
    // arrives; with ticking false the loop never runs, so now stays at its last value.
    LaunchedEffect(ticking, fetchedAt) {
        while (ticking) {
            now.longValue = System.currentTimeMillis()
            kotlinx.coroutines.delay(1000)
        }
    }
    // Every tick writes now, which recomposes this caller with a fresh result; the value may be
    // null, and callers handle that.
    return RewardsFormat.secondsLeft(jackpot, fetchedAt, now.longValue)
}

/** Jackpot card: title, status line with the live countdown, and a
 *  progress bar. */
@Composable
fun JackpotCard(jackpot: KJackpot, fetchedAt: Long, modifier: Modifier = Modifier) {
    // Read here so the status line updates each second while the card is shown.
    val left = liveSecondsLeft(jackpot, fetchedAt)
    Pastel(BrandTokens.butter, modifier.testTag("kirti-jackpot")) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(Space.M),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The emoji only tells the won state apart from all others.
            Text(if (jackpot.state == "won") "🎉" else "🎁",
                style = MaterialTheme.typography.headlineMedium)
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                Text(CountFit.keepNumbersWithUnits(RewardsFormat.jackpotTitle(jackpot)),
                    fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleMedium,
                    color = BrandTokens.ink)
                Text(CountFit.keepNumbersWithUnits(RewardsFormat.jackpotLine(jackpot, left)),
                    modifier = Modifier.testTag("kirti-jackpot-line"),
                    style = MaterialTheme.typography.bodyMedium, color = BrandTokens.ink)
            }
            CoinIcon(true, 30.dp)
        }
        // The progress lambda is read at draw time, so the bar follows the jackpot passed to this
        // call.
        LinearProgressIndicator(
            progress = { RewardsFormat.jackpotFraction(jackpot) },
            modifier = Modifier.fillMaxWidth().height(10.dp).clip(RoundedCornerShape(5.dp)),
            color = GOLD_RIM, trackColor = Color.White
        )
    }
}

/**
 * Fetches this child's rewards into [RewardsStore], then shows the cached
 * debt note, streak, coins and jackpot cards (or just the awards button
 * before anything is cached), followed by the draw and activities buttons.
 */
@Composable
fun ChildRewardsPanel(
    childId: String,
    onAwards: () -> Unit,
    onDraw: () -> Unit,
    onRewards: (() -> Unit)? = null,
    onActivities: (() -> Unit)? = null
) {
    val context = LocalContext.current
    // all maps child ids to cached entries; collectAsState recomposes this panel whenever the
    // store emits.
    val all by RewardsStore.all.collectAsState()
    // Keyed on childId, the fetch runs once per child while the panel is shown; a failed call
    // leaves the store untouched, so an earlier cached entry keeps showing.
    LaunchedEffect(childId) {
        runCatching { KirtiServices.api(context).rewards(childId) }
            .getOrNull()?.let { RewardsStore.put(childId, it) }
    }
    // Null until a fetch for this child has been stored.
    val entry = all[childId]
    Column(
        Modifier.fillMaxWidth().testTag("kirti-rewards-panel"),
        verticalArrangement = Arrangement.spacedBy(Space.M), horizontalAlignment = Alignment.Start
    ) {
        // The rewards button appears only when a callback is given.
        onRewards?.let { RewardsButton(Modifier.fillMaxWidth(), onClick = it) }
        if (entry != null) {
            // Order on screen: debt note, streak, coins with awards pill, then jackpot.
            DebtNote(entry.rewards.coins)
            StreakCard(entry.rewards.streak, today = entry.rewards.today)
            HomeCoinsCard(
                entry.rewards.coins,
                entry.rewards.awards.unlocked, entry.rewards.awards.total, onAwards
            )
            JackpotCard(entry.rewards.jackpot, entry.fetchedAt)
        } else {
            // Same test tag as the awards pill in HomeCoinsCard, so tests find one awards opener
            // whether or not rewards are cached.
            SecondaryButton("🏆 My awards", Modifier.testTag("kirti-awards-open"), onClick = onAwards)
        }
        SecondaryButton("🎨 Draw & colour", Modifier.testTag("kirti-draw-open"), onClick = onDraw)
        onActivities?.let {
            SecondaryButton("🖼️ My activities", Modifier.testTag("kirti-activities-open"), onClick = it)
        }
    }
}

/** Coin counters plus a lilac pill with the awards count that opens the
 *  awards. */
@Composable
fun HomeCoinsCard(coins: KCoins, unlocked: Int, total: Int, onAwards: () -> Unit) {
    Pastel(Color.White, Modifier.testTag("kirti-home-coins")) {
        CoinCounters(coins, large = true, modifier = Modifier.fillMaxWidth())
        // RoundedCornerShape(50) means 50 percent corners, which makes a pill; clip comes before
        // background and clickable so colour and ripple stay inside it.
        Box(
            Modifier.clip(RoundedCornerShape(50))
                .background(BrandTokens.lilac)
                .clickable(role = Role.Button, onClick = onAwards)
                .padding(horizontal = Space.M, vertical = Space.S)
                .testTag("kirti-awards-open")
        ) {
            CountText(RewardsFormat.awardsLabel(unlocked, total),
                style = MaterialTheme.typography.titleSmall, color = BrandTokens.ink,
                fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Session rewards row: coin counters, a small jackpot chip with its own
 * countdown, and the gain pop over the row. Shows nothing until the
 * child's rewards are cached.
 */
@Composable
fun SessionRewardsRow(childId: String?, gainText: String?, trigger: Any?) {
    val all by RewardsStore.all.collectAsState()
    // Returns before drawing anything when childId is null or its rewards are not in the store;
    // this row never fetches, it only shows what RewardsStore holds.
    val entry = childId?.let { all[it] } ?: return
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Space.M),
            verticalAlignment = Alignment.CenterVertically) {
            CoinCounters(entry.rewards.coins)
            FillSpacer()
            val left = liveSecondsLeft(entry.rewards.jackpot, entry.fetchedAt)
            val j = entry.rewards.jackpot
            // Won or cooldown shows the countdown while seconds left is positive and "soon" for
            // null or zero; other states show whole minutes, e.g. activeSec 450 and needSec 1200
            // give "🎁 7/20 min", and a need under 60s shows as /1 rather than /0.
            val text = when {
                j.state == "won" || j.state == "cooldown" ->
                    "🎁 ${left?.takeIf { it > 0 }?.let(RewardsFormat::countdown) ?: "soon"}"
                else -> "🎁 ${j.activeSec / 60}/${(j.needSec / 60).coerceAtLeast(1)} min"
            }
            CountText(text, Modifier.testTag("kirti-jackpot-mini"),
                MaterialTheme.typography.labelLarge, BrandTokens.ink, FontWeight.SemiBold)
        }
        // Drawn in the same Box as the row, so the pop floats over the counters, 40dp in from the
        // start.
        GainPop(gainText, trigger, Modifier.align(Alignment.CenterStart).padding(start = 40.dp))
    }
    // The debt note sits below the Box, outside the row.
    DebtNote(entry.rewards.coins)
}

/**
 * Needs a RowScope receiver for weight; it takes up the free width and pushes the jackpot chip to
 * the end of the row.
 */
@Composable
private fun RowScope.FillSpacer() {
    Spacer(Modifier.weight(1f))
}

/**
 * The gain pop: the text rises 28dp, swells up to 1.3x and fades out over
 * 1.6s. Under reduced motion it is shown still for 2s instead. Restarts
 * when [trigger] changes and disappears once finished.
 */
@Composable
fun GainPop(text: String?, trigger: Any?, modifier: Modifier = Modifier) {
    // Nothing is shown without both a text and a trigger.
    if (text == null || trigger == null) return
    val reduce = reducedMotion()
    // A new trigger gives a fresh Animatable at 0, so the pop replays; recomposing with the same
    // trigger keeps the finished value and shows nothing.
    val t = remember(trigger) { Animatable(0f) }
    LaunchedEffect(trigger) {
        if (!reduce) {
            // t goes 0 to 1 over 1.6s; the transforms below read it on each frame.
            t.animateTo(1f, tween(1600, easing = LinearEasing))
        } else {
            kotlinx.coroutines.delay(2000) // static text, held for 2s
            // Snapping to 1 ends the still display through the check below.
            t.snapTo(1f)
        }
    }
    // Once t reaches 1 the text leaves composition until the trigger changes.
    if (t.value >= 1f) return
    Text(
        text, fontWeight = FontWeight.ExtraBold,
        color = GOLD_RIM, style = MaterialTheme.typography.titleMedium,
        modifier = modifier
            .graphicsLayer {
                // Under reduced motion the layer keeps its defaults, so the text stays still and
                // fully visible.
                if (!reduce) {
                    translationY = -28.dp.toPx() * t.value // rises 28dp
                    // Alpha is 1 - t², fading slowly at first and fast at the end: t = 0.5 gives
                    // 0.75, t = 0.9 gives 0.19.
                    alpha = (1f - t.value * t.value).coerceIn(0f, 1f)
                    // sin(t·π) peaks at t = 0.5, giving scale 1.3, and returns to about 1 at t =
                    // 1.
                    val pop = sin(t.value * 3.14f).coerceAtLeast(0f)
                    scaleX = 1f + 0.3f * pop
                    scaleY = 1f + 0.3f * pop
                }
            }
            .testTag("kirti-gain")
    )
}

/** A rewards offer: gold coin, the offer text, and a silver coin when the
 *  offer includes silver. */
@Composable
fun RewardsOfferCard(offer: KRewardsOffer) {
    Pastel(BrandTokens.butter, Modifier.testTag("kirti-offer")) {
        Row(horizontalArrangement = Arrangement.spacedBy(Space.S),
            verticalAlignment = Alignment.CenterVertically) {
            CoinIcon(true, 26.dp)
            Text(RewardsFormat.offerText(offer), fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleSmall, color = BrandTokens.ink,
                modifier = Modifier.weight(1f))
            // The silver coin appears only when the offer has some silver.
            if (offer.silver > 0) CoinIcon(false, 22.dp)
        }
    }
}

/**
 * A fresh award unlock: a dialog with up to three spring-popped award
 * icons and a hearts burst. It dismisses itself after 5s, or on tap.
 */
@Composable
fun AwardUnlockDialog(awards: List<KAwardBrief>, onDone: () -> Unit) {
    // An empty list shows no dialog and starts no timer.
    if (awards.isEmpty()) return
    val reduce = reducedMotion()
    // Under reduced motion pop starts at 1, so icons appear full size and upright at once.
    val pop = remember(awards) { Animatable(if (reduce) 1f else 0f) }
    // The 5s wait starts after the spring settles, so with motion the dialog stays a little longer
    // than 5s; a new awards list restarts both steps.
    LaunchedEffect(awards) {
        // Damping 0.5 lets pop overshoot past 1 before settling, so icons swell a little past full
        // size and then settle back.
        if (!reduce) pop.animateTo(1f, spring(dampingRatio = 0.5f, stiffness = 200f))
        kotlinx.coroutines.delay(5000)
        onDone()
    }
    // Dismissing the dialog, tapping the card and pressing the button all call onDone.
    androidx.compose.ui.window.Dialog(onDismissRequest = onDone) {
        Box(Modifier.fillMaxWidth().testTag("kirti-award-unlock"), contentAlignment = Alignment.Center) {
            Column(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(28.dp))
                    .background(Color.White).clickable(onClick = onDone).padding(Space.XL),
                verticalArrangement = Arrangement.spacedBy(Space.S),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("New award!", fontWeight = FontWeight.ExtraBold,
                    style = MaterialTheme.typography.titleLarge, color = BrandTokens.action)
                // Only the first three awards are shown, however many unlocked.
                awards.take(3).forEach { a ->
                    Text(a.icon.ifBlank { "🏅" }, style = MaterialTheme.typography.displayMedium,
                        modifier = Modifier.graphicsLayer {
                            scaleX = pop.value; scaleY = pop.value
                            // Rotation goes from -30° at pop 0 to none at 1; the spring overshoot
                            // briefly tips it past upright.
                            rotationZ = (1f - pop.value) * -30f
                        })
                    Text(a.title, fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium, color = BrandTokens.ink,
                        textAlign = androidx.compose.ui.text.style.TextAlign.Center)
                }
                PrimaryButton("Yay!", onClick = onDone)
            }
            // Placed after the Column in the Box, so the hearts draw over the card, anchored at
            // the top centre.
            HeartsBurst(awards, 320.dp, modifier = Modifier.align(Alignment.TopCenter))
        }
    }
}

/** A chest silhouette drawn from simple shapes: body, lid, band, lock
 *  plate and shackle. */
@Composable
fun ChestSilhouette(iconSize: Dp) {
    Canvas(Modifier.size(iconSize)) {
        val w = size.width
        val h = size.height
        val wood = Color(0xFFB9B0C6)
        val woodDark = Color(0xFF8E849D)
        // Body runs from (0.1w, 0.42h) to (0.9w, 0.90h).
        drawRoundRect(
            wood, Offset(w * 0.1f, h * 0.42f), Size(w * 0.8f, h * 0.48f), CornerRadius(w * 0.06f)
        )
        // The lid starts at 0.46h, inside the body's top edge, and arches between 0.34h and 0.12h
        // control points, so no gap shows between lid and body.
        val lid = Path().apply {
            moveTo(w * 0.1f, h * 0.46f); lineTo(w * 0.1f, h * 0.34f)
            cubicTo(w * 0.1f, h * 0.12f, w * 0.9f, h * 0.12f, w * 0.9f, h * 0.34f)
            lineTo(w * 0.9f, h * 0.46f); close()
        }
        drawPath(lid, woodDark)
        // The band spans 0.43h to 0.48h and is drawn after the lid, so it covers the seam.
        drawRect(Color(0xFF7A6F8A), Offset(w * 0.1f, h * 0.43f), Size(w * 0.8f, h * 0.05f))
        // Lock plate: centred, 0.2w wide, from 0.48h to 0.66h.
        drawRoundRect(Color(0xFF5E546B), Offset(w * 0.4f, h * 0.48f), Size(w * 0.2f, h * 0.18f), CornerRadius(w * 0.03f))
        // Starting at 180° and sweeping 180° clockwise traces the top half of the 0.14w × 0.16h
        // oval, a shackle from 0.39h down to 0.47h, just above the plate.
        drawArc(
            Color(0xFF5E546B), 180f, 180f, false,
            Offset(w * 0.43f, h * 0.39f), Size(w * 0.14f, h * 0.16f),
            style = androidx.compose.ui.graphics.drawscope.Stroke(w * 0.035f)
        )
    }
}

/** Fills the available space and places [content] at the top start. */
@Composable
fun FillBox(content: @Composable () -> Unit) {
    // Content is not stretched; it only gets the full space to lay out in from the top-left.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) { content() }
}
