/*
 * Renders the homework history screens for parent and child views: the tabbed homework list,
 * single transcript bubbles, one homework's conversation and detail, and the parent's off-topic
 * moments page. Each composable only draws state and callbacks handed in by the caller, and shared
 * wording, counts and labels come from HistoryRules. The list and detail screens pick a parent
 * audience or the child band from the composition local, and parent-only sections are gated on the
 * parent flag. Status colors come from one tab-to-tint mapping, so pills and list cards for the
 * same status match.
 */
package com.ralmeza.studybuddy.history

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

import com.ralmeza.studybuddy.kirti.KHomework
import com.ralmeza.studybuddy.ui.BrandTokens
import com.ralmeza.studybuddy.ui.design.Audience
import com.ralmeza.studybuddy.ui.design.Body
import com.ralmeza.studybuddy.ui.design.ItemCard
import com.ralmeza.studybuddy.ui.design.PrimaryButton
import com.ralmeza.studybuddy.ui.design.Pill
import com.ralmeza.studybuddy.ui.design.SbIcon
import com.ralmeza.studybuddy.ui.design.SbScreen
import com.ralmeza.studybuddy.ui.design.SectionTitle
import com.ralmeza.studybuddy.ui.design.Space
import com.ralmeza.studybuddy.ui.design.StatusLine
import com.ralmeza.studybuddy.ui.design.Tag
import com.ralmeza.studybuddy.ui.design.TextLink
import com.ralmeza.studybuddy.ui.design.LocalChildBand

/**
 * The when covers every HwTab entry with no else, so adding a tab fails to compile until it gets a
 * tint here; the same mapping colors both the pills and each row's card.
 */
private fun tabTint(t: HwTab): Color = when (t) {
    HwTab.NOT_STARTED -> BrandTokens.butter
    HwTab.IN_PROGRESS -> BrandTokens.lilac
    HwTab.COMPLETED -> BrandTokens.mint
}

/** The homework list, shared by the parent view and the child view. Card tints come
 *  from the brand palette, one per status tab. */
@Composable
fun HomeworkHistoryScreen(
    childName: String,
    parent: Boolean,
    ui: HistoryUi,
    onTab: (HwTab) -> Unit,
    onOpen: (HistoryRow) -> Unit,
    onAdd: () -> Unit,
    onBack: () -> Unit,
    onRetry: () -> Unit = {},
    onOffTopic: (() -> Unit)? = null,
    top: @Composable () -> Unit = {},
) {
    // The child view takes its audience band from LocalChildBand, so the surrounding composition
    // must provide it.
    SbScreen(
        audience = if (parent) Audience.PARENT else LocalChildBand.current,
        title = if (parent) "$childName's homework" else "My homework",
        subtitle = if (parent) "Every homework, with what was said and the sheets."
        else "Your homework with your buddy.",
        onBack = onBack,
    ) {
        // The caller's top slot draws above everything else, including the add button.
        top()
        PrimaryButton(
            label = "Add homework",
            childTarget = !parent,
            onClick = onAdd,
            icon = SbIcon.CAMERA,
        )
        // The tab row scrolls horizontally.
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(Space.S),
            verticalAlignment = Alignment.Top,
        ) {
            // Pills appear in HwTab declaration order, and only the one equal to ui.tab is marked
            // selected.
            HwTab.entries.forEach { t ->
                // No count badge while the list is loading.
                val count = if (ui.loading) null else ui.counts[t]
                // The count may be null while loading, and HistoryRules.tabLabel decides how that
                // label reads.
                Pill(
                    label = HistoryRules.tabLabel(t, count),
                    selected = t == ui.tab,
                    container = tabTint(t),
                    onClick = { onTab(t) },
                )
            }
        }
        when {
            // Branch order matters: loading and error states show only when no rows exist yet, so
            // a reload or a failed refresh keeps the rows already on screen.
            ui.loading && ui.rows.isEmpty() -> Body("Loading…")
            ui.error != null && ui.rows.isEmpty() -> {
                // The error card reuses ui.error as its body, and retrying is left entirely to
                // onRetry.
                ItemCard("Couldn't load the homework", ui.error, accent = BrandTokens.peach, icon = SbIcon.CLOUD)
                TextLink("Try again", onClick = onRetry)
            }
            // This checks ui.shown rather than ui.rows, so rows filtered out by the current tab
            // still produce the tab's own empty message.
            ui.shown.isEmpty() -> Body(
                when (ui.tab) {
                    HwTab.NOT_STARTED -> "Nothing waiting. New homework shows here until the first answer."
                    HwTab.IN_PROGRESS -> "Nothing in progress right now."
                    HwTab.COMPLETED -> "Finished homework shows here with its report."
                }
            )
            else -> ui.shown.forEach { row ->
                val title = row.title.ifBlank { row.subject ?: "Homework" }
                // The detail text differs for parent and child, as decided by HistoryRules.detail.
                val detail = HistoryRules.detail(row, parent)
                // The card tint follows the row's own status via HistoryRules.tabOf, not the
                // selected tab.
                ItemCard(
                    title = title,
                    body = detail,
                    accent = tabTint(HistoryRules.tabOf(row)),
                    icon = SbIcon.BOOK,
                    onClick = { onOpen(row) },
                )
            }
        }

        // Shown only when the caller supplies an off-topic entry point.
        if (onOffTopic != null) {
            TextLink("Off-topic moments and conversations", centered = false, onClick = onOffTopic)
        }
    }
}

// ── Transcript — one bubble --------------------------------------------------------

/** One transcript turn as a bubble. Who said what is always visible as text, never
 *  inferred from color alone — the bubble carries the name. The child's off-topic turns
 *  get butter; her other turns mint; the buddy's lilac. */
@Composable
fun TranscriptBubble(turn: TranscriptTurn, teacher: String, childName: String) {
    // Only the child's turns can get the off-topic butter tint; a buddy turn flagged off-topic
    // still stays lilac.
    val fromChild = turn.fromChild
    val tint = when {
        fromChild && turn.offTopic -> BrandTokens.butter
        fromChild -> BrandTokens.mint
        else -> BrandTokens.lilac
    }
    val who = if (fromChild) childName else teacher
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = if (fromChild) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // At 0.86 of the row width, the End or Start arrangement visibly pushes child bubbles
        // right and buddy bubbles left.
        Column(
            Modifier
                .fillMaxWidth(0.86f)
                .clip(RoundedCornerShape(Space.cardRadius))
                .background(tint)
                .padding(Space.M)
                .semantics(mergeDescendants = true) {
                    // mergeDescendants makes a screen reader announce the bubble as one node with
                    // speaker, text and off-topic flag, instead of each Text separately.
                    contentDescription = "$who said: ${turn.text}" +
                        if (turn.offTopic) " (off-topic)" else ""
                },
            verticalArrangement = Arrangement.spacedBy(Space.XS),
        ) {
            // takeIf yields null for the buddy's turns, and listOfNotNull drops it, so the input
            // mode shows only on the child's turns and no dangling separator is left.
            Text(
                text = listOfNotNull(
                    who,
                    HistoryRules.timeLabel(turn.at),
                    turn.inputMode?.takeIf { fromChild },
                ).joinToString(" · "),
                style = MaterialTheme.typography.labelMedium,
                color = BrandTokens.inkSoft,
            )
            Text(
                text = turn.text,
                style = MaterialTheme.typography.bodyLarge,
                color = BrandTokens.ink,
            )
            // The tag row is composed only when at least one tag applies, so no empty spaced row
            // is added.
            if (turn.offTopic || turn.cached) {
                Row(horizontalArrangement = Arrangement.spacedBy(Space.S)) {
                    if (turn.offTopic) Tag("Off-topic", BrandTokens.peach)
                    if (turn.cached) Tag("Quick reply", Color.White)
                }
            }
        }
    }
}

// ── Homework detail ----------------------------------------------------------------

/** The conversation for one homework. The parent also sees the homework pages, the
 *  attempts, a question-by-question breakdown and the report; [page] and [questionPic]
 *  render the images. The child passes no [homework]. */
@Composable
fun HomeworkDetailScreen(
    title: String,
    childName: String,
    teacher: String,
    parent: Boolean,
    transcript: Transcript?,
    transcriptError: String?,
    homework: KHomework?,
    onBack: () -> Unit,
    onContinue: (() -> Unit)? = null,
    onFullReport: (() -> Unit)? = null,
    page: @Composable (String, String) -> Unit = { _, _ -> },
    questionPic: @Composable (String, String) -> Unit = { _, _ -> },
) {
    // With no homework, as in the child view, the subtitle is null; with homework, subject and
    // time label are joined, and a blank result becomes null rather than an empty subtitle.
    val subtitle = homework?.let {
        listOfNotNull(it.subject, it.createdAt?.let(HistoryRules::whenLabel))
            .joinToString(" · ")
            .ifBlank { null }
    }
    SbScreen(
        audience = if (parent) Audience.PARENT else LocalChildBand.current,
        title = title.ifBlank { "Homework" },
        subtitle = subtitle,
        onBack = onBack,
    ) {
        // The continue button appears only when the caller supplies onContinue.
        if (onContinue != null) {
            PrimaryButton("Continue with $teacher", childTarget = !parent, onClick = onContinue, icon = SbIcon.MIC)
        }

        SectionTitle(if (parent) "What $childName and $teacher said" else "What we talked about")
        when {
            // Both values null means the transcript is still loading; a present transcript with no
            // turns falls through to the error or the default empty message.
            transcript == null && transcriptError == null -> Body("Loading…")
            transcript != null && transcript.turns.isNotEmpty() -> {
                if (parent) {
                    // Only the parent sees the off-topic summary; with 1 the text reads "1
                    // off-topic moment", with 3 it reads "3 off-topic moments".
                    val off = HistoryRules.offTopicCount(transcript)
                    if (off > 0) {
                        StatusLine(
                            symbol = "!",
                            text = "$off off-topic moment${if (off == 1) "" else "s"}: " +
                                "$teacher answered with a short line and went back to the homework.",
                        )
                    }
                }
                // Each section's stage tag is drawn only when the transcript splits into more than
                // one section, so a single-stage talk shows bare bubbles.
                HistoryRules.sections(transcript).forEach { (stage, turns) ->
                    if (HistoryRules.sections(transcript).size > 1) Tag(stage, tint = BrandTokens.lilac)
                    turns.forEach { TranscriptBubble(it, teacher, childName) }
                }
            }
            else -> Body(transcriptError ?: "No conversation yet. It shows here after the first answer.")
        }

        // Everything below is parent-only and needs the homework object.
        if (parent && homework != null) {
            if (homework.pages.isNotEmpty()) {
                SectionTitle("The homework")
                // Page captions count from 1 while forEachIndexed counts from 0.
                homework.pages.forEachIndexed { i, p ->
                    page(p.id, "Homework page ${i + 1}")
                }
            }
            // Attempts render in order of n; a mode equal to "fixup", ignoring case, is labelled
            // fix-up, and any other value is labelled sheet.
            homework.attempts.sortedBy { it.n }.forEach { a ->
                val mode = if (a.mode.equals("fixup", ignoreCase = true)) "fix-up" else "sheet"
                // A score and total are preferred only when both exist and the total is positive;
                // the HistoryRow with an empty id only carries them into scoreLine. Otherwise the
                // percent is used, and with neither the heading has no score.
                val score = when {
                    a.score != null && a.total != null && (a.total ?: 0.0) > 0 ->
                        " · ${HistoryRules.scoreLine(HistoryRow(id = "", score = a.score, total = a.total))}"
                    a.percent != null -> " · ${a.percent.toInt()}%"
                    else -> ""
                }
                SectionTitle("Attempt ${a.n} ($mode)$score")
                // The attempt heading still shows when it has no photo, followed by this note.
                if (a.pages.isEmpty()) Body("No photo for this attempt.")
                a.pages.forEachIndexed { i, p ->
                    page(p.id, "Attempt ${a.n}, page ${i + 1}")
                }
            }
            // For each question, in order of n, one line is built per attempt that has an item for
            // that question; attempts without one are skipped, so a question answered only in
            // attempt 2 lists just that attempt.
            if (homework.questions.isNotEmpty()) {
                SectionTitle("Question by question")
                homework.questions.sortedBy { it.n }.forEach { q ->
                    val lines = homework.attempts
                        .sortedBy { it.n }
                        .mapNotNull { a ->
                            val item = a.items.firstOrNull { it.questionId == q.id } ?: return@mapNotNull null
                            // Correctness maps true to ✓, false to ✗ and unknown (null) to ·, for
                            // example "Attempt 1: ✗ wrote 12".
                            val mark = when (item.correct) {
                                true -> "✓"
                                false -> "✗"
                                null -> "·"
                            }
                            "Attempt ${a.n}: $mark ${item.childAnswer?.let { "wrote $it" } ?: "no answer read"}"
                        }
                    // The body is the question text followed by the attempt lines, and the
                    // trailing lambda draws the question's picture inside the card.
                    ItemCard(
                        title = "Question ${q.n}",
                        body = (listOf(q.text) + lines).joinToString("\n"),
                    ) { questionPic(q.id, "Question ${q.n}") }
                }
            }
            // Each report card shows only when its part has content, so a report with only a
            // summary yields one card.
            homework.report?.let { r ->
                SectionTitle("Report")
                if (r.summary.isNotBlank()) ItemCard("Summary", r.summary, accent = BrandTokens.mint)
                if (r.strengths.isNotEmpty()) ItemCard("Did well", r.strengths.joinToString("\n") { "• $it" })
                if (r.needsWork.isNotEmpty()) ItemCard("Needs practice", r.needsWork.joinToString("\n") { "• $it" }, accent = BrandTokens.butter)
                if (!r.recommendation.isNullOrBlank()) ItemCard("Next step", r.recommendation, accent = BrandTokens.lilac)
            }
            // The full-report link is parent-only and appears only when onFullReport is supplied.
            if (onFullReport != null) TextLink("Open the full report (Repeat / Reward)", centered = false, onClick = onFullReport)
        }
    }
}

// ── Off-topic moments --------------------------------------------------------------

/** The parent's place for recent conversations and off-topic moments. */
@Composable
fun OffTopicScreen(
    childName: String,
    teacher: String,
    conversations: List<HistoryRow>?,
    items: List<OffTopicItem>?,
    error: String?,
    onOpen: (String) -> Unit,
    onBack: () -> Unit,
) {
    // This screen is always a parent screen; both sections share one error value, and a null list
    // means its data has not arrived.
    SbScreen(
        audience = Audience.PARENT,
        title = "$childName's conversations",
        subtitle = "Recent homework talks and off-topic moments.",
        onBack = onBack,
    ) {
        SectionTitle("Recent conversations")
        when {
            // A null list with no error counts as loading; an empty list, or an error, falls to
            // the last branch, which prefers the error text.
            conversations == null && error == null -> Body("Loading…")
            !conversations.isNullOrEmpty() -> conversations.forEach { row ->
                val title = row.title.ifBlank { "Homework" }
                val detail = HistoryRules.detail(row, parent = true)
                ItemCard(title, detail, icon = SbIcon.MIC, onClick = { onOpen(row.id) })
            }
            else -> Body(error ?: "No conversations yet.")
        }

        SectionTitle("Off-topic moments")
        Body(
            "When $childName talks about something else, $teacher answers with one short " +
                "friendly line (no AI call) and goes back to the homework.",
        )
        when {
            // Here the error shows only while items is still null; an empty loaded list reads
            // "None so far." even if an error is set.
            items == null && error == null -> Body("Loading…")
            !items.isNullOrEmpty() -> items.forEach { m ->
                Box(Modifier.fillMaxWidth()) {
                    // The reply line is left out when blank, and the card gets a click handler
                    // only when the moment has a homeworkId; otherwise null is passed.
                    ItemCard(
                        title = "“${m.text}”",
                        body = listOfNotNull(
                            m.reply.ifBlank { null }?.let { "$teacher: $it" },
                            HistoryRules.whenLabel(m.at),
                        ).joinToString("\n"),
                        accent = BrandTokens.butter,
                        onClick = m.homeworkId?.let { { onOpen(it) } },
                    )
                }
            }
            else -> Body(if (error != null && items == null) error else "None so far.")
        }
    }
}
