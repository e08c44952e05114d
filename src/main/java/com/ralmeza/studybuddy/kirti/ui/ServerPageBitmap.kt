/*
 * Downloads a server-side page's bytes and decodes them into a Bitmap sampled with 1600.
 */
package com.ralmeza.studybuddy.kirti.ui

import android.graphics.Bitmap
import com.ralmeza.studybuddy.kirti.KirtiApi

/**
 * Any exception from pageBytes or the decode becomes null.
 */
internal suspend fun serverPageBitmap(api: KirtiApi, homeworkId: String, pageId: String): Bitmap? = runCatching {
    val bytes = api.pageBytes(homeworkId, pageId)
    Pages.decodeSampled(bytes, 1600)
}.getOrNull()
