package com.ralmeza.studybuddy.kirti.ui

import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.ralmeza.studybuddy.data.CrashLog
import com.ralmeza.studybuddy.kirti.Job79Rules
import com.ralmeza.studybuddy.kirti.Job81Api
import com.ralmeza.studybuddy.kirti.KSong
import com.ralmeza.studybuddy.kirti.SongRules
import kotlinx.coroutines.launch

@Composable
fun SongCard(song: KSong, api: Job81Api, childId: String) {
    val scope = rememberCoroutineScope()
    var started by remember { mutableStateOf(false) }
    var liked by remember { mutableStateOf(false) }
    // Stays null until a like or unlike reply supplies a count.
    var likes by remember { mutableStateOf<Int?>(null) }
    var reacted by remember { mutableStateOf(false) }
    var savedTo by remember { mutableStateOf("") }
    var showLists by remember { mutableStateOf(false) }

    // Reports a song event; like/unlike replies carry the server's liked flag and like count.
    fun event(kind: String, channel: String? = null) {
        // Songs without an id report nothing and change no state.
        val id = song.id ?: return
        scope.launch {
            // A thrown call becomes null, so failures are dropped silently and the like state
            // stays as it was.
            val reply = runCatching { api.songEvent(id, childId, kind, channel) }.getOrNull()
            if (reply != null && (kind == "like" || kind == "unlike")) {
                // Null fields in the reply keep the current value.
                reply.liked?.let { liked = it }
                reply.likes?.let { likes = it }
            }
        }
    }
}

// The YouTube player in a WebView, with a JS bridge back to the card.
@Composable
private fun YouTubePlayer(song: KSong, onError: () -> Unit, onReady: () -> Unit, onPlaying: () -> Unit) {
    AndroidView(
        factory = { ctx ->
            WebView(ctx).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                // Lets playback start without a tap inside the WebView.
                settings.mediaPlaybackRequiresUserGesture = false
                webChromeClient = WebChromeClient()
                // Page script reaches this bridge as window.SB; a blocked-embed code or any
                // negative code counts as a player error.
                addJavascriptInterface(
                    SongBridge(onFrameworkError = { c ->
                        if (Job79Rules.embedBlocked(c) || c < 0) onError()
                    }, onReady = onReady, onState = { s ->
                        CrashLog.crumb("song", "player $s")
                        if (s == "playing") onPlaying()
                    }),
                    "SB",
                )
                // The base URL gives the inline player page an https origin rather than an empty
                // one.
                loadDataWithBaseURL("https://player-host.example/", SongRules.playerHtml(song), "text/html", "utf-8", null)
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(16f / 9f)
            .clip(RoundedCornerShape(12.dp))
            .testTag("kirti-song-player"),
        // Tear the WebView down so its audio stops.
        onRelease = { wv ->
            wv.stopLoading()
            wv.loadUrl("about:blank")
            wv.destroy()
        },
    )
}
