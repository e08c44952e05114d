package com.ralmeza.studybuddy.account

import android.content.Context

/** A [SealedSlot] kept in the app's private SharedPreferences file [name]. */
class PrefsSlot(context: Context, name: String) : SealedSlot {
    private val prefs = context.applicationContext.getSharedPreferences(name, Context.MODE_PRIVATE)

    override fun read(): String? = prefs.getString(KEY, null)

    override fun write(value: String?) {
        // commit, so a sign-in or sign-out is on disk before the caller moves on.
        if (value == null) prefs.edit().remove(KEY).commit() else prefs.edit().putString(KEY, value).commit()
    }

    private companion object {
        const val KEY = "sealed"
    }
}
