/*
 * Builds two child-facing screens on top of the Kirti API, plus small helpers for rewards, saving
 * and colour parsing. The awards screen loads the award list, keyed on the child id and a retry
 * counter, and lays it out in three-column rows, with a dialog for the tapped award. The drawing
 * screen moves through DrawStage values. A round counter triggers fetching a task; a capture
 * appends a PageDraft to a shared list; the change in that list's size triggers the save, the
 * upload and the check. After a successful check, rewards are refreshed in the background, and the
 * saved activity is finished with star and spill metadata even if the effect is cancelled.
 */
package com.ralmeza.studybuddy.kirti.ui

import android.content.Context
import android.graphics.Bitmap
import com.ralmeza.studybuddy.activities.ActivityRepo
import com.ralmeza.studybuddy.kirti.KPageUpload
import com.ralmeza.studybuddy.kirti.KirtiApi
import com.ralmeza.studybuddy.kirti.RewardsStore
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.navigation.NavHostController
import com.ralmeza.studybuddy.kirti.AwardRules
import com.ralmeza.studybuddy.kirti.BuddyNames
import com.ralmeza.studybuddy.kirti.KAward
import com.ralmeza.studybuddy.kirti.KDrawingResult
import com.ralmeza.studybuddy.kirti.KDrawingTask
import com.ralmeza.studybuddy.kirti.KPaletteUse
import com.ralmeza.studybuddy.kirti.KirtiApiException
import com.ralmeza.studybuddy.kirti.KirtiRewardsJson
import com.ralmeza.studybuddy.kirti.KirtiServices
import com.ralmeza.studybuddy.kirti.RewardsFormat
import com.ralmeza.studybuddy.ui.BrandTokens
import com.ralmeza.studybuddy.ui.design.Eyebrow
import com.ralmeza.studybuddy.ui.design.Heading
import com.ralmeza.studybuddy.ui.design.Pastel
import com.ralmeza.studybuddy.ui.design.PrimaryButton
import com.ralmeza.studybuddy.ui.design.ScreenFrame
import com.ralmeza.studybuddy.ui.design.SecondaryButton
import com.ralmeza.studybuddy.ui.design.Space
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Best-effort reward refresh; silently keeps any stale figures on failure. */
internal suspend fun fetchAndStoreRewards(api: KirtiApi, childId: String) {
    // Any exception from the call is swallowed, not only API errors. A null result skips
    // RewardsStore.put, so the figures stored for childId stay as they were.
    runCatching { api.rewards(childId) }.getOrNull()?.let { RewardsStore.put(childId, it) }
}

/** Wraps [ActivityRepo.finish], surfacing failure as a [Result] instead of throwing. */
internal suspend fun finishActivity(context: Context, id: String, extra: Map<String, String>): Result<Unit> =
    runCatching { ActivityRepo.finish(context, id, extra) }

/** Renders the page thumbnail bitmap. */
internal suspend fun makeThumbnail(draft: PageDraft): Bitmap? = Pages.thumbnail(draft, 1400)

/** PNG-encodes a bitmap. */
internal suspend fun encodePng(bmp: Bitmap): ByteArray = ActivityRepo.pngFor(bmp)

/** Encodes a page draft for upload. */
internal suspend fun encodePage(draft: PageDraft): KPageUpload = Pages.encode(draft)


/** Parses a #RRGGBB / #RGB / #AARRGGBB hex colour into a Compose [Color]; anything else is gray. */
fun hexColor(hex: String?): Color = runCatching {
    // A null hex makes !! throw inside runCatching, so null comes out gray like any other
    // unparseable input.
    val clean = hex!!.trim().removePrefix("#")
    // This parses before the length check, so non-hex text such as "#GGG" throws and falls back to
    // gray.
    val value = clean.toLong(16)
    // Only lengths 3, 6 and 8 map to a colour; a valid 4- or 5-digit string still comes out gray.
    when (clean.length) {
        // Each digit is doubled before full opacity is added: "#F0A" becomes "FF00AA", then
        // 0xFFFF00AA.
        3 -> Color(clean.map { "$it$it" }.joinToString("").toLong(16) or 0xFF000000)
        // Six digits carry no alpha, so the top byte is forced to FF: "#336699" gives 0xFF336699.
        6 -> Color(value or 0xFF000000)
        // Eight digits are used as they are, so the first two are read as alpha.
        8 -> Color(value)
        else -> Color.Gray
    }
}.getOrDefault(Color.Gray)

// ── My awards ───────────────────────────────────────────────────────────────

/**
 * My awards — the treasure wall.
 *
 * Shows every award the server sends, unlocked or not: the unlocked ones with
 * their icon and title, the locked ones as treasure chests. Tapping any
 * treasure opens a detail card with how to earn it.
 */
@Composable
fun KirtiAwardsScreen(childId: String, nav: NavHostController) {
    val ctx = LocalContext.current
    // Remembered so recompositions reuse one API instance instead of asking KirtiServices again.
    val api = remember { KirtiServices.api(ctx) }

    // Null means not loaded yet; the when below shows the busy view until a list arrives.
    var awards by remember { mutableStateOf<List<KAward>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Bumped by the retry button; as a key of the effect below, each change re-runs the fetch.
    var attempt by remember { mutableIntStateOf(0) }

    // The effect restarts whenever childId or attempt changes, and this cancels a fetch still
    // running.
    LaunchedEffect(childId, attempt) {
        // Cleared first, so a retry shows the busy view instead of the old error while the request
        // runs.
        error = null
        try {
            // Only KirtiApiException is caught; any other exception from awards is not handled
            // here.
            awards = api.awards(childId)
        } catch (e: KirtiApiException) {
            // A 404 gets a friendlier message.
            error = if (e.code == 404) "Awards are coming soon!" else e.friendly
        }
    }

    ScreenFrame {
        TopRow("My awards", onBack = { nav.popBackStack() })

        // Copied to a local so the null check in the when smart-casts; a delegated state property
        // can't be smart-cast.
        val list = awards
        when {
            // Error is checked first, so a failed retry shows the error card even if a list loaded
            // earlier.
            error != null -> ErrorCard(error!!, onRetry = { attempt++ })
            list == null -> Busy("Opening the treasure wall…")
            else -> AwardsWall(list)
        }
    }
}

/**
 * Renders the header, progress bar and grid for a list that is already loaded; it does no
 * fetching, so an empty list shows "0 of 0" and no tiles.
 */
@Composable
fun AwardsWall(list: List<KAward>) {
    val unlocked = list.count { it.unlocked }
    Heading(
        "Treasure wall",
        "$unlocked of ${list.size} treasures found",
    )
    // Guarded against division by zero, so an empty list gets an empty bar instead of NaN; 4 of 10
    // unlocked gives 0.4.
    LinearProgressIndicator(
        progress = { if (list.isEmpty()) 0f else unlocked.toFloat() / list.size },
        modifier = Modifier
            .fillMaxWidth()
            .height(10.dp)
            .clip(RoundedCornerShape(5.dp)),
        color = BrandTokens.action,
        trackColor = BrandTokens.lilac,
    )

    // Newest unlock first, then the locked treasures — the ones still to find.
    val sorted = list.filter { it.unlocked }.sortedByDescending { it.unlockedAt ?: "" } +
        list.filter { !it.unlocked }

    // The award the child tapped, if any — shown as a "How to earn" card.
    var shown by remember { mutableStateOf<KAward?>(null) }
    // Fixed three columns; slots left empty keep every tile the same width.
    sorted.chunked(3).forEach { rowAwards ->
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(Space.S),
            verticalAlignment = Alignment.Top,
        ) {
            // Each tile gets weight 1, so the three slots share the row width equally.
            rowAwards.forEach { a ->
                AwardTile(
                    award = a,
                    modifier = Modifier.weight(1f),
                    onClick = { shown = a },
                )
            }
            // A last row of one award gets two spacers and a row of two gets one. For example, 7
            // awards give rows of 3, 3 and 1, plus 2 spacers.
            repeat(3 - rowAwards.size) { Spacer(modifier = Modifier.weight(1f)) }
        }
    }
    // The dialog is composed only while shown is set; closing it sets shown back to null, which
    // removes it.
    shown?.let { selected -> AwardDetail(award = selected, onClose = { shown = null }) }
}

/**
 * The "How to earn" card for one award — opens when any treasure, locked or
 * unlocked, is tapped.
 *
 * Shows how to earn it ([AwardRules.how]); an unlocked award also shows when it
 * was found, a locked one how far along it is ([KirtiRewardsJson.progress]).
 * Tap OK to close.
 */
@Composable
private fun AwardDetail(award: KAward, onClose: () -> Unit) {
    // Dismissing outside the card or with back calls the same onClose as the OK button.
    Dialog(onDismissRequest = onClose) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(28.dp))
                .background(Color.White)
                .padding(Space.XL)
                .testTag("kirti-award-detail"),
            verticalArrangement = Arrangement.spacedBy(Space.S),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Unlocked awards show the server icon, with a medal when it is blank; locked ones
            // show a chest instead.
            if (award.unlocked) {
                Text(
                    text = award.icon.ifBlank { "🏅" },
                    style = MaterialTheme.typography.displayMedium,
                )
            } else {
                ChestSilhouette(iconSize = 80.dp)
            }

            // A locked award's real title is withheld, so the child doesn't see what the treasure
            // is.
            Text(
                text = if (award.unlocked) award.title else "Locked treasure",
                style = MaterialTheme.typography.titleLarge,
                color = BrandTokens.ink,
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center,
            )

            Eyebrow("How to earn it")
            Text(
                text = AwardRules.how(award),
                style = MaterialTheme.typography.titleMedium,
                color = BrandTokens.ink,
                textAlign = TextAlign.Center,
                modifier = Modifier.testTag("kirti-award-detail-how"),
            )

            if (award.unlocked) {
                // unlockedOn can return a blank string; the card then says "Found!" instead of
                // leaving an empty line.
                val dated = RewardsFormat.unlockedOn(award.unlockedAt)
                Text(
                    text = dated.ifBlank { "Found!" },
                    style = MaterialTheme.typography.bodyMedium,
                    color = BrandTokens.inkSoft,
                )
            } else {
                // A null progress shows nothing. Unlike the tile, a value of 0 still draws an
                // empty bar and "0% of the way there".
                val progress = KirtiRewardsJson.progress(award)
                if (progress != null) {
                    LinearProgressIndicator(
                        progress = { progress },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(10.dp)
                            .clip(RoundedCornerShape(5.dp)),
                        color = Color(0xFFE0A100),
                        trackColor = BrandTokens.lilac,
                    )
                    // toInt truncates, so 0.678 shows as 67%.
                    Text(
                        text = "${(progress * 100).toInt()}% of the way there",
                        style = MaterialTheme.typography.bodyMedium,
                        color = BrandTokens.inkSoft,
                    )
                }
            }

            PrimaryButton(
                "OK",
                onClick = onClose,
                modifier = Modifier.testTag("kirti-award-detail-ok"),
            )
        }
    }
}

/**
 * One treasure. Unlocked: icon, title, how it was earned and when it was found,
 * on a gold-edged card. Locked: a treasure chest with how to earn it, and a
 * little progress bar when some progress has been made.
 */
@Composable
private fun AwardTile(award: KAward, modifier: Modifier, onClick: () -> Unit) {
    // Computed once and used both in the visible text and in the accessibility description.
    val how = AwardRules.how(award)
    // clickable comes before padding in the chain, so the whole card, padding included, is the
    // touch target.
    Column(
        modifier = modifier
            .heightIn(min = 150.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(if (award.unlocked) Color(0xFFFFF4D6) else Color(0xFFF1EEF5))
            .border(
                width = 1.dp,
                color = if (award.unlocked) Color(0xFFE0A100) else BrandTokens.line,
                shape = RoundedCornerShape(18.dp),
            )
            .clickable(role = Role.Button, onClick = onClick)
            .padding(Space.S)
            .semantics(mergeDescendants = true) {
                // With mergeDescendants the tile is announced as one node. Its description carries
                // the locked or unlocked state and the how-to-earn text, and hides the title of a
                // locked award.
                contentDescription = if (award.unlocked) {
                    "${award.title}, unlocked. $how"
                } else {
                    "Locked treasure. $how"
                }
            }
            .testTag(if (award.unlocked) "kirti-award-unlocked" else "kirti-award-locked"),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // An unlocked tile shows icon, title, how it was earned and date; the texts are capped at
        // 2 and 3 lines to keep tiles in a row near the same height.
        if (award.unlocked) {
            Text(
                text = award.icon.ifBlank { "🏅" },
                style = MaterialTheme.typography.displaySmall,
            )
            Text(
                text = award.title,
                style = MaterialTheme.typography.labelLarge,
                color = BrandTokens.ink,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                maxLines = 2,
            )
            Text(
                text = how,
                style = MaterialTheme.typography.labelSmall,
                color = BrandTokens.ink,
                textAlign = TextAlign.Center,
                maxLines = 3,
                modifier = Modifier.testTag("kirti-award-how"),
            )
            // Unlike the detail card, a blank date is shown blank here, with no "Found!" fallback.
            val dated = RewardsFormat.unlockedOn(award.unlockedAt)
            Text(
                text = dated,
                style = MaterialTheme.typography.labelSmall,
                color = BrandTokens.inkSoft,
                textAlign = TextAlign.Center,
            )
        } else {
            // The locked tile uses a smaller chest (52.dp) than the detail card (80.dp).
            ChestSilhouette(iconSize = 52.dp)
            Text(
                text = how,
                style = MaterialTheme.typography.labelMedium,
                color = BrandTokens.inkSoft,
                textAlign = TextAlign.Center,
                maxLines = 3,
                modifier = Modifier.testTag("kirti-award-how"),
            )
            // A null or zero progress draws no bar, so a tile gains a bar only once some progress
            // exists.
            KirtiRewardsJson.progress(award)?.takeIf { it > 0f }?.let { progress ->
                LinearProgressIndicator(
                    progress = { progress },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(6.dp)
                        .clip(RoundedCornerShape(3.dp)),
                    color = Color(0xFFE0A100),
                    trackColor = Color.White,
                )
            }
        }
    }
}

// ── Draw & colour ───────────────────────────────────────────────────────────

/**
 * Draw & colour.
 *
 * Fetch a colouring task from the server, show the palette, have the buddy
 * say it aloud, then capture the drawing and send it for feedback. The result
 * shows stars, how the colours were used, and any spills.
 *
 * The drawing is captured through [rememberPageCapture], either by taking a
 * photo or by choosing one.
 */
@Composable
fun KirtiDrawScreen(childId: String, nav: NavHostController) {
    val ctx = LocalContext.current
    val api = remember { KirtiServices.api(ctx) }
    val voice = remember { KirtiServices.voice(ctx) }
    // Released on dispose; the effects and buttons below call speak and stop on this same
    // instance.
    DisposableEffect(Unit) { onDispose { voice.release() } }
    // Tied to the screen, not to an effect, so the rewards refresh started after a check keeps
    // going when that effect restarts.
    val scope = rememberCoroutineScope()
    val teacher = BuddyNames.of(childId, null)

    // Drives DrawContent; the effects below leave it on TASK, RESULT or ERROR once they finish.
    var stage by remember { mutableStateOf(DrawStage.LOADING) }
    var task by remember { mutableStateOf<KDrawingTask?>(null) }
    var result by remember { mutableStateOf<KDrawingResult?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var round by remember { mutableIntStateOf(0) } // bumping this starts a fresh drawing

    // Captured pages; each new one triggers the check below.
    val pages = remember { mutableStateListOf<PageDraft>() }

    /** Fetches the next colouring task and has the buddy say it aloud. */
    LaunchedEffect(round) {
        // Reset at the start of each round, so the previous result isn't shown and old pages can't
        // trigger a check.
        stage = DrawStage.LOADING
        result = null
        // Clearing pages changes its size, which restarts the check effect below; with an empty
        // list it returns at once.
        pages.clear()
        try {
            // On failure, task keeps the previous round's value; the ERROR stage hides it.
            val next = api.drawingStart(childId)
            task = next
            stage = DrawStage.TASK
            // Spoken after the stage switch, so the task is on screen while it is read aloud.
            if (next.say.isNotBlank()) voice.speak(next.say, onDone = {})
        } catch (e: KirtiApiException) {
            // A 404 gets its own message; other API errors use the exception's friendly text.
            error = if (e.code == 404) "Drawing time is coming soon!" else e.friendly
            stage = DrawStage.ERROR
        }
    }

    /**
     * For each new page: keep the drawing in My activities, check it against
     * the task's palette, and show the result.
     */
    LaunchedEffect(pages.size) {
        // Runs when pages grows after a capture, and also when it shrinks back to empty; the empty
        // case returns here.
        val draft = pages.lastOrNull() ?: return@LaunchedEffect
        // With no task loaded, the page is neither saved nor checked.
        val currentTask = task ?: return@LaunchedEffect
        stage = DrawStage.CHECKING
        // Stops any prompt still being spoken before the check starts.
        voice.stop()
        // Decode and encode off the main thread; a failed save leaves no saved id.
        val savedId = runCatching {
            // A null thumbnail ends the save with no id, so nothing is finished later; the check
            // below still runs.
            val bitmap = withContext(Dispatchers.IO) { makeThumbnail(draft) } ?: return@runCatching null
            // PNG encoding is CPU work, so it runs on Default instead of IO.
            val png = withContext(Dispatchers.Default) { encodePng(bitmap) }
            // The id returned here is the one finishActivity closes in the finally block; any
            // exception while saving becomes null through getOrNull.
            ActivityRepo.saveDrawing(
                ctx, childId, png,
                title = currentTask.title.ifBlank { "My drawing" },
                data = mapOf("prompt" to currentTask.title, "taskId" to currentTask.id,
                    "colours" to currentTask.palette.joinToString { it.name }),
            )
        }.getOrNull()
        // Stays empty unless the check succeeds, so a failed check finishes the saved activity
        // with no stats.
        var statsMetadata: Map<String, String> = emptyMap()
        try {
            // The upload is encoded from the same draft as the saved thumbnail.
            val upload = withContext(Dispatchers.IO) { encodePage(draft) }
            val checked = api.drawingCheck(currentTask.id, childId, upload)
            result = checked
            // Stars are clamped to 1..3 to match what DrawingFeedback shows: a server value of 0
            // is stored as "1", and 5 as "3".
            statsMetadata = mapOf("stars" to checked.stars.coerceIn(1, 3).toString(), "spills" to checked.spills)
            stage = DrawStage.RESULT
            if (checked.say.isNotBlank()) voice.speak(checked.say, onDone = {})
            // Launched in the screen scope, so the finally block doesn't wait for the refresh.
            scope.launch { fetchAndStoreRewards(api, childId) }
        } catch (e: KirtiApiException) {
            // Only KirtiApiException is caught; the finally block still runs for any other
            // exception.
            error = e.friendly
            stage = DrawStage.ERROR
        } finally {
            // Cleared so the same draft isn't checked again; the size change restarts this effect,
            // which then finds the list empty and returns.
            pages.clear()
            // NonCancellable lets the finish call complete even if this coroutine is cancelled
            // while it runs, as when the screen closes. The Result it returns is ignored.
            if (savedId != null) withContext(NonCancellable) { finishActivity(ctx, savedId, statsMetadata) }
        }
    }

    // Capture failures land in error, and the stage moves to ERROR so the message is shown.
    val capture = rememberPageCapture(pages) { error = it; stage = DrawStage.ERROR }

    ScreenFrame {
        TopRow("Draw & colour", onBack = { nav.popBackStack() })

        // onRetry clears the error and bumps round, which loads a new task instead of re-sending
        // the failed drawing; onAgain bumps round the same way.
        DrawContent(
            stage = stage,
            teacher = teacher,
            task = task,
            result = result,
            error = error,
            onShow = { capture.takePhoto(null) },
            onChoose = { capture.choose() },
            onSayAgain = {
                task?.say?.takeIf { it.isNotBlank() }?.let { voice.speak(it, onDone = {}) }
            },
            onAgain = { round++ },
            onHome = { nav.popBackStack() },
            onRetry = { error = null; round++ },
        )
    }
}

/** The drawing flow's body, switched on [stage]. */
@Composable
fun DrawContent(
    stage: DrawStage,
    teacher: String,
    task: KDrawingTask?,
    result: KDrawingResult?,
    error: String?,
    onShow: () -> Unit,
    onChoose: () -> Unit,
    onSayAgain: () -> Unit,
    onAgain: () -> Unit,
    onHome: () -> Unit,
    onRetry: () -> Unit,
) {
    // Each stage maps to one view; TASK and RESULT show nothing while their data is null.
    when (stage) {
        DrawStage.LOADING -> KirtiThinking("$teacher is choosing a picture…", 120.dp)
        // The fallback text covers an ERROR stage reached with no message set.
        DrawStage.ERROR -> ErrorCard(error ?: "Something went wrong.", onRetry)
        DrawStage.CHECKING -> KirtiThinking("$teacher is looking at your drawing…", 140.dp)
        DrawStage.TASK -> task?.let { t ->
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                BuddyFace(mood = BuddyMood.HAPPY, key = t.id, size = 110.dp)
            }
            Heading(
                t.title.ifBlank { "Let's colour!" },
                "Use these colours. $teacher tells you where each one goes.",
            )
            // The caption card appears only when the task has something to say.
            if (t.say.isNotBlank()) {
                CaptionCard(teacher = teacher, text = t.say)
            }
            // The palette the task asked for, one chip per colour.
            t.palette.forEach { c -> PaletteChip(name = c.name, hex = c.hex, where = c.where) }
            // The handler re-speaks the task prompt and does nothing when that prompt is blank.
            SecondaryButton("🔁 Say it again", onClick = onSayAgain)

            Text(
                text = "Colour your picture. Take your time! When it's finished, show it to $teacher.",
                style = MaterialTheme.typography.bodyLarge,
                color = BrandTokens.ink,
            )
            Text(
                text = "When you show it, your drawing is kept in My activities.",
                style = MaterialTheme.typography.bodyMedium,
                color = BrandTokens.inkSoft,
            )
            // onShow calls capture.takePhoto(null); the page it adds to the list is what starts
            // the check.
            PrimaryButton(
                "Show my drawing",
                onClick = onShow,
                modifier = Modifier.testTag("kirti-draw-show"),
            )
            SecondaryButton(
                "Choose a photo",
                onClick = onChoose,
                modifier = Modifier.testTag("kirti-draw-choose"),
            )
        }
        // feedback needs the result; task may be null and is used only for the palette and where
        // texts.
        DrawStage.RESULT -> result?.let { r -> DrawingFeedback(teacher, task, r, onAgain, onHome) }
    }
}

/** One "draw this colour here" chip: a colour swatch, its name, and its job. */
@Composable
private fun PaletteChip(name: String, hex: String, where: String, found: Boolean? = null) {
    // found is null in the task view, so no mark is drawn; the result view passes true or false.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(Color.White)
            .border(1.dp, BrandTokens.line, RoundedCornerShape(18.dp))
            .padding(Space.S)
            .semantics(mergeDescendants = true) {
                // With name "red", where "the apple" and found true, this reads "red for the
                // apple, found".
                contentDescription = name + (if (where.isNotBlank()) " for $where" else "") +
                    when (found) { true -> ", found"; false -> ", not found"; null -> "" }
            }
            .testTag("kirti-palette-chip"),
        horizontalArrangement = Arrangement.spacedBy(Space.M),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // hexColor turns a bad hex into a gray swatch instead of failing.
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(hexColor(hex))
                .border(1.dp, BrandTokens.line, CircleShape),
        )
        Column(modifier = Modifier.weight(1f)) {
            // Only the first character is capitalised for display; the description above uses name
            // as given.
            Text(
                text = name.replaceFirstChar { it.uppercase() },
                style = MaterialTheme.typography.titleMedium,
                color = BrandTokens.ink,
                fontWeight = FontWeight.Bold,
            )
            if (where.isNotBlank()) {
                Text(
                    text = where,
                    style = MaterialTheme.typography.bodyMedium,
                    color = BrandTokens.inkSoft,
                )
            }
        }
        // true shows a green check, false an empty circle, and null nothing.
        when (found) {
            true -> Text("✓", style = MaterialTheme.typography.titleLarge, color = Color(0xFF2E7D57), fontWeight = FontWeight.Bold)
            false -> Text("○", style = MaterialTheme.typography.titleLarge, color = BrandTokens.inkSoft)
            null -> Unit
        }
    }
}

/**
 * The check result: how many stars, the buddy's spoken feedback, which palette
 * colours were found, other colours used, and how much went outside the lines.
 */
@Composable
private fun DrawingFeedback(
    teacher: String,
    task: KDrawingTask?,
    result: KDrawingResult,
    onAgain: () -> Unit,
    onHome: () -> Unit,
) {
    // Clamped to 1..3 so the star row always has three symbols and the repeat counts are never
    // negative: 0 becomes 1, and 4 becomes 3.
    val stars = result.stars.coerceIn(1, 3)
    // Two or three stars make the buddy excited; one star keeps it happy.
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        BuddyFace(
            mood = if (stars >= 2) BuddyMood.EXCITED else BuddyMood.HAPPY,
            key = result,
            size = 110.dp,
        )
        HeartsBurst(trigger = result, height = 150.dp)
    }
    // With 2 stars this renders two filled stars and one empty one, and screen readers hear "2 of
    // 3 stars".
    Text(
        text = "⭐".repeat(stars) + "☆".repeat(3 - stars),
        style = MaterialTheme.typography.displaySmall,
        textAlign = TextAlign.Center,
        modifier = Modifier
            .fillMaxWidth()
            .semantics { contentDescription = "$stars of 3 stars" }
            .testTag("kirti-draw-stars"),
    )

    if (result.say.isNotBlank()) {
        CaptionCard(teacher = teacher, text = result.say)
    }

    Pastel(Color.White, Modifier.testTag("kirti-draw-feedback")) {
        Text(
            text = "Your colours",
            style = MaterialTheme.typography.titleMedium,
            color = BrandTokens.ink,
            fontWeight = FontWeight.Bold,
        )
        // Fall back to the task's own palette when the result lists no colours.
        val used = result.paletteUsed.ifEmpty {
            // In the fallback every colour is marked not found, since the result reported none.
            task?.palette?.map { KPaletteUse(it.name, it.hex, found = false) } ?: emptyList()
        }
        used.forEach { u ->
            val where = task?.palette?.firstOrNull { it.name.equals(u.name, ignoreCase = true) }?.where ?: ""
            PaletteChip(name = u.name, hex = u.hex, where = where, found = u.found)
        }

        // Colours used that were not in the task.
        val spills = result.offPalette.filter { it.share >= 0.01 }
        // Shares under 0.01 are dropped above, so tiny traces don't count; if none remain, the
        // section is skipped.
        if (spills.isNotEmpty()) {
            Text(
                text = "Other colours you used",
                style = MaterialTheme.typography.titleSmall,
                color = BrandTokens.ink,
                modifier = Modifier.padding(top = Space.S),
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(Space.S),
                verticalAlignment = Alignment.Top,
            ) {
                // At most six swatches are drawn; any colours beyond that are not shown.
                spills.take(6).forEach { s ->
                    Box(
                        modifier = Modifier
                            .size(28.dp)
                            .clip(CircleShape)
                            .background(hexColor(s.hex))
                            .border(1.dp, BrandTokens.line, CircleShape),
                    )
                }
            }
        }
        // Any value other than "none" or "few", blank included, gets the strongest note.
        val spillNote = when (result.spills) {
            "none" -> "✨ No colour outside the lines. So neat!"
            "few" -> "\uD83D\uDD8D\uFE0F A tiny bit went outside the lines. Nearly perfect!"
            else -> "\uD83D\uDD8D\uFE0F Some colour went outside the lines. Go slowly near the edges next time."
        }
        Text(
            text = spillNote,
            style = MaterialTheme.typography.bodyLarge,
            color = BrandTokens.ink,
            modifier = Modifier
                .padding(top = Space.S)
                .testTag("kirti-draw-spills"),
        )
    }

    // Bumps round, so a new task is fetched and the old result and pages are cleared.
    PrimaryButton("Draw another one", onClick = onAgain, modifier = Modifier.testTag("kirti-draw-again"))
    SecondaryButton("Back home", onClick = onHome)
}
