package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.ralmeza.studybuddy.kirti.InsightsCache
import com.ralmeza.studybuddy.kirti.InsightsRules
import com.ralmeza.studybuddy.kirti.Job81Services
import com.ralmeza.studybuddy.kirti.KInsights
import com.ralmeza.studybuddy.kirti.KirtiApiException
import com.ralmeza.studybuddy.kirti.KirtiRules
import com.ralmeza.studybuddy.ui.design.InsightsRangeDialog
import com.ralmeza.studybuddy.ui.design.InsightsUi
import com.ralmeza.studybuddy.ui.design.P13Insights
import java.time.LocalDate

/* ---------- P13 · Family Insights ---------- */

@Composable
fun P13Route(c: RouteCtx) {
    val managed = c.managed
    val context = c.context
    // Taken once, so presets keep counting from the day the screen first appeared.
    val day = remember { InsightsRules.today() }
    var range by remember { mutableStateOf(InsightsRules.range(InsightsRules.Preset.LAST_7, day)) }
    var customOpen by remember { mutableStateOf(false) }
    // Keyed on the child id so switching children clears the old child's insights instead of
    // showing them under the new name.
    var insights by remember(managed?.id) { mutableStateOf<KInsights?>(null) }
    var note by remember(managed?.id) { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }

    // A change of child or range cancels any running load and starts a new one.
    LaunchedEffect(managed?.id, range) {
        // Without a managed child no request is made and loading stays false.
        val id = managed?.id ?: return@LaunchedEffect
        loading = true
        try {
            val r = Job81Services.api(context).insights(id, range.from.toString(), range.to.toString())
            InsightsCache.save(context, id, range, r)
            insights = r
            note = null
        } catch (e: KirtiApiException) {
            // Fall back to cached insights; code 0 gets the offline note.
            val cached = InsightsCache.load(context, id, range)
            // With no cached copy, the insights already on screen stay, even if they belong to the
            // previous range of the same child.
            insights = cached?.first ?: insights
            note = if (e.code == 0) InsightsRules.offlineNote(cached?.second) else e.friendly
        } finally { loading = false }
    }

    // Bars follow the span the loaded insights cover, when it parses.
    val shownRange = insights?.let {
        // If either date fails to parse, the bars fall back to the requested range.
        runCatching { range.copy(from = LocalDate.parse(it.from), to = LocalDate.parse(it.to)) }.getOrNull()
    } ?: range

    val ui = InsightsUi(
        managedName = managed?.name ?: "Your family",
        children    = c.family.children.map { it.id to it.name },
        selectedId  = managed?.id,
        range       = range,
        bars        = insights?.let { InsightsRules.bars(it, shownRange) } ?: emptyList(),
        totals      = insights?.totals,
        loading     = loading,
        emptyOrError = note ?: if (managed == null) "Add a child to see insights." else null,
    )

    P13Insights(
        ui = ui,
        onSelectChild = { c.flow.parentChildId = it },
        onPreset = { p ->
            if (p == InsightsRules.Preset.CUSTOM) customOpen = true
            else range = InsightsRules.range(p, day)
        },
        onBack = { c.parentTab("P11") },
    ) { c.parentNav("P13") }

    if (customOpen) {
        InsightsRangeDialog(
            initialFrom = range.from, initialTo = range.to, today = day,
            onConfirm = { f, t ->
                range = InsightsRules.range(InsightsRules.Preset.CUSTOM, day, f, t)
                customOpen = false
            },
            onDismiss = { customOpen = false },
        )
    }
}

/**
 * A report id wins over a child id; with both null nothing opens.
 */
private fun openKirtiReports(c: RouteCtx, childId: String?, reportId: String?) {
    if (reportId != null) c.go(KirtiRules.R.report(reportId))
    else if (childId != null) c.go(KirtiRules.R.capture(childId))
}
