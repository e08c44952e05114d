package com.ralmeza.studybuddy.kirti.ui

import com.ralmeza.studybuddy.kirti.KPageUpload
import kotlinx.coroutines.CoroutineScope

// Coroutine block that encodes the given page draft into an upload payload.
fun encodePageUpload(draft: PageDraft): suspend CoroutineScope.() -> KPageUpload = { Pages.encode(draft) }
