/*
 * Stores one volume value in a private SharedPreferences file, clamping it to 0.1–1 on read and
 * write.
 */
package com.ralmeza.studybuddy.kirti

import android.content.Context

object VoicePrefs {
    private const val FILE = "kirti-voice"
    private const val VOLUME = "volume"
    /**
     * Returns 1 when unset, and reads a stored 0 as 0.1.
     */
    fun volume(context: Context): Float =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getFloat(VOLUME, 1f).coerceIn(0.1f, 1f)
    fun setVolume(context: Context, v: Float) =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putFloat(VOLUME, v.coerceIn(0.1f, 1f)).apply()
}
