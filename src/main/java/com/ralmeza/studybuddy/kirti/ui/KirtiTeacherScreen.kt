/*
 * Shows a parent-facing Compose screen for one child's study buddy: it loads the buddy's name and
 * stored profile, lets the parent edit name, pace, fix-up threshold and notes, and writes them
 * back. A keyed effect fetches the teacher and profile into remembered state, and the form
 * controls edit that state directly. Save runs in a coroutine that writes the name first and the
 * profile second. The offline listening model's status comes from the shared `VoskModels.state`
 * flow, and the voice helper is released when the screen leaves composition.
 */
package com.ralmeza.studybuddy.kirti.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.ralmeza.studybuddy.kirti.BuddyNames
import com.ralmeza.studybuddy.kirti.KMemoryItem
import com.ralmeza.studybuddy.kirti.KProfile
import com.ralmeza.studybuddy.kirti.KirtiApiException
import com.ralmeza.studybuddy.kirti.KirtiServices
import com.ralmeza.studybuddy.kirti.LikesSync
import com.ralmeza.studybuddy.kirti.voice.VoskModelState
import com.ralmeza.studybuddy.kirti.voice.VoskModels
import com.ralmeza.studybuddy.ui.BrandTokens
import com.ralmeza.studybuddy.ui.design.*
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/**
 * Parent-side buddy settings for one child: name, pace, fix-up threshold,
 * notes and the offline listening model.
 */
@Composable
fun KirtiTeacherScreen(childId: String, nav: NavHostController) {
    val ctx = LocalContext.current
    val api = remember { KirtiServices.api(ctx) }
    val scope = rememberCoroutineScope()
    val voice = remember { KirtiServices.voice(ctx) }
    // `DisposableEffect(Unit)` runs once per time the screen enters composition, so the remembered
    // voice is released exactly when the screen is removed.
    DisposableEffect(Unit) { onDispose { voice.release() } }
    val root = rememberAppViewModel()
    // `root` may be null, which leaves `family` null and makes `childName` fall back to "your
    // child".
    val family = root?.state?.collectAsState()?.value
    val childName = family?.children?.firstOrNull { it.id == childId }?.name ?: "your child"

    var loaded by remember { mutableStateOf(false) }
    // Starts from `BuddyNames.of(childId, null)` so the field has a value before the fetch
    // replaces it.
    var buddyName by remember { mutableStateOf(BuddyNames.of(childId, null)) }
    // The profile round-trips whole so fields edited on other screens survive the save.
    var profile by remember { mutableStateOf(KProfile()) }
    var notes by remember { mutableStateOf("") }
    var pace by remember { mutableStateOf("normal") }
    // Matches the 80 fallback used when the stored preference is missing, so the slider shows the
    // same value before and after loading.
    var threshold by remember { mutableFloatStateOf(80f) }
    val memory = remember { mutableStateListOf<KMemoryItem>() }
    var message by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }
    val voskState by VoskModels.state.collectAsState()

    // Keyed on `childId`, so the fetch reruns if the screen is reused for another child. Auth and
    // the model refresh happen before any API call. `loaded` becomes true only if both the teacher
    // and profile calls succeed; after a `KirtiApiException` it stays false and only `message` is
    // set.
    LaunchedEffect(childId) {
        KirtiServices.ensureAuth(root?.state?.value?.familyId)
        VoskModels.refresh(ctx)
        try {
            buddyName = BuddyNames.of(childId, api.teacher(childId).name)
            val p = api.profile(childId)
            profile = p
            notes = p.notes ?: ""
            // A missing or non-primitive value gives "normal". For the threshold, a primitive that
            // does not parse as a double also gives 80.
            pace = (p.preferences["pace"] as? JsonPrimitive)?.content ?: "normal"
            threshold = ((p.preferences["fixupThreshold"] as? JsonPrimitive)
                ?.doubleOrNull ?: 80.0).toFloat()
            loaded = true
        } catch (e: KirtiApiException) {
            message = e.friendly
        }
    }

    ScreenFrame {
        TopRow("Buddy settings") { nav.popBackStack() }

        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Space.L)) {
            KirtiMascot(96.dp)
            Heading(buddyName, "$childName's study buddy. Never gives answers, only clues.")
        }

        message?.let { m -> Pastel(BrandTokens.peach) { Text(m, color = BrandTokens.ink) } }

        // The spinner shows only while nothing has loaded and no error is set; after a failure the
        // error message replaces it.
        if (!loaded && message == null) Busy("Loading…")

        // ---- Identity ----
        Eyebrow("Buddy's name (empty = the chosen buddy's own name)")
        OutlinedTextField(
            value = buddyName,
            onValueChange = { buddyName = it.take(30) },
            modifier = Modifier.fillMaxWidth().testTag("kirti-name"),
            label = { Text("Buddy name") },
            singleLine = true,
        )
        // Speaks the name currently typed in the field, even if it has not been saved yet.
        SecondaryButton("Hear her voice", Modifier, false, onClick = {
            voice.speak("Hi $childName! I'm $buddyName. Let's do your homework together, one question at a time.") {}
        })
        Text(LikesSync.sectionTitle(childName) + ": set them in Subjects & preferences.",
            color = BrandTokens.inkSoft, style = MaterialTheme.typography.bodyMedium)

        // ---- Tuning ----
        Eyebrow("Pace")
        Row(horizontalArrangement = Arrangement.spacedBy(Space.S),
            verticalAlignment = Alignment.Top) {
            // Selection is a plain string comparison, so a stored pace outside these three selects
            // no pill. That value is still sent on save unless the parent picks one.
            listOf("gentle", "normal", "brisk").forEach { p ->
                Pill(
                    p.replaceFirstChar { it.uppercase() },
                    selected = pace == p, onClick = { pace = p },
                )
            }
        }

        Eyebrow("Offer a fix-up round below ${threshold.toInt()}%")
        Slider(
            value = threshold,
            onValueChange = { threshold = (it / 5).toInt() * 5f },
            valueRange = 50f..100f,
            modifier = Modifier.testTag("kirti-threshold"),
        )

        Eyebrow("Notes for $buddyName")
        OutlinedTextField(
            value = notes, onValueChange = { notes = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Anything she should remember about your child…") },
            minLines = 2,
        )

        if (saving) {
            Busy("Saving…")
        } else {
            PrimaryButton("Save", Modifier.testTag("kirti-save"), loaded, false,
                onClick = {
                    saving = true
                    scope.launch {
                        // `saving` was set before launch, so the Save button is hidden and cannot
                        // be pressed again until `finally` clears it. If the name call throws, the
                        // profile is not written.
                        try {
                            // A blank name falls back to the buddy's default name.
                            val entered = buddyName.trim()
                            // The trimmed text is what is sent. The shown name is then rebuilt
                            // from the server's reply rather than from the input.
                            val kept = (if (entered.isBlank()) BuddyNames.of(childId, null) else entered)
                            val t = api.setTeacherName(childId, kept)
                            buddyName = BuddyNames.of(childId, t.name)
                            // Pace and threshold are written over whatever the re-read preferences
                            // hold for those keys.
                            val prefs = JsonObject(mapOf(
                                "pace" to JsonPrimitive(pace),
                                "fixupThreshold" to JsonPrimitive(threshold.toInt()),
                            ))
                            // Re-read just before saving so edits made elsewhere
                            // since the fetch survive; fall back to the local copy.
                            val base = runCatching { api.profile(childId) }.getOrElse { profile }
                            // In map `+` the right side wins: pace and fixupThreshold override the
                            // re-read copy, while every other key from the server is kept.
                            val saved = api.saveProfile(childId, base.copy(
                                preferences = JsonObject(base.preferences + prefs),
                                notes = notes.trim().ifBlank { null }))
                            // Keeping the server's saved copy means a later save whose re-read
                            // fails falls back to this latest profile, not to the one loaded at
                            // start.
                            profile = saved
                            message = "Saved."
                        } catch (e: KirtiApiException) {
                            message = e.friendly
                        } finally { saving = false }
                    }
                })
        }

        // ---- Voice model ----
        Eyebrow("Offline listening")
        ModelStatus(voskState)
        // `Downloading` is a type check while `Unpacking` is an equality check. The download
        // button appears for every other state, including after an error.
        if (!(voskState is VoskModelState.Ready ||
            voskState is VoskModelState.Downloading || voskState == VoskModelState.Unpacking)) {
            SecondaryButton("Download offline listening (40 MB)", Modifier, false,
                onClick = { VoskModels.download(ctx) })
        }

    }
}
