/*
 * Renders the body of the homework report inside a column. It shows load and error states, then a
 * score card with the parent's overrides applied, then the sheet pages side by side. After those
 * come the report notes, the attempt history, the question list and the decision area. All mutable
 * UI state is hoisted into holders owned by the screen, so this function only reads or writes
 * them. Overrides and decisions go out through the setOverride and decide callbacks. It returns
 * early while the homework is missing or no attempt is marked, so every later section can rely on
 * a non-null latest attempt.
 */
package com.ralmeza.studybuddy.kirti.ui

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.ralmeza.studybuddy.AppViewModel
import com.ralmeza.studybuddy.kirti.BuddyNames
import com.ralmeza.studybuddy.kirti.KHomework
import com.ralmeza.studybuddy.kirti.KirtiApi
import com.ralmeza.studybuddy.kirti.KirtiRules
import com.ralmeza.studybuddy.kirti.OverrideRules
import com.ralmeza.studybuddy.ui.BrandTokens
import com.ralmeza.studybuddy.ui.design.Eyebrow
import com.ralmeza.studybuddy.ui.design.Heading
import com.ralmeza.studybuddy.ui.design.Pastel
import com.ralmeza.studybuddy.ui.design.Pill
import com.ralmeza.studybuddy.ui.design.PrimaryButton
import com.ralmeza.studybuddy.ui.design.SecondaryButton
import com.ralmeza.studybuddy.ui.design.Space
import com.ralmeza.studybuddy.ui.design.StatusLine

/** Content of the homework report screen frame; [setOverride] and [decide] belong to the screen. */
@Composable
internal fun ColumnScope.KirtiReportScreenContent(
    nav: NavHostController,
    loadError: String?,
    hw: KHomework?,
    api: KirtiApi,
    homeworkId: String,
    app: AppViewModel?,
    errorState: MutableState<String?>,
    reloadState: MutableIntState,
    localState: MutableState<Map<String, Boolean?>>,
    pageState: MutableIntState,
    zoomState: MutableState<Bitmap?>,
    busyQState: MutableState<String?>,
    sendingState: MutableState<Boolean>,
    pickingState: MutableState<Boolean>,
    newRewardState: MutableState<String>,
    setOverride: (q: String, correct: Boolean) -> Unit,
    decide: (decision: String, rewardId: String?) -> Unit,
) {
    // Delegated properties: the var ones write straight back into the screen's state holders, so
    // assignments here, such as page = i, change the screen's state rather than a local copy.
    val error by errorState
    var reload by reloadState
    val localOverrides by localState
    var page by pageState
    var zoomed by zoomState
    val busyQ by busyQState
    val sending by sendingState
    var picking by pickingState
    var newReward by newRewardState

    TopRow("Homework report") { nav.popBackStack() }
    (loadError ?: error)?.let { ErrorCard(it) { reload += 1 } }
    // The return leaves the composable early, so below this point h is non-null.
    val h = hw ?: run {
        // Busy only while loading; a load error is already shown above.
        if (loadError == null) Busy("Loading the report…"); return
    }
    // Sorting by n makes first the earliest attempt and last the latest; with no attempts both are
    // null.
    val attempts = h.attempts.sortedBy { it.n }
    val first = attempts.firstOrNull()
    val last = attempts.lastOrNull()
    // Only non-null parts are joined, and a blank time is dropped, e.g. subject "Maths", grade 4
    // and a blank time give "Maths · Class 4".
    Heading(
        h.title.ifBlank { "Homework" },
        listOfNotNull(h.subject, h.grade?.let { "Class $it" }, KirtiRules.showTime(h.createdAt).takeIf { it.isNotBlank() }).joinToString(" · "))

    if (last == null) {
        // Nothing marked yet: show the status instead of a report.
        StatusLine("•", "No sheet has been marked yet (${KirtiRules.statusLabel(h.status, BuddyNames.of(h.childId, h.teacherName))}).")
        return
    }

    // A null improvement means no change text is drawn beside the score.
    val delta = KirtiRules.improvement(h)
    Pastel(BrandTokens.lilac, modifier = Modifier.testTag("kirti-report-score")) {
        Eyebrow("Marks")
        // Effective score = the parent's overrides applied.
        val sc = OverrideRules.score(h, last, localOverrides)
        Row(verticalAlignment = Alignment.Bottom) {
            Text("${sc.first}", fontSize = 46.sp, fontWeight = FontWeight.Black, color = BrandTokens.ink)
            Text("/ ${sc.second}", color = BrandTokens.inkSoft, fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(start = 6.dp, bottom = 10.dp))
            delta?.let { imp ->
                val change = imp.to - imp.from
                Spacer(Modifier.width(10.dp))
                Text(if (change > 0) "↑ ${fmt(change)} from the try before" else if (change < 0) "↓ ${fmt(change)} from the try before" else "same as the try before",
                    color = BrandTokens.ink, style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(bottom = 10.dp))
            }
        }
        // A null score on the latest attempt means marks were not returned, even though the pages
        // were marked.
        val unverified = last.score == null
        if (unverified) {
            Text("Marked on photographed pages, but cloud marking is off -- the teacher did not return marks.",
                color = BrandTokens.inkSoft, style = MaterialTheme.typography.bodyMedium)
        }
        // The guard avoids dividing by a zero total; 3 of 4 fills the bar to 0.75.
        if (sc.second > 0) { Spacer(Modifier.height(4.dp)); LinearProgressIndicator({ sc.first.toFloat() / sc.second }, Modifier.fillMaxWidth(), BrandTokens.ink) }
    }

    // ── The sheets: the first attempt (or the worksheet) beside the latest attempt,
    //    one page at a time.
    val displayed = if (attempts.size > 1) first!!.pages else h.pages
    val displayedLabel = if (attempts.size > 1) "Attempt ${first!!.n}" else "Worksheet"
    // The pill count follows the longer set, e.g. 2 and 3 pages give 3 pills, so page can point
    // past the shorter set; getOrNull below handles that.
    val shown = maxOf(displayed.size, last.pages.size)
    Eyebrow("Sheets — tap to zoom")
    // Pills appear only when there is more than one page to switch between.
    if (shown > 1) {
        Row(horizontalArrangement = Arrangement.spacedBy(Space.S), verticalAlignment = Alignment.Top) {
            for (i in 0 until shown) {
                Pill("Page ${i + 1}", page == i) { page = i }
            }
        }
    }
    // Each present page takes weight 1f, so two pages split the row evenly and a lone page fills
    // it.
    Row(Modifier.fillMaxWidth().testTag("kirti-sheets"),
          horizontalArrangement = Arrangement.spacedBy(Space.M), verticalAlignment = Alignment.Top) {
        // A set may have fewer pages than the other; only existing pages are shown.
        displayed.getOrNull(page)?.let { ServerPage(api, homeworkId, it.id, displayedLabel, Modifier.weight(1f)) { b -> zoomed = b } }
        last.pages.getOrNull(page)?.let { ServerPage(api, homeworkId, it.id, "Attempt ${last.n}", Modifier.weight(1f)) { b -> zoomed = b } }
    }

    // ── Report highlights, strengths and things to work on.
    h.report?.let { r ->
        if (r.highlights.isNotEmpty()) {
            Pastel(BrandTokens.mint) {
                Eyebrow("How ${BuddyNames.of(h.childId, h.teacherName)} marked this sheet")
                for (hl in r.highlights) {
                    Text("•  $hl", fontWeight = FontWeight.Bold, color = BrandTokens.ink)
                }
            }
        }
        if (r.strengths.isNotEmpty() || r.needsWork.isNotEmpty()) {
            Pastel(BrandTokens.butter) {
                r.strengths.forEach { Text("Strength: $it", color = BrandTokens.ink) }
                r.needsWork.forEach {
                    // Blank entries in needsWork are skipped; strengths are shown unfiltered.
                    if (it.isBlank()) return@forEach
                    Text("Work on: $it", color = BrandTokens.ink)
                }
            }
        }
    }

    // ── Attempt history.
    Eyebrow("Attempts")
    // Every attempt after the first is labelled as a fix-up.
    for (a in attempts) {
        StatusLine("${a.n}.", "${KirtiRules.showTime(a.createdAt)} · ${KirtiRules.score(a)}" +
            if (a.n > 1) " · fix-up" else "")
    }

    // ── Question by question; with several attempts, all of them.
    Eyebrow(if (attempts.size > 1) "Question by question (all attempts)" else "Question by question")
    // The override hint only shows while some marks are missing.
    val (oc, ot) = OverrideRules.score(h, last, localOverrides)
    if (oc < ot) Text(
        "Think ${BuddyNames.of(h.childId, h.teacherName)} marked a right answer wrong? Tap \"Mark as correct\" on it.",
        color = BrandTokens.inkSoft, style = MaterialTheme.typography.bodyMedium)
    // The list gets the latest attempt, all attempts, the current overrides and the question being
    // saved; each toggle is forwarded to setOverride.
    ItemList(api, h, last, false, attempts, { zoomed = it },
        localOverrides, busyQ, { qid, correct -> setOverride(qid, correct) })

    // ── The decision: shown once taken, otherwise picked here by the parent.
    h.decision?.takeIf { it.decision.isNotBlank() }?.let {
        Pastel(BrandTokens.mint, modifier = Modifier.testTag("kirti-decision")) {
            Eyebrow("Decided for ${BuddyNames.of(h.childId, h.teacherName)}")
            // Known codes get friendly text; any other code is shown as it is.
            Text(when (it.decision) {
                "repeat" -> "Another go, with more hints."
                "fixup" -> "A fix-up round — the wrong answers, revised."
                "parent_defined", "reward" -> "No new homework: a reward instead."
                else -> it.decision
            }, fontWeight = FontWeight.Bold, color = BrandTokens.ink)
            // With a time the line reads "by · time", otherwise just the name.
            it.by?.let { by -> Text(it.at?.let { at -> "$by · ${KirtiRules.showTime(at)}" } ?: by,
                color = BrandTokens.inkSoft, style = MaterialTheme.typography.bodyMedium) }
        }
        // A repeat decision offers to start the session right away.
        if (it.decision == "repeat") {
            SecondaryButton("Start again now") {
                kirtiStep(nav, KirtiRules.Routes.session(homeworkId))
            }
        }
    } ?: run {
        // Saving takes precedence over the reward picker; otherwise the two decision buttons are
        // shown.
        when {
            sending -> Busy("Saving…")
            picking -> {
                // The child's open parent-defined rewards.
                val rewards = app?.state?.collectAsState()?.value?.rewards
                    ?.filter { it.childId == h.childId && it.type == "parent_defined" && !it.fulfilled }.orEmpty()
                Eyebrow("Pick a reward")
                if (rewards.isEmpty()) Text("No rewards yet. Add one below.", color = BrandTokens.ink)
                for (r in rewards) {
                    SecondaryButton("${r.symbolEmoji ?: "🎁"} ${r.title}", Modifier.testTag("kirti-reward-${r.id}")) {
                        // Picking a reward is what records the decision, together with that
                        // reward's id.
                        decide("reward", r.id)
                    }
                }
                OutlinedTextField(newReward, { newReward = it }, Modifier.fillMaxWidth(), singleLine = true,
                    label = { Text("Add a reward") })
                // Enabled only with non-blank text and an app model; the text is trimmed and the
                // field cleared after adding.
                PrimaryButton("Add reward", enabled = newReward.isNotBlank() && app != null, onClick = {
                    app?.addReward(h.childId, newReward.trim(), "completion"); newReward = ""
                })
                // Cancel leaves the picker and returns to the Repeat and Reward buttons.
                TextButton({ picking = false }) { Text("Cancel") }
            }
            else -> {
                Row(horizontalArrangement = Arrangement.spacedBy(Space.S), verticalAlignment = Alignment.Top) {
                    // Repeat decides at once, while Reward only opens the picker.
                    SecondaryButton("Repeat", Modifier.weight(1f).testTag("kirti-repeat")) {
                        decide("repeat", null)
                    }
                    PrimaryButton("Reward", Modifier.weight(1f).testTag("kirti-reward"), onClick = { picking = true })
                }
                // Any recommendation other than reward or fixup is read as another go.
                h.report?.recommendation?.let { rec ->
                    // Mirror the recommendation; never pick it.
                    Text("${BuddyNames.of(h.childId, h.teacherName)} suggests: " + when (rec) {
                        "reward" -> "a reward"; "fixup" -> "a fix-up round"; else -> "another go"
                    }, color = BrandTokens.ink)
                }
            }
        }
    }
}
