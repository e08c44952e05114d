package com.ralmeza.studybuddy.kirti.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import com.ralmeza.studybuddy.kirti.KSong
import com.ralmeza.studybuddy.kirti.SongRules

// Share a song. Prefers a direct WhatsApp send (WhatsApp, then the business
// app), falling back to the system share sheet.
object SongShare {
    /**
     * Order matters: firstOrNull returns the consumer app before the business app when both are
     * installed.
     */
    private val PACKAGES = listOf("com.whatsapp", "com.whatsapp.w4b")

    // Installed WhatsApp package, or null.
    fun whatsAppPackage(context: Context): String? = PACKAGES.firstOrNull { pkg ->
        runCatching { context.packageManager.getPackageInfo(pkg, 0); true }.getOrDefault(false)
    }

    private fun sendIntent(song: KSong): Intent = Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, SongRules.shareText(song))

    // Hand the song straight to a specific WhatsApp; on failure use the system share sheet.
    fun whatsApp(context: Context, pkg: String, song: KSong): Boolean = runCatching {
        // NEW_TASK lets this start from a non-Activity context. Any failure, such as no matching
        // activity, falls through to the share sheet.
        context.startActivity(sendIntent(song).setPackage(pkg).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    }.getOrElse { system(context, song) }

    // System share sheet — the fallback.
    fun system(context: Context, song: KSong): Boolean = runCatching {
        context.startActivity(
            Intent.createChooser(sendIntent(song), "Share the song")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        // False only when even the chooser cannot be started.
        true
    }.getOrDefault(false)

    fun copy(context: Context, song: KSong) {
        // Does nothing if the clipboard service is unavailable.
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        // The clip holds the bare link, not the share text. A blank title becomes the label
        // "Song".
        cm.setPrimaryClip(ClipData.newPlainText(song.title.ifBlank { "Song" }, SongRules.link(song)))
    }
}
