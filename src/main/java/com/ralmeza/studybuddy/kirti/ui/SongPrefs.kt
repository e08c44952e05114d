package com.ralmeza.studybuddy.kirti.ui

import android.content.Context
import android.content.SharedPreferences

// The last song per child and which homework has already had its song, kept across app restarts.
object SongPrefs {
    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("kirti-songs", Context.MODE_PRIVATE)
    /**
     * Null until mark has run for this child.
     */
    fun last(c: Context, childId: String): String? = prefs(c).getString("last_$childId", null)

    // True once a song has been marked for this homework.
    fun offered(c: Context, homeworkId: String): Boolean = prefs(c).getBoolean("done_$homeworkId", false)

    /**
     * Both keys go in one edit, so the last song and the homework flag are saved together. apply
     * writes to disk asynchronously.
     */
    fun mark(c: Context, childId: String, homeworkId: String, videoId: String) =
        prefs(c).edit()
            .putString("last_$childId", videoId)
            .putBoolean("done_$homeworkId", true)
            .apply()
}
