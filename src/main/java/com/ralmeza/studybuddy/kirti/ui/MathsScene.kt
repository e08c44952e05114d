/*
 * Plays a scripted maths scene by walking a plan's steps in order, changing per-slot view flags
 * and scene-level texts, then drawing a grid of object slots from those flags. MathsScene owns all
 * the state: one SlotView per plan slot plus the say line, counter, goal, equation and final text.
 * All of it is reset whenever the plan, the replay counter or the motion preference changes. A
 * launched effect feeds each step through apply and, unless motion is reduced, waits that step's
 * ms before the next one. ObjectSlot reads one SlotView and turns its shown, ring, taken and hi
 * values into pop, lift and pulse animations, so the order of steps in the plan decides what the
 * viewer sees.
 */
package com.ralmeza.studybuddy.kirti.ui

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.RepeatMode
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralmeza.studybuddy.kirti.MathsObjectCatalog
import com.ralmeza.studybuddy.kirti.ScenePlan
import com.ralmeza.studybuddy.kirti.SceneStep
import com.ralmeza.studybuddy.kirti.SlotTone
import com.ralmeza.studybuddy.ui.design.LocalReducedMotion
import com.ralmeza.studybuddy.ui.design.SecondaryButton
import com.ralmeza.studybuddy.ui.design.Space
import com.ralmeza.studybuddy.ui.design.systemReducedMotion

import kotlinx.coroutines.delay

/**
 * Palette shared by the scene and ObjectSlot. RED marks the HAVE tone, the goal and the cross-out.
 * GREEN marks ADD and the final answer. ORANGE is used for the counter badge, the equation and the
 * "?" in an empty ring. BLUE marks SECOND.
 */
private val RED = Color(0xFFE53935)
private val GREEN = Color(0xFF4E8A1F)
private val ORANGE = Color(0xFFFF8A3D)
private val BLUE = Color(0xFF1E88E5)

/**
 * Renders a [ScenePlan] as a timeline-driven scene: objects pop into a
 * labelled grid, rings pulse until they are filled, taken objects are
 * crossed out, then the equation and the final answer appear. Reduced
 * motion skips every animation and jumps to the end state. A11y: the say
 * line is a polite live region; each object reads as its label or "empty".
 */
@Composable
fun MathsScene(plan: ScenePlan, modifier: Modifier = Modifier, onClose: (() -> Unit)? = null) {
    // Either the app-level flag or the system setting turns on reduced motion. It is also a key of
    // the effect below, so toggling it restarts the scene.
    val reduced = LocalReducedMotion.current || systemReducedMotion()
    // The replay counter is not keyed to plan, so it outlives plan changes. Its only job is to be
    // a LaunchedEffect key that restarts playback whenever it is bumped.
    var replays by remember { mutableIntStateOf(0) }
    // Index-aligned with plan.slots, so step indices and grid indices address the same SlotView.
    // Rebuilt only when the plan changes.
    val slots = remember(plan) { plan.slots.map { SlotView() } }
    var say by remember(plan) { mutableStateOf("") }
    var count by remember(plan) { mutableIntStateOf(0) }
    var goal by remember(plan) { mutableStateOf<String?>(null) }
    var eq by remember(plan) { mutableStateOf<String?>(null) }
    var finalText by remember(plan) { mutableStateOf<String?>(null) }
    // True only while the timed loop is running; it chooses the replay button's label.
    var playing by remember(plan) { mutableStateOf(false) }

    // Applies one step to the state. Indices outside the slot list are ignored through getOrNull
    // instead of throwing. Steps that carry a count overwrite the counter, and a null count leaves
    // it unchanged.
    fun apply(step: SceneStep) {
        when (step) {
            is SceneStep.Say -> say = step.text
            is SceneStep.Pop -> {
                slots.getOrNull(step.index)?.shown = true
                step.count?.let { count = it }
            }
            is SceneStep.Goal -> goal = step.text
            is SceneStep.Rings -> for (i in step.indices) slots.getOrNull(i)?.ring = true
            is SceneStep.Fill -> {
                // Setting both flags shows the object inside its ring. This also stops the pulse
                // in ObjectSlot, which needs ring set and shown unset.
                slots.getOrNull(step.index)?.apply { shown = true; ring = true }
                step.count?.let { count = it }
            }
            is SceneStep.Take -> {
                // The slot stays shown and only gains taken, which dims it and draws the red cross
                // over it.
                slots.getOrNull(step.index)?.taken = true
                step.count?.let { count = it }
            }
            is SceneStep.Highlight -> for (i in step.indices) slots.getOrNull(i)?.let { it.hi++ }
            is SceneStep.Equation -> eq = step.text
            is SceneStep.Final -> finalText = step.text
        }
    }

    // Every run starts from a full reset, so a replay or a new plan never inherits flags from a
    // half-finished run. A change of any key cancels the running coroutine, cutting off a pending
    // delay.
    LaunchedEffect(plan, replays, reduced) {
        slots.forEach { it.shown = false; it.ring = false; it.taken = false; it.hi = 0 }
        say = ""; count = 0; goal = null; eq = null; finalText = null
        if (reduced) {
            // All steps are applied at once with no delay, so the static result matches the end
            // state of the timed run.
            plan.steps.forEach { apply(it) } // functional equivalence, static
            playing = false
        } else {
            playing = true
            for (s in plan.steps) {
                apply(s)
                // The delay comes after apply, so a step's ms is how long its effect stays on
                // screen before the next step. Zero or a negative value moves on at once.
                if (s.ms > 0) delay(s.ms)
            }
            playing = false
        }
    }

    Box(modifier.fillMaxWidth().testTag("kirti-maths-scene"), contentAlignment = Alignment.TopStart) {
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(Color(0xFFFFF7E6))
                .padding(Space.M),
            verticalArrangement = Arrangement.spacedBy(Space.S),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Say line (polite live region).
            Box(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color.White)
                    .padding(horizontal = Space.M, vertical = Space.S)
                    .semantics { liveRegion = LiveRegionMode.Polite },
                contentAlignment = Alignment.Center,
            ) {
                // A single space stands in for an empty line, so the say box keeps its text height
                // before the first Say step.
                Text(
                    say.ifBlank { " " },
                    modifier = Modifier.testTag("kirti-maths-say"),
                    color = Color(0xFF3B2A1A),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
            }

            // Counter + goal row (not in compact mode).
            if (!plan.compact && (count > 0 || goal != null)) {
                // Shown only outside compact mode and only once there is a counter or a goal.
                // SpaceBetween pushes the counter to the start and the goal to the end.
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    if (count > 0) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(Space.S),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Box(
                                Modifier
                                    .size(44.dp)
                                    .clip(CircleShape)
                                    .background(ORANGE),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    count.toString(),
                                    color = Color.White,
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.titleLarge,
                                )
                            }
                            // The noun beside the badge comes from MathsObjectCatalog.word with
                            // the live count, so it follows each counter update.
                            Text(
                                MathsObjectCatalog.word(plan.obj, count),
                                color = Color(0xFF7A5A3A),
                                style = MaterialTheme.typography.titleSmall,
                            )
                        }
                    }
                    goal?.let {
                        Text(
                            it,
                            modifier = Modifier.clip(RoundedCornerShape(50)).background(Color.White)
                                .padding(horizontal = Space.M, vertical = Space.XS),
                            color = RED,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleMedium,
                        )
                    }
                }
            }

            // The scene grid, in scene order within labelled groups.
            if (!plan.compact) {
                BoxWithConstraints(Modifier.fillMaxWidth()) {
                    // Clamped to at least 1, so neither chunked nor the width division below can
                    // get zero.
                    val cols = plan.columns.coerceAtLeast(1)
                    // Width minus 8dp per column, split evenly, capped at 52dp. With a 300dp width
                    // and 5 columns this gives (300 − 40) / 5 = 52dp. With 8 columns it gives (300
                    // − 64) / 8 = 29.5dp.
                    val slotSize = minOf(52.dp, (maxWidth - 8.dp * cols.toFloat()) / cols.toFloat())
                    // withIndex keeps each slot's position in plan.slots, so slots[i] below
                    // reaches the matching SlotView. Within each group the members stay in plan
                    // order.
                    val byGroup = plan.slots.withIndex().groupBy { it.value.group }
                    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(Space.S)) {
                        // Groups are drawn in ascending key order. The key also indexes
                        // plan.groups for the heading, and a key with no entry gets no heading.
                        for (g in byGroup.keys.sorted()) {
                            val members = byGroup[g].orEmpty()
                            Column(
                                Modifier
                                    .fillMaxWidth()
                                    .then(
                                        if (plan.groups.size > 1) {
                                            // Only when the plan names more than one group does
                                            // each group get its own white card.
                                            Modifier.clip(RoundedCornerShape(14.dp)).background(Color.White).padding(Space.XS)
                                        } else Modifier,
                                    ),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                plan.groups.getOrNull(g)?.let {
                                    Text(it, color = Color(0xFF7A5A3A), style = MaterialTheme.typography.labelMedium)
                                }
                                // Each group wraps into rows of cols slots. A shorter last row is
                                // centred by the column's horizontal alignment.
                                members.chunked(cols).forEach { rowSlots ->
                                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                                        // The IndexedValue splits into the original slot index and
                                        // the slot's plan entry.
                                        rowSlots.forEach { (i, sp) ->
                                            ObjectSlot(plan.obj.emoji, sp.tone, sp.label, slots[i], slotSize, reduced)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Equation / final reveal.
            eq?.let {
                Text(
                    it,
                    modifier = Modifier.clip(RoundedCornerShape(16.dp)).background(Color.White)
                        .padding(horizontal = Space.L, vertical = Space.XS)
                        .testTag("kirti-maths-eq"),
                    color = ORANGE,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.headlineMedium,
                )
            }
            // The answer line appears only after a Final step has set finalText, under the
            // equation if there is one.
            finalText?.let {
                Text(
                    it,
                    modifier = Modifier.testTag("kirti-maths-final"),
                    color = GREEN,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleLarge,
                )
            }

            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Space.S), verticalAlignment = Alignment.Top) {
                // Every press bumps replays. While a run is playing the label reads "Start again",
                // and the press cancels that run and restarts it from the reset.
                SecondaryButton(
                    if (playing) "↻ Start again" else "↻ Replay",
                    modifier = Modifier.weight(1f).testTag("kirti-maths-replay"),
                    onClick = { replays++ },
                )
                // The close button exists only when a callback is given. Both buttons take weight
                // 1f, so they split the row evenly, and replay fills it when it is alone.
                if (onClose != null) {
                    SecondaryButton(
                        "Close",
                        modifier = Modifier.weight(1f).testTag("kirti-maths-close"),
                        onClick = onClose,
                    )
                }
            }
        }
    }
}

@Composable
private fun ObjectSlot(
    emoji: String,
    tone: SlotTone,
    label: String,
    view: SlotView,
    slotSize: Dp,
    reduced: Boolean,
) {
    // Pop goes from 0 to 1 once the slot is shown. A damping ratio of 0.5 makes the spring
    // overshoot briefly. Reduced motion snaps straight to the target.
    val pop by animateFloatAsState(
        targetValue = if (view.shown) 1f else 0f,
        animationSpec = if (reduced) snap() else spring(dampingRatio = 0.5f, stiffness = 400f),
        label = "pop",
    )
    // Highlight steps increment hi, so an odd count lifts the object and an even count lowers it.
    // Two Highlight steps on the same index turn it on and then off.
    val hi by animateFloatAsState(
        targetValue = if (view.hi % 2 == 1) 1f else 0f,
        animationSpec = if (reduced) snap() else tween(350),
        label = "hi",
    )
    // Pulses only for a ring still waiting to be filled, and only with motion on. The scale goes 1
    // → 1.08 → 1, 550ms each way. The infinite transition joins or leaves the composition as this
    // condition flips.
    val pulse = if (!reduced && view.ring && !view.shown) {
        rememberInfiniteTransition(label = "ring").animateFloat(
            initialValue = 1f,
            targetValue = 1.08f,
            animationSpec = infiniteRepeatable(tween(550), repeatMode = RepeatMode.Reverse),
            label = "p",
        ).value
    } else 1f

    // The accent colours the label, the filled ring and the ADD border. TAKE uses a neutral grey.
    val accent = when (tone) {
        SlotTone.HAVE -> RED
        SlotTone.ADD -> GREEN
        SlotTone.TAKE -> Color(0xFF9E9E9E)
        SlotTone.SECOND -> BLUE
    }
    val ringFill = when (tone) {
        SlotTone.HAVE -> Color(0xFFFFE3E0)
        SlotTone.ADD -> Color(0xFFE6F4D7)
        SlotTone.TAKE -> Color(0xFFEFEFEF)
        SlotTone.SECOND -> Color(0xFFE1F0FD)
    }

    // Converted once to pixels, because Canvas strokes and the ring inset work in px.
    val strokePx = with(LocalDensity.current) { 3.dp.toPx() }

    // A slot that is not shown reads as "empty", so screen readers do not announce the label
    // early.
    Column(
        Modifier.semantics { contentDescription = if (!view.shown) "empty" else label },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.size(slotSize), contentAlignment = Alignment.Center) {
            if (view.ring) {
                Canvas(
                    Modifier
                        .fillMaxSize()
                        .graphicsLayer { scaleX = pulse; scaleY = pulse },
                ) {
                    // The radius is inset by the stroke width so the dashed ring stays inside the
                    // box. Dashes are 2.5 stroke widths long with gaps of 1.8. The ring is orange
                    // while waiting and half-alpha accent once filled.
                    drawCircle(
                        color = if (view.shown) accent.copy(alpha = 0.5f) else Color(0xFFF4B76B),
                        radius = size.minDimension / 2 - strokePx,
                        style = Stroke(
                            width = strokePx,
                            pathEffect = PathEffect.dashPathEffect(floatArrayOf(2.5f * strokePx, 1.8f * strokePx)),
                        ),
                    )
                }
                if (!view.shown) {
                    Text("?", color = ORANGE, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                }
            }
            // The disc takes 86% of the slot, so a ring drawn around it stays visible.
            Box(
                Modifier
                    .size(slotSize * 0.86f)
                    .graphicsLayer {
                        // Scale is pop times the lift boost. Shown and lifted gives 1 × 1.12 =
                        // 1.12. Not shown gives 0, which makes the object invisible even when hi
                        // is set.
                        scaleX = pop * (1f + 0.12f * hi)
                        scaleY = pop * (1f + 0.12f * hi)
                        // translationY is in pixels, so multiplying by density lifts the object up
                        // to 6dp at full highlight.
                        translationY = -6f * hi * density
                        // Rotation runs from −20° at pop 0 to 0° at pop 1. Spring overshoot past 1
                        // tilts it slightly the other way before it settles.
                        rotationZ = (1f - pop) * -20f
                        // A taken object is dimmed to 35% rather than hidden, so it stays
                        // countable under its cross.
                        alpha = if (view.taken) 0.35f else 1f
                    }
                    .clip(CircleShape)
                    .background(ringFill)
                    .border(width = if (tone == SlotTone.ADD && view.shown) 2.dp else 0.dp, color = accent.copy(alpha = 0.6f), shape = CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The emoji is sized to half the slot; a 52dp slot gives 26sp.
                Text(emoji, fontSize = (slotSize.value * 0.5f).sp)
            }
            if (view.taken) {
                // Two corner-to-corner lines over the central 70% of the slot form the cross.
                Canvas(Modifier.size(slotSize * 0.7f)) {
                    drawLine(RED, Offset(0f, 0f), Offset(size.width, size.height), strokeWidth = strokePx * 1.4f)
                    drawLine(RED, Offset(size.width, 0f), Offset(0f, size.height), strokeWidth = strokePx * 1.4f)
                }
            }
        }
        // A space stands in for a hidden label, so rows keep the same height before and after
        // objects appear.
        Text(
            if (view.shown) label else " ",
            color = accent,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
