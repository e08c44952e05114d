/*
 * Draws the body of one question card, switching between an editor and a review view depending on
 * whether the shared editing state holds this question's id. Every change goes back by replacing
 * entry i of the shared edits list with a copy of the question, so that list, not q, holds the
 * current text and confirmed flag. Tapping a picture stores its bitmap in the shared zoom state.
 */
package com.ralmeza.studybuddy.kirti.ui

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.ralmeza.studybuddy.kirti.KQuestion
import com.ralmeza.studybuddy.kirti.KirtiApi
import com.ralmeza.studybuddy.kirti.KirtiRules
import com.ralmeza.studybuddy.kirti.voice.KirtiVoice
import com.ralmeza.studybuddy.ui.BrandTokens
import com.ralmeza.studybuddy.ui.design.Eyebrow
import com.ralmeza.studybuddy.ui.design.PrimaryButton
import com.ralmeza.studybuddy.ui.design.SecondaryButton
import com.ralmeza.studybuddy.ui.design.Space

// Body of one question card on the review screen: the text editor while the
// question is being changed, otherwise its text, picture, check note and buttons.
internal class QuestionItemContent(private val q: KQuestion, private val flagged: Boolean, private val api: KirtiApi, private val homeworkId: String, private val i: Int, private val teacher: String, private val editing: MutableState<String?>, private val zoom: MutableState<Bitmap?>, private val edits: SnapshotStateList<KQuestion>, private val voice: KirtiVoice) {
    @Composable
    fun invoke(column: ColumnScope) {
        // Confirmed takes precedence over flagged, so a question that is both confirmed and
        // flagged reads "✓ Question 3".
        Eyebrow(when {
            q.confirmed -> "✓ Question ${q.n}"
            flagged -> "Please look · Question ${q.n}"
            else -> "Please check · Question ${q.n}"
        })
        // Editing holds a single id, so at most one card with a matching id shows the editor at a
        // time.
        when (editing.value) {
            q.id -> {
                QuestionPicture(api, homeworkId, q.id, q.imageUrl, maxHeight = 200.dp, pictureDescription = "Question ${q.n} on the worksheet", onZoom = { b -> zoom.value = b })
                // Each keystroke writes a copy of q into edits[i], so i must be this question's
                // index in edits.
                OutlinedTextField(value = q.text, onValueChange = { t -> edits[i] = q.copy(text = t) }, label = { Text("Question") }, modifier = Modifier.fillMaxWidth().testTag("kirti-q-edit-$i"))
                // The Done button copies edits[i] rather than q, so the newest typed text is kept
                // when the question is marked confirmed.
                SecondaryButton(label = "Done", onClick = { editing.value = null; edits[i] = edits[i].copy(confirmed = true) })
            }
            else -> {
                Text(q.text, style = MaterialTheme.typography.titleMedium, color = BrandTokens.ink)
                QuestionPicture(api, homeworkId, q.id, q.imageUrl, maxHeight = 160.dp, pictureDescription = "Question ${q.n} on the worksheet", onZoom = { b -> zoom.value = b })
                // When checkNote returns null, no note line is shown.
                val note = KirtiRules.checkNote(q.check, teacher)
                if (note != null) Text(note, style = MaterialTheme.typography.bodyMedium, color = BrandTokens.ink, modifier = Modifier.testTag("kirti-q-check-$i"))
                Row(horizontalArrangement = Arrangement.spacedBy(Space.S), verticalAlignment = Alignment.Top) {
                    // The completion callback is empty, so nothing happens here once speaking
                    // ends.
                    SecondaryButton("Read it to me", Modifier.weight(1.0f), onClick = { voice.speak(q.text) {} })
                    SecondaryButton("Change", Modifier.weight(1.0f), onClick = { editing.value = q.id })
                }
                // The button is shown only until a confirmed copy comes back to this card as q.
                if (!q.confirmed) PrimaryButton("Yes, that's right", Modifier.testTag("kirti-q-ok-$i"), onClick = { edits[i] = q.copy(confirmed = true) })
            }
        }
    }
}
