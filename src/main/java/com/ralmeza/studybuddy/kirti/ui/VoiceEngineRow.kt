package com.ralmeza.studybuddy.kirti.ui

import android.content.Intent
import android.speech.tts.TextToSpeech
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import com.ralmeza.studybuddy.kirti.voice.AndroidTtsVoice
import com.ralmeza.studybuddy.kirti.voice.TtsStatus
import com.ralmeza.studybuddy.kirti.voice.VoskModelState
import com.ralmeza.studybuddy.kirti.voice.VoskModels
import com.ralmeza.studybuddy.ui.BrandTokens
import com.ralmeza.studybuddy.ui.design.Pastel
import com.ralmeza.studybuddy.ui.design.SecondaryButton

// Status row for the offline voice pieces: the listening model and the TTS
// voice. Hidden once both are in place, unless forceShow is set. The line
// text lives in VoiceEngineText.
@Composable
fun VoiceEngineRow(forceShow: Boolean = false, child: Boolean = false) {
    val context = LocalContext.current
    val model by VoskModels.state.collectAsState()
    val ttsStatus by AndroidTtsVoice.status.collectAsState()

    // Keyed on Unit, so the refresh runs once when the row enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { VoskModels.refresh(context) }

    val modelReady = model is VoskModelState.Ready
    val ttsMissing = ttsStatus == TtsStatus.MISSING_DATA
    // Hidden only when the model is Ready and TTS data is not reported missing; any other TTS
    // status counts as fine. The refresh above still runs while the row is hidden.
    if (modelReady && !ttsMissing && !forceShow) return
    Pastel(BrandTokens.lilac, Modifier.testTag("voice-engine-row")) {
        Text(
            "Your buddy's voice",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            color = BrandTokens.ink,
        )
        Text(
            VoiceEngineText.line(model),
            style = MaterialTheme.typography.bodyMedium,
            color = BrandTokens.ink,
        )
        // Bound to a local so the smart casts to each state work; the delegated property can't be
        // smart-cast.
        when (val s = model) {
            is VoskModelState.Downloading -> {
                // Determinate bar when the size is known, indeterminate otherwise.
                val shown = s.fraction
                // shown is a local val so the progress lambda reads a fixed non-null Float.
                if (shown != null) {
                    LinearProgressIndicator(
                        progress = { shown },
                        modifier = Modifier.fillMaxWidth(),
                    )
                } else {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
            }
            is VoskModelState.Unpacking ->
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            is VoskModelState.Failed, VoskModelState.Missing ->
                // Lets the parent start the download right away instead of waiting for a retry.
                SecondaryButton(
                    "Download now (40 MB)",
                    childTarget = child,
                ) { VoskModels.download(context) }
            else -> Unit // Queued / Ready: nothing extra to show
        }
        // Shown for every state short of Ready, including Failed.
        if (!modelReady) Text(
            "Until then children can answer by touch.",
            style = MaterialTheme.typography.bodySmall,
            color = BrandTokens.inkSoft,
        )
        // The TTS voice is absent on this phone: offer the system install screen.
        if (ttsMissing) {
            Text(
                "This phone needs the Indian English voice for your buddy to speak.",
                style = MaterialTheme.typography.bodyMedium,
                color = BrandTokens.ink,
            )
            SecondaryButton(
                "Install the voice",
                childTarget = child,
            ) {
                // Failures to launch the installer are ignored.
                runCatching {
                    // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context;
                    // runCatching covers a phone with no app handling the install intent.
                    context.startActivity(
                        Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                }
            }
        }
    }
}
