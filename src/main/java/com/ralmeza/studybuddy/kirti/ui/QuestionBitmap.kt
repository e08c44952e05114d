/*
 * Downloads a question's image bytes and decodes them into a Bitmap sampled with 1000.
 */
package com.ralmeza.studybuddy.kirti.ui

import android.graphics.Bitmap
import com.ralmeza.studybuddy.kirti.KirtiApi

/**
 * Any exception from the download or the decode becomes null.
 */
internal suspend fun questionBitmap(api: KirtiApi, homeworkId: String, questionId: String): Bitmap? = runCatching {
    val bytes = api.questionImage(homeworkId, questionId)
    Pages.decodeSampled(bytes, 1000)
}.getOrNull()
