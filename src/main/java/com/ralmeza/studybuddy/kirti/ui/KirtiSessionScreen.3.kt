package com.ralmeza.studybuddy.kirti.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.ralmeza.studybuddy.BuildConfig
import com.ralmeza.studybuddy.kirti.KirtiPhase
import com.ralmeza.studybuddy.ui.BrandTokens
import com.ralmeza.studybuddy.ui.design.clickableCard
import java.io.File

@Composable
private fun MicButton(phase: KirtiPhase, onClick: () -> Unit) {
    // Only LISTENING shows the active colour and the stop label; every other phase looks idle.
    val listening = phase == KirtiPhase.LISTENING
    val shape = CircleShape
    Box(
        modifier = Modifier
            .size(64.dp)
            .clip(shape)
            .background(if (listening) BrandTokens.action else BrandTokens.lilac)
            .clickableCard(onClick)
            .semantics {
                contentDescription = if (listening) "Listening — tap to stop" else "Tap to talk"
                role = Role.Button
            }
            .testTag("kirti-mic"),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            "🎤",
            color = if (listening) Color.White else BrandTokens.ink,
            style = MaterialTheme.typography.headlineSmall,
        )
    }
}

/** Debug-only hands-free drive via the `DEBUG_SAY` broadcast. */
@Composable
private fun DebugReceiver(model: KirtiSessionViewModel) {
    // Release builds return before registering anything.
    if (!BuildConfig.DEBUG) return
    val context = androidx.compose.ui.platform.LocalContext.current
    // Keyed on model, so a new view model disposes the old receiver and registers a fresh one.
    DisposableEffect(model) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                // Broadcasts without a "text" extra are ignored.
                intent.getStringExtra("text")?.let { model.say(it) }
            }
        }
        // Exported so that broadcasts sent from outside the app, such as from the shell, can reach
        // this receiver.
        androidx.core.content.ContextCompat.registerReceiver(
            context,
            receiver,
            android.content.IntentFilter("com.ralmeza.studybuddy.DEBUG_SAY"),
            androidx.core.content.ContextCompat.RECEIVER_EXPORTED,
        )
        onDispose { context.unregisterReceiver(receiver) }
    }
}

/** Resolves a WAV path the device can read: the path as given first, then a file
 *  of the same name in the external-files dir. */
internal fun resolveWav(context: Context, path: String): File {
    val primary = File(path)
    if (primary.canRead()) return primary
    // getExternalFilesDir can return null when shared storage is unavailable. Only the file name
    // is kept; the directories in path are dropped.
    val ext = context.getExternalFilesDir(null)?.let { File(it, primary.name) }
    if (ext != null && ext.canRead()) return ext
    // Throws IllegalStateException. The message names the external path to push to, or "null" when
    // there is no external dir.
    error("cannot read $path (grant storage or push to ${ext?.absolutePath})")
}
