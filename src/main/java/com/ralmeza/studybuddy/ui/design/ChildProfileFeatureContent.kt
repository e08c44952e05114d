/*
 * Builds a child's profile panel: a round photo or mascot, two buttons that start camera or
 * gallery pickers, a progress card filled from the summary, and a status line. The caller owns
 * both launchers and their results, so this composable only starts them and redraws from whatever
 * bitmap it is given.
 */
package com.ralmeza.studybuddy.ui.design

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.ralmeza.studybuddy.data.ChildProfile
import com.ralmeza.studybuddy.tutor.ProgressSummary
import com.ralmeza.studybuddy.ui.BrandTokens

@Composable
internal fun ColumnScope.ChildProfileFeatureContent(
    child: ChildProfile,
    bitmap: ImageBitmap?,
    camera: ManagedActivityResultLauncher<Uri, Boolean>,
    context: Context,
    childId: String,
    gallery: ManagedActivityResultLauncher<String, Uri?>,
    summary: ProgressSummary
) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
        // With no photo bitmap, the child's mascot fills the same 140 dp slot so the layout does
        // not shift.
        if (bitmap != null) {
            Image(bitmap = bitmap, contentDescription = "${child.name}'s photo",
                modifier = Modifier.size(140.dp).clip(CircleShape),
                contentScale = ContentScale.Crop)
        } else {
            MascotImage(child.mascot, 140.dp)
        }
    }
    TwoUp {
        SecondaryButton("Take a photo", Modifier.weight(1f), icon = SbIcon.CAMERA) {
            // The camera launcher saves into the URI it is given, here one derived from this
            // child's profile file, and its result is only a success flag.
            camera.launch(photoUri(context, profileFile(context, childId)))
        }
        SecondaryButton("Choose a photo", Modifier.weight(1f)) {
            // The MIME filter limits the gallery picker to images of any type.
            gallery.launch("image/*")
        }
    }
    Pastel(BrandTokens.mint) {
        Text("My progress", style = MaterialTheme.typography.titleMedium, color = BrandTokens.ink)
        Body("Stars earned: ${summary.points}", color = BrandTokens.ink)
        Body("Skills I'm great at: ${summary.skillsProficient}", color = BrandTokens.ink)
        Body("Skills I'm learning: ${summary.skillsLearning}", color = BrandTokens.ink)
        Body("Homework finished: ${summary.homeworkDone} of ${summary.homeworkTotal}", color = BrandTokens.ink)
    }
    Body(buddyStatusText(child.buddyStatus))
}
