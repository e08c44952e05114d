package com.ralmeza.studybuddy.kirti.ui

import android.content.Context
import android.graphics.Bitmap
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ralmeza.studybuddy.AppViewModel
import com.ralmeza.studybuddy.R
import com.ralmeza.studybuddy.data.Mascot
import com.ralmeza.studybuddy.kirti.BuddyNames
import com.ralmeza.studybuddy.kirti.KirtiServices
import com.ralmeza.studybuddy.ui.BrandTokens
import com.ralmeza.studybuddy.ui.design.Eyebrow
import com.ralmeza.studybuddy.ui.design.Pastel
import com.ralmeza.studybuddy.ui.design.PrimaryButton
import com.ralmeza.studybuddy.ui.design.SecondaryButton
import com.ralmeza.studybuddy.ui.design.Space
import com.ralmeza.studybuddy.ui.design.TopBar
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// --- Helper: ViewModel access; null outside a ComponentActivity ---
@Composable
fun rememberAppViewModel(): AppViewModel? {
    // Any context that is not a ComponentActivity yields null. Where there is one, the view model
    // is scoped to the activity, so all screens share one instance.
    val activity = LocalContext.current as? ComponentActivity ?: return null
    return viewModel<AppViewModel>(viewModelStoreOwner = activity)
}

// --- Mascot (buddy-aware artwork) ---
@Composable
fun KirtiMascot(size: Dp = 160.dp, modifier: Modifier = Modifier) {
    // The artwork of the active buddy, drawn undecorated at its natural ratio.
    Image(
        painter = painterResource(buddyDrawable()),
        contentDescription = "${BuddyNames.of(null, null)}, your study buddy",
        modifier = modifier.size(size),
        contentScale = ContentScale.Fit,
    )
}

// Drawable for the active mascot.
fun buddyDrawable(): Int =
    if (BuddyNames.activeMascot == Mascot.BOY) R.drawable.mascot_boy else R.drawable.mascot_girl

// --- Caption card (spoken caption, big text) ---
@Composable
fun CaptionCard(teacher: String, text: String, color: Color = BrandTokens.lilac) {
    Pastel(color, Modifier.testTag("kirti-caption")) {
        Eyebrow(teacher)
        // A blank caption shows an ellipsis instead of an empty line.
        Text(
            text.ifBlank { "…" },
            style = MaterialTheme.typography.titleLarge,
            color = BrandTokens.ink,
        )
    }
}

// --- Top row: back + title ---
@Composable
fun TopRow(title: String, onBack: () -> Unit) {
    TopBar(title, null, onBack)
}

// --- Busy indicator with a kid-friendly message ---
@Composable
fun Busy(label: String) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = Space.XL),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Space.M),
    ) {
        CircularProgressIndicator(color = BrandTokens.action)
        Text(label, style = MaterialTheme.typography.bodyLarge, color = BrandTokens.ink,
            modifier = Modifier.testTag("kirti-busy"))
    }
}

// --- Error card (kid-friendly, with retry) ---
@Composable
fun ErrorCard(message: String, onRetry: (() -> Unit)? = null) {
    Pastel(BrandTokens.peach) {
        Text(message, style = MaterialTheme.typography.bodyLarge, color = BrandTokens.ink)
        if (onRetry != null) {
            SecondaryButton(label = "Try again", onClick = onRetry)
        }
    }
}

// --- Page capture (multi-page): camera, file/PDF picker, document scanner ---
class PageCapture(
    val takePhoto: (replaceIndex: Int?) -> Unit,
    /** Pick images or PDFs from the phone. */
    val choose: () -> Unit,
    val scan: (() -> Unit)?, // null when no document scanner is available
)

@Composable
fun rememberPageCapture(pages: MutableList<PageDraft>, onError: (String) -> Unit): PageCapture {
    val ctx = LocalContext.current
    // the file the camera writes the next photo into
    var pending by rememberSaveable { mutableStateOf<File?>(null) }
    // index of the page being retaken; null when a new page is added
    var replacing by rememberSaveable { mutableStateOf<Int?>(null) }

    val takeLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val file = pending
        // Pending is cleared before anything else, so each camera result consumes its file exactly
        // once.
        pending = null
        // A photo is kept only when the camera reports success and actually wrote bytes. A missing
        // or zero-length file is dropped without an error.
        if (ok && file != null && file.length() > 0L) {
            val draft = PageDraft(file, "image/jpeg")
            val at = replacing
            // The retake index is checked against the list as it is now, because a page may have
            // been removed while the camera was open. An index that is out of range appends the
            // photo instead of throwing.
            if (at != null && pages.indices.contains(at)) pages[at] = draft else pages.add(draft)
        }
        replacing = null // a cancelled camera launch must not leave a retake armed
    }
    val fileLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        var failed = 0
        uris.forEach { uri ->
            val page = Pages.copyIn(ctx, uri)
            if (page != null) pages.add(page) else failed++
        }
        // Files that can't be read are skipped, and the user is told.
        if (failed > 0) onError("Only photos and PDFs can be added.")
    }

    val takePhoto: (Int?) -> Unit = { replaceAt ->
        try {
            val f = Pages.newPhotoFile(ctx)
            // Both values are set before launching, because the result callback reads them to
            // decide where the photo goes.
            pending = f
            replacing = replaceAt
            takeLauncher.launch(Pages.uriFor(ctx, f))
        } catch (_: Throwable) {
            onError("The camera could not be opened.")
        }
    }
    val choose = {
        try {
            // The picker is limited to PDFs and images. Any throw from launch is reported instead
            // of crashing.
            fileLauncher.launch(arrayOf("application/pdf", "image/*"))
        } catch (_: Throwable) {
            onError("No file picker on this phone.")
        }
    }
    /**
     * The plain camera path, adding a new page, is handed to the scanner setup.
     */
    val scan = rememberDocScan(pages, onError) { takePhoto(null) }
    /**
     * The capture object is rebuilt only when the page list or the scanner's availability changes.
     * Its lambdas read the pending and replacing state through delegates, so later values are
     * still seen without rebuilding.
     */
    return remember(pages, scan != null) { PageCapture(takePhoto, choose, scan) }
}

@Composable
fun PageReview(pages: MutableList<PageDraft>, capture: PageCapture) {
    pages.forEachIndexed { i, p ->
        val bmp by androidx.compose.runtime.produceState<Bitmap?>(null, p) {
            value = withContext(Dispatchers.IO) { pageThumbnail(p) }
        }
        // A PDF's page count is read off the main thread; an image counts as one page.
        val pdfPages by androidx.compose.runtime.produceState(1, p) {
            value = if (p.mime == "application/pdf") withContext(Dispatchers.IO) { pdfPageCount(p) } else 1
        }
        Pastel(Color.White, Modifier.testTag("kirti-page-$i")) {
            val header = if (p.mime == "application/pdf")
                "Page ${i + 1} of ${pages.size} · PDF, $pdfPages page(s)"
            else
                "Page ${i + 1} of ${pages.size}"
            Eyebrow(header)
            // Until the thumbnail loads, or if it fails, only the header is shown.
            bmp?.let {
                Image(
                    it.asImageBitmap(), contentDescription = "Page ${i + 1}",
                    Modifier.fillMaxWidth().height(220.dp)
                        .clip(RoundedCornerShape(Space.buttonRadius)),
                    contentScale = ContentScale.Fit,
                )
            }
            // Only a photo page can be retaken.
            Row(horizontalArrangement = Arrangement.spacedBy(Space.S), verticalAlignment = Alignment.Top) {
                if (p.mime != "application/pdf") {
                    SecondaryButton("Retake this page", Modifier.weight(1f), false) { capture.takePhoto(i) }
                }
                // Removal is by index, which shifts every later page's number on the next
                // composition.
                SecondaryButton("Remove", Modifier.weight(1f), false) { pages.removeAt(i) }
            }
        }
    }
}

private fun addSamplePage(pages: MutableList<PageDraft>, ctx: Context, lines: List<String>) {
    pages.add(Pages.samplePage(ctx, lines))
}

// --- The ways to get pages in: document scanner (where available), camera, and the phone's files. ---
@Composable
fun CaptureButtons(
    pages: MutableList<PageDraft>,
    capture: PageCapture,
    sampleLines: List<String>,
    chooseLabel: String = "Choose PDF or image",
) {
    val ctx = LocalContext.current
    val scan = capture.scan

    // The document scanner comes first where it exists; without it, the plain camera takes the primary slot.
    if (scan != null) {
        // Labels switch from "first page" wording to "add another" once any page exists.
        PrimaryButton(if (pages.isEmpty()) "📄 Scan the page" else "+ Scan another page", Modifier.testTag("kirti-scan")) { scan.invoke() }
        SecondaryButton(if (pages.isEmpty()) "Take a normal photo" else "+ Add a page (photo)", Modifier.testTag("kirti-take-photo")) { capture.takePhoto(null) }
    } else {
        PrimaryButton(if (pages.isEmpty()) "Take photo" else "+ Add a page (photo)", Modifier.testTag("kirti-take-photo")) { capture.takePhoto(null) }
    }
    SecondaryButton(chooseLabel, Modifier.testTag("kirti-choose")) { capture.choose() }
}

// --- A page stored on the server (by page id), not a drafted file. ---
@Composable
fun ServerPage(api: com.ralmeza.studybuddy.kirti.KirtiApi, homeworkId: String, pageId: String, label: String,
               modifier: Modifier = Modifier, onOpen: (Bitmap) -> Unit) {
    // The bitmap reloads only when the homework or page id changes.
    val bmp by androidx.compose.runtime.produceState<Bitmap?>(null, homeworkId, pageId) {
        value = withContext(Dispatchers.IO) { loadPageBitmap(api, homeworkId, pageId) }
    }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(Space.XS), horizontalAlignment = Alignment.Start) {
        Text(label, style = MaterialTheme.typography.labelLarge, color = BrandTokens.ink)
        // The tap target stays disabled until the bitmap has loaded.
        Box(
            Modifier.fillMaxWidth().height(240.dp).clip(RoundedCornerShape(Space.buttonRadius))
                .background(Color.White)
                .clickable(enabled = bmp != null) { bmp?.let(onOpen) }
                .semantics { contentDescription = "$label, tap to zoom" },
            contentAlignment = Alignment.Center,
        ) {
            val b = bmp
            if (b == null) Text("Loading…", color = BrandTokens.ink)
            else Image(b.asImageBitmap(), contentDescription = null,
                Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
        }
    }
}

// --- A shared picture of one question. Nulls draw nothing, so a text-only question is
// unchanged. onZoom is null where the caller does not want zoom. ---
@Composable
fun QuestionPicture(api: com.ralmeza.studybuddy.kirti.KirtiApi, homeworkId: String,
                    questionId: String?, imageUrl: String?, modifier: Modifier = Modifier,
                    maxHeight: Dp = 200.dp, pictureDescription: String = "Question picture",
                    onZoom: ((Bitmap) -> Unit)? = null) {
    // Nothing is drawn, and nothing is fetched, unless both an id and a URL are present.
    if (questionId.isNullOrBlank() || imageUrl.isNullOrBlank()) return
    // The cached bitmap is the initial value, so a picture seen before appears on the first frame
    // with no loading gap.
    val bmp = androidx.compose.runtime.produceState<Bitmap?>(
        QuestionPics.get(imageUrl), homeworkId, questionId, imageUrl
    ) {
        // Cache first; a freshly fetched picture is cached for next time.
        value = QuestionPics.get(imageUrl)
        if (value != null) return@produceState
        value = withContext(Dispatchers.IO) {
            questionBitmap(api, homeworkId, questionId)
        }?.also { QuestionPics.put(imageUrl, it) }
    }.value ?: return
    // Tapping hands the picture to onZoom.
    Box(
        modifier.fillMaxWidth().height(maxHeight).clip(RoundedCornerShape(Space.buttonRadius))
            .background(Color.White).clickable(enabled = onZoom != null) { onZoom?.invoke(bmp) }
            .semantics { contentDescription = pictureDescription }
            .testTag("kirti-question-picture"),
        contentAlignment = Alignment.Center,
    ) {
        Image(
            bmp.asImageBitmap(), contentDescription = null, modifier = Modifier.fillMaxSize().padding(Space.XS),
            contentScale = ContentScale.Fit,
        )
    }
}

// The same question-picture fetch, returned as a bitmap for callers that place it themselves.
// Uses the shared QuestionPics cache.
@Composable
fun rememberQuestionBitmap(api: com.ralmeza.studybuddy.kirti.KirtiApi, homeworkId: String,
                            questionId: String?, imageUrl: String?): Bitmap? =
    androidx.compose.runtime.produceState(
        imageUrl?.let { QuestionPics.get(it) }, homeworkId, questionId, imageUrl,
    ) {
        // These checks sit inside the producer because this function must still return a value.
        // Blank input gives null.
        if (questionId.isNullOrBlank() || imageUrl.isNullOrBlank()) { value = null; return@produceState }
        // The cache is checked again when the producer runs, since another caller may have filled
        // it after the initial value was read.
        value = QuestionPics.get(imageUrl)
        if (value != null) return@produceState
        value = withContext(Dispatchers.IO) {
            questionBitmap(api, homeworkId, questionId)
        }?.also { QuestionPics.put(imageUrl, it) }
    }.value

// --- A shared question card: the question's text plus, when it has one, its picture.
// Draws nothing when both are missing. ---
@Composable
fun QuestionCard(api: com.ralmeza.studybuddy.kirti.KirtiApi, homeworkId: String,
                 questionId: String?, title: String, text: String?, imageUrl: String?,
                 modifier: Modifier = Modifier, maxHeight: Dp = 180.dp,
                 onZoom: ((Bitmap) -> Unit)? = null) {
    // The card is skipped when there is neither text nor a picture URL. Text alone still shows,
    // and the picture then draws nothing.
    if (text.isNullOrBlank() && imageUrl.isNullOrBlank()) return
    Pastel(Color.White, modifier.testTag("kirti-question-card")) {
        Eyebrow(title)
        text?.takeIf { it.isNotBlank() }?.let {
            Text(it, style = MaterialTheme.typography.titleMedium, color = BrandTokens.ink,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.testTag("kirti-question-text"))
        }
        QuestionPicture(api, homeworkId, questionId, imageUrl, maxHeight = maxHeight,
            pictureDescription = "Picture of $title from the worksheet", onZoom = onZoom)
    }
}

// --- The reading view. `progress` is the server's report (null while sending or before the
// first report). ---
@Composable
fun ReadingProgress(teacher: String, progress: com.ralmeza.studybuddy.kirti.KReadProgress?, sending: Boolean = false) {
    // While the pages are still being sent the bar is indeterminate; after that it shows the
    // server's percent (5 until one is reported).
    val who = if (sending) "Sending your pages to $teacher…" else "$teacher is reading your homework…"
    KirtiThinking(who, 140.dp)
    // While sending there is no percent, so the bar is indeterminate. Otherwise the percent is
    // clamped to 0..100 and falls back to 5. For example, 140 shows as a full bar and -3 as an
    // empty one.
    val pct = if (sending) null else (progress?.percent?.coerceIn(0, 100) ?: 5)
    if (pct == null) {
        androidx.compose.material3.LinearProgressIndicator(
            modifier = Modifier.fillMaxWidth().height(10.dp).clip(RoundedCornerShape(5.dp)).testTag("kirti-read-bar"),
            color = BrandTokens.action,
        )
    } else {
        androidx.compose.material3.LinearProgressIndicator(
            progress = { pct / 100f },
            modifier = Modifier.fillMaxWidth().height(10.dp).clip(RoundedCornerShape(5.dp)).testTag("kirti-read-bar"),
            color = BrandTokens.action, trackColor = BrandTokens.line,
        )
    }
    Text(
        com.ralmeza.studybuddy.kirti.KirtiRules.readingLine(progress, sending),
        modifier = Modifier.testTag("kirti-read-label"),
        style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold,
        color = BrandTokens.ink,
    )
    // Optional detail line and time estimate, shown only when present.
    progress?.detail?.takeIf { it.isNotBlank() }?.let {
        Text(
            it, style = MaterialTheme.typography.bodyMedium,
            color = BrandTokens.ink,
        )
    }
    // readingEta returning null means no estimate line is shown.
    com.ralmeza.studybuddy.kirti.KirtiRules.readingEta(progress)?.let {
        Text(
            it, style = MaterialTheme.typography.bodyMedium,
            color = BrandTokens.inkSoft,
        )
    }
}

// --- Fullscreen zoom: pinch / drag ---
@Composable
fun ZoomDialog(bitmap: Bitmap, onClose: () -> Unit) {
    // The zoom and pan state lives only as long as this dialog is composed, so each opening starts
    // at 1x and centred.
    var scale by remember { mutableFloatStateOf(1f) }
    var offsetX by remember { mutableFloatStateOf(0f) }
    var offsetY by remember { mutableFloatStateOf(0f) }
    val state = rememberTransformableState { zoom, pan, _ ->
        scale = (scale * zoom).coerceIn(1f, 6f)
        offsetX += pan.x; offsetY += pan.y
    }
    Dialog(
        onDismissRequest = onClose,
        // Full width, not the platform's default dialog width.
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // The black backdrop fills the whole screen behind the fitted image.
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            Image(
                bitmap.asImageBitmap(), contentDescription = "Zoomed sheet",
                Modifier.fillMaxSize().transformable(state).graphicsLayer(
                    scaleX = scale, scaleY = scale, translationX = offsetX, translationY = offsetY,
                ),
                contentScale = ContentScale.Fit,
            )
            // Close button pinned to the top end, drawn over the image.
            TextButton(onClose, Modifier.align(Alignment.TopEnd).padding(Space.L)) {
                Text("✕  Close", fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

// --- Parent area: behind the parent PIN. Open straight away when no PIN is set or there is
// no view model. ---
@Composable
fun ParentOnly(onExit: (() -> Unit)? = null, content: @Composable () -> Unit) {
    val model = rememberAppViewModel()
    // Once through the gate, stay in for the whole session.
    var unlocked by remember { mutableStateOf(KirtiServices.parentUnlocked || model == null || model.state.value.parentPin == null) }
    if (unlocked) { content(); return }

    var pin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    Box(Modifier.testTag("kirti-parent-pin")) {
        com.ralmeza.studybuddy.ui.design.P10ParentGate(
            pin.length,
            com.ralmeza.studybuddy.ui.design.GateMode.UNLOCK,
            error,
            { k ->
                pin = if (k == "⌫") pin.dropLast(1) else (pin + k).take(4)
                if (pin.length == 4) {
                    // The PIN is checked only when four digits are in. Success sets the
                    // session-wide flag as well as the local one. Any other outcome, including a
                    // null model, shows the error.
                    if (model != null && model.verifyParentPin(pin)) { KirtiServices.parentUnlocked = true; unlocked = true } else error = "That PIN is not right. Try again."
                    // The entry is cleared after every four-digit attempt, right or wrong, so the
                    // next try starts from an empty pad.
                    pin = ""
                }
            },
            null,
            onExit,
            null,
        )
    }
}
