/*
 * Renders share pills inside a flow row; each one runs a SongShare action, logs a "share"
 * songEvent tagged with its own surface name, then calls onSharing(false). The WhatsApp pill
 * appears only when a package name is supplied. The liked and likes states are passed to songEvent
 * untouched.
 */
package com.ralmeza.studybuddy.kirti.ui

import android.content.Context
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ralmeza.studybuddy.kirti.Job81Api
import com.ralmeza.studybuddy.kirti.KSong
import com.ralmeza.studybuddy.ui.BrandTokens
import com.ralmeza.studybuddy.ui.design.Pill
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun FlowRowScope.ShareTargets(
    whatsAppPackage: String?,
    context: Context,
    song: KSong,
    scope: CoroutineScope,
    api: Job81Api,
    childId: String?,
    liked: MutableState<Boolean>,
    likes: MutableState<Int?>,
    onSharing: (Boolean) -> Unit,
    onNote: (String?) -> Unit,
) {
    if (whatsAppPackage != null) {
        Pill("WhatsApp", container = BrandTokens.mint) {
            val ok = SongShare.whatsApp(context, whatsAppPackage, song)
            if (ok) songEvent(song, scope, api, childId, liked, likes, eventType = "share", surface = "whatsapp")
            onSharing(false)
        }
    }
    Pill("Copy link", container = BrandTokens.lilac) {
        SongShare.copy(context, song)
        // The copy result isn't checked, so this event is always logged, unlike the other two
        // pills, which log only when their share call returns true.
        songEvent(song, scope, api, childId, liked, likes, eventType = "share", surface = "clipboard")
        onNote("Link copied")
        onSharing(false)
    }
    Pill("More apps", container = BrandTokens.peach) {
        val ok = SongShare.system(context, song)
        if (ok) songEvent(song, scope, api, childId, liked, likes, eventType = "share", surface = "system")
        onSharing(false)
    }
}
