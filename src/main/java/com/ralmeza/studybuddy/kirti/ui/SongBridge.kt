package com.ralmeza.studybuddy.kirti.ui

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

// JS -> Kotlin bridge: the page reports player state / errors / end through
// here. Each callback is posted to the main thread.
internal class SongBridge(
    val onError: (Int) -> Unit,
    val onEnded: () -> Unit,
    val onState: (String) -> Unit,
) {
    /**
     * JavascriptInterface methods run on a WebView background thread, so each callback is posted
     * to the main looper before it can touch UI.
     */
    private val main = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun error(code: Int) {
        main.post { onError(code) }
    }

    @JavascriptInterface
    fun ended() {
        main.post { onEnded() }
    }

    @JavascriptInterface
    fun state(s: String) {
        main.post { onState(s) }
    }
}
