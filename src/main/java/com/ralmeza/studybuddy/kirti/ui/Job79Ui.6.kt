package com.ralmeza.studybuddy.kirti.ui

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.ralmeza.studybuddy.kirti.KirtiServices
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Loads and caches the bitmap of a homework page and exposes it as composable state.
@Composable
fun rememberPageBitmap(homeworkId: String, pageId: String?): Bitmap? {
        val ctx = LocalContext.current
        val api = remember { KirtiServices.api(ctx) }
        val cacheKey = pageId?.let { "page:$homeworkId:$it" }
        // Seeding from the cache shows an already loaded page on the first frame, and the producer
        // restarts whenever homeworkId or pageId changes.
        val bmp by produceState<Bitmap?>(cacheKey?.let { QuestionPics.get(it) } ?: null, homeworkId, pageId) {
                val key = cacheKey ?: run {
                        // Without a page id, any bitmap left from earlier keys is cleared.
                        value = null
                        return@produceState
                }
                val cached = QuestionPics.get(key)
                if (cached != null) {
                        value = cached
                        return@produceState
                }
                // The fetch runs on the IO dispatcher, off the main thread.
                val bitmap = withContext(Dispatchers.IO) {
                        fetchPageBitmap(api, homeworkId, pageId)
                }
                // A null result is not cached, so a failed fetch is retried the next time these
                // keys start the producer.
                if (bitmap != null) {
                        QuestionPics.put(key, bitmap)
                }
                value = bitmap
        }
        return bmp
}
