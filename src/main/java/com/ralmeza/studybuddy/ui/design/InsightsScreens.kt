/*
 * Builds the parent insights screen from one InsightsUi value: optional child pills, a date-preset
 * dropdown, an optional note, a per-day usage bar chart and stat tiles. User actions leave only
 * through callbacks (onChild, onPreset, onBack), so the screen keeps no data state of its own, and
 * SbDropdown holds just its open flag. UsageBars scales every day against the largest day and
 * draws the bars on a Canvas, taking its labels and spoken description from InsightsRules.
 * InsightsRangeDialog turns LocalDate values into UTC-midnight milliseconds and back, so values
 * from the picker map to the same calendar day.
 */
package com.ralmeza.studybuddy.ui.design

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DateRangePicker
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDateRangePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.ralmeza.studybuddy.kirti.InsightsRules
import com.ralmeza.studybuddy.kirti.InsightsRules.Preset
import com.ralmeza.studybuddy.ui.BrandTokens

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

import kotlin.math.min

/**
 * Bars take colours by index modulo the list size, so with five colours the sixth bar reuses the
 * first.
 */
val PASTEL_BARS: List<Color> = listOf(BrandTokens.lilac, BrandTokens.mint, BrandTokens.peach, BrandTokens.butter, BrandTokens.blush)

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun P13Insights(ui: InsightsUi, onChild: (String) -> Unit, onPreset: (Preset) -> Unit, onBack: () -> Unit, nav: @Composable () -> Unit) {
    SbScreen(Audience.PARENT, "Insights", ui.who, onBack = onBack, bottomBar = nav) {
        // The child pills appear only when there is more than one child; with one or none the row
        // is left out.
        if (ui.children.size > 1) FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.S), verticalArrangement = Arrangement.spacedBy(Space.S)) {
            P13InsightsPills(ui, onChild)
        }
        // A custom range shows its range label followed by "(custom)", while any other preset
        // shows its own label, a dot, then the range label.
        val dateText = if (ui.range.preset == Preset.CUSTOM) "${InsightsRules.rangeLabel(ui.range)} (custom)" else "${ui.range.preset.label} · ${InsightsRules.rangeLabel(ui.range)}"
        // Options are keyed by enum name so that selectDate can turn the picked key back into a
        // Preset with valueOf; the key and the enum name must stay the same.
        val dateOptions = Preset.entries.map { it.name to it.label }
        val selectedDate = ui.range.preset.name
        // Keyed on onPreset, so the wrapper lambda is rebuilt only when the callback itself
        // changes.
        val selectDate = remember(onPreset) { { name: String -> onPreset(Preset.valueOf(name)) } }
        SbDropdown(
            label = "Dates",
            value = dateText,
            options = dateOptions,
            selected = selectedDate,
            onPick = selectDate,
            tag = "p13-dates",
        )
        ui.note?.let { Pastel(BrandTokens.butter, Modifier.testTag("p13-note")) { P13InsightsPastelText(it) } }
        Eyebrow("Time used each day (minutes)")
        // "Loading…" shows only while loading with no totals yet; once totals exist, a reload
        // keeps drawing the current bars.
        if (ui.loading && ui.totals == null) Body("Loading…") else UsageBars(ui.bars)
        // Tiles wrap at two per row.
        ui.totals?.let { t ->
            FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.S), verticalArrangement = Arrangement.spacedBy(Space.S), maxItemsInEachRow = 2) {
                P13InsightsTiles(t)
            }
        }
    }
}

/**
 * Merging descendants makes the value and label read as one accessibility node; the value stays on
 * one line without wrapping and may overflow the tile visibly.
 */
@Composable internal fun StatTile(label: String, value: String, color: Color, modifier: Modifier) =
    Column(modifier.clip(RoundedCornerShape(Space.cardRadius)).background(color)
            .semantics(mergeDescendants = true) {}.padding(Space.L),
        verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(value, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, color = BrandTokens.ink, maxLines = 1, overflow = TextOverflow.Visible, softWrap = false)
        Text(label, style = smallStyle(), color = BrandTokens.ink, maxLines = 2)
    }

@Composable fun UsageBars(bars: List<Pair<LocalDate, Int>>, modifier: Modifier = Modifier) {
    // The floor of 1 keeps the height division defined when the list is empty or every day is
    // zero.
    val max = (bars.maxOfOrNull { it.second } ?: 0).coerceAtLeast(1)
    // Up to 14 bars get a value above each bar; longer ranges show one "Most in one day" line
    // instead.
    val showValues = bars.size <= 14
    Column(modifier = modifier.fillMaxWidth().clip(RoundedCornerShape(Space.cardRadius)).background(Color.White).border(1.dp, BrandTokens.line, RoundedCornerShape(Space.cardRadius)).padding(Space.M)
        .semantics { contentDescription = InsightsRules.describe(bars) }.testTag("p13-chart"),
        verticalArrangement = Arrangement.spacedBy(Space.XS)) {
        if (showValues) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // A zero day prints an empty string but still fills a weighted cell, so later
                // values stay above their bars.
                bars.forEach { (_, v) -> Text(if (v > 0) v.toString() else "", Modifier.weight(1f), color = BrandTokens.ink, textAlign = TextAlign.Center, softWrap = false, maxLines = 1, style = MaterialTheme.typography.labelSmall) }
            }
        } else {
            Text("Most in one day: $max min", color = BrandTokens.inkSoft, style = MaterialTheme.typography.labelSmall)
        }
        Canvas(modifier = Modifier.fillMaxWidth().height(160.dp)) {
            // n has a floor of 1 so an empty list gives one full-width slot instead of dividing by
            // zero.
            val n = bars.size.coerceAtLeast(1)
            val slot = size.width / n
            // A bar takes 68% of its slot, at least 2 px; for a 700 px width and 7 bars the slot
            // is 100, the bar 68, and the first bar starts at 16.
            val barW = (slot * 0.68f).coerceAtLeast(2f)
            drawLine(BrandTokens.line, Offset(0f, size.height), Offset(size.width, size.height), 2f)
            bars.forEachIndexed { i, (_, v) ->
                val h = if (v <= 0) 0f else (size.height * v / max).coerceAtLeast(6f)
                val left = i * slot + (slot - barW) / 2f
                if (h > 0f) {
                    // Corners are half the bar width, capped at 10 px, so narrow bars get fully
                    // rounded tops.
                    val r = CornerRadius(min(barW / 2f, 10f))
                    drawRoundRect(PASTEL_BARS[i % PASTEL_BARS.size], Offset(left, size.height - h), Size(barW, h), r)
                    // A faint ink outline is drawn over the same rectangle after the pastel fill.
                    drawRoundRect(BrandTokens.ink.copy(alpha = 0.18f), Offset(left, size.height - h), Size(barW, h), r, style = Stroke(1.5f))
                }
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // Labels use the same weights as the value row so each sits under its bar; unbounded
            // wrapping lets a label run wider than its slot without being clipped.
            bars.forEachIndexed { i, (date, _) ->
                Text(InsightsRules.barLabel(date, bars.size, i), Modifier.weight(1f).wrapContentWidth(Alignment.CenterHorizontally, unbounded = true), color = BrandTokens.inkSoft, style = MaterialTheme.typography.labelSmall, textAlign = TextAlign.Center, softWrap = false, maxLines = 1)
            }
        }
    }
}

/** Labelled field that opens a menu of (key, text) options; picking one reports its key. */
@Composable
fun SbDropdown(
    label: String?,
    value: String,
    options: List<Pair<String, String>>,
    selected: String?,
    onPick: (String) -> Unit,
    tag: String = "sb-dropdown",
    startOpen: Boolean = false,
) {
    // startOpen only sets the first state; after that, the field and the menu's dismiss or pick
    // callbacks toggle it.
    var open by remember { mutableStateOf(startOpen) }
    Column(verticalArrangement = Arrangement.spacedBy(Space.S)) {
        label?.let { Eyebrow(it) }
        Box {
            Row(
                Modifier.fillMaxWidth().heightIn(min = 56.dp).clip(RoundedCornerShape(Space.M)).background(Color.White)
                    .border(1.dp, if (open) BrandTokens.action else BrandTokens.line, RoundedCornerShape(Space.M))
                    .clickable(role = Role.DropdownList) { open = true }
                    .semantics { contentDescription = "${label ?: "Choose"}: $value. Tap to change." }
                    .padding(horizontal = Space.L)
                    .testTag(tag),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(value, Modifier.weight(1f), color = BrandTokens.ink, style = bodyStyle())
                Text("▾", color = BrandTokens.action, style = MaterialTheme.typography.titleLarge)
            }
            DropdownMenu(
                expanded = open,
                onDismissRequest = { open = false },
                modifier = Modifier.background(Color.White).testTag("$tag-menu"),
            ) {
                // The entry whose key equals selected is bolded; clicking closes the menu first,
                // then reports the key.
                options.forEach { (key, text) ->
                    DropdownMenuItem(
                        text = { Text(text, fontWeight = if (key == selected) FontWeight.Bold else null) },
                        onClick = { open = false; onPick(key) },
                        modifier = Modifier.testTag("$tag-$key"),
                    )
                }
            }
        }
    }
}

/** Calendar range picker for the custom preset. Future dates are disabled. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InsightsRangeDialog(from: LocalDate, to: LocalDate, today: LocalDate, onPick: (LocalDate, LocalDate) -> Unit, onDismiss: () -> Unit) {
    // Both helpers use UTC to match the picker's UTC millisecond values, so a date converted to
    // millis and back stays the same day.
    fun ms(d: LocalDate) = d.atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli()
    fun day(ms: Long) = Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC).toLocalDate()
    val state = rememberDateRangePickerState(
        initialSelectedStartDateMillis = ms(from),
        initialSelectedEndDateMillis = ms(to),
        selectableDates = object : SelectableDates {
            // Days after today are disabled, compared as whole UTC days.
            override fun isSelectableDate(utcTimeMillis: Long): Boolean =
                !day(utcTimeMillis).isAfter(today)
            // Years after today's year are hidden from the year list.
            override fun isSelectableYear(year: Int): Boolean = year <= today.year
        })
    // Apply is enabled once a start date is chosen; if no end is picked, the range becomes that
    // single day, passed as start and end alike.
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            val canApply = state.selectedStartDateMillis != null
            TextButton(
                enabled = canApply,
                onClick = {
                    val start = day(state.selectedStartDateMillis ?: return@TextButton)
                    val end = state.selectedEndDateMillis?.let { day(it) } ?: start
                    onPick(start, end)
                }) { Text("Apply") }
        },
        dismissButton = { TextButton(onDismiss) { Text("Cancel") } },
    ) {
        // The picker is fixed at 360 dp wide and capped at 520 dp tall so it fits inside the
        // dialog.
        DateRangePicker(state = state, modifier = Modifier.width(360.dp).heightIn(max = 520.dp),
            title = { Text("Choose dates", Modifier.padding(start = Space.M, end = Space.M)) })
    }
}
