/*
 * Fetches a question's image through the api and decodes the bytes with Pages.decodeSampled using
 * 1000.
 */
package com.ralmeza.studybuddy.kirti.ui

import android.graphics.Bitmap
import com.ralmeza.studybuddy.kirti.KirtiApi

/**
 * If the fetch or the decode throws, runCatching catches it and getOrNull returns null.
 */
internal suspend fun questionPicture(api: KirtiApi, homeworkId: String, questionId: String): Bitmap? = runCatching {
    val bytes = api.questionImage(homeworkId, questionId)
    Pages.decodeSampled(bytes, 1000)
}.getOrNull()
