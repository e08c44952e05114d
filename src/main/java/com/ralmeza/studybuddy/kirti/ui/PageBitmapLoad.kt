/*
 * Fetches a homework page's bytes and decodes them with Pages.decodeSampled; any thrown failure
 * yields null.
 */
package com.ralmeza.studybuddy.kirti.ui

import android.graphics.Bitmap
import com.ralmeza.studybuddy.kirti.KirtiApi

internal suspend fun loadPageBitmap(api: KirtiApi, homeworkId: String, pageId: String): Bitmap? = runCatching { Pages.decodeSampled(api.pageBytes(homeworkId, pageId), 1600) }.getOrNull()
