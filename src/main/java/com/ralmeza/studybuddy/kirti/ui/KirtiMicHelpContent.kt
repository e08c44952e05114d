/*
 * Renders the fallback for an unusable microphone inside the caller's column: a heading, a message
 * naming the teacher, and two buttons. One clears the caller's showMicHelp state and switches the
 * controller to typed input. The other opens the system settings page for this app.
 */
package com.ralmeza.studybuddy.kirti.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

import com.ralmeza.studybuddy.kirti.KirtiSessionController
import com.ralmeza.studybuddy.ui.BrandTokens
import com.ralmeza.studybuddy.ui.design.SecondaryButton

/** Microphone help: offers touch input or opens the app's settings page. */
@Composable
fun ColumnScope.KirtiMicHelpContent(
    teacherName: String,
    controller: KirtiSessionController,
    context: Context,
    showMicHelp: MutableState<Boolean>,
) {
    Text("Let's use touch", style = MaterialTheme.typography.titleMedium, color = BrandTokens.ink, fontWeight = FontWeight.SemiBold)
    Text("$teacherName cannot hear you just yet. You can still type your answers. A grown-up can turn on the microphone.", color = BrandTokens.ink)
    SecondaryButton("Use touch instead") {
        // The flag is cleared first, so it is already false when typeInstead runs.
        showMicHelp.value = false
        controller.typeInstead()
    }
    SecondaryButton("Ask a grown-up") {
        // FLAG_ACTIVITY_NEW_TASK is added because the passed context need not be an Activity.
        context.startActivity(
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.packageName, null),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}
