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

@Suppress("FunctionName")
private fun SongCardFlowRowContent(
    whatsApp: String?,
    context: Context,
    song: KSong,
    scope: CoroutineScope,
    api: Job81Api,
    childId: String?,
    liked: MutableState<Boolean>,
    likes: MutableState<Int>,
    sharing: MutableState<Boolean>,
    note: MutableState<String?>,
): @Composable FlowRowScope.() -> Unit = {
    if (whatsApp != null) {
        // Shown only when a WhatsApp target exists. Every pill closes the share sheet, whether or
        // not sharing worked.
        Pill("WhatsApp", accent = BrandTokens.Mint) {
            val ok = SongShare.whatsApp(context, whatsApp, song)
            // Recorded only when the share call reports success, so failed handoffs aren't
            // counted.
            if (ok) songCardEvent(song, scope, api, childId, liked, likes, eventType = "share", surface = "whatsapp")
            sharing.value = false
        }
    }
    Pill("Copy link", accent = BrandTokens.Lilac) {
        SongShare.copy(context, song)
        // Copy gives no result to check, so this share is always recorded.
        songCardEvent(song, scope, api, childId, liked, likes, eventType = "share", surface = "clipboard")
        note.value = "Link copied"
        sharing.value = false
    }
    Pill("More apps", accent = BrandTokens.Peach) {
        val ok = SongShare.system(context, song)
        if (ok) songCardEvent(song, scope, api, childId, liked, likes, eventType = "share", surface = "system")
        sharing.value = false
    }
}
