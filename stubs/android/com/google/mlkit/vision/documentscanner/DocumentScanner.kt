// Stand-in for the ML Kit document scanner (com.google.android.gms:play-services-mlkit-document-scanner),
// which no registry here serves. It is a device service: this stand-in never scans. Its client's start
// task fails, so the app's own fallback (camera and picker) takes over. Only the members the app calls.
package com.google.mlkit.vision.documentscanner

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GmsDocumentScannerOptions private constructor(
    val galleryImportAllowed: Boolean,
    val pageLimit: Int,
    val resultFormats: IntArray,
    val scannerMode: Int,
) {
    class Builder {
        private var gallery = false
        private var limit = 0
        private var formats = intArrayOf(RESULT_FORMAT_JPEG)
        private var mode = SCANNER_MODE_FULL
        fun setGalleryImportAllowed(allowed: Boolean) = apply { gallery = allowed }
        fun setPageLimit(limit: Int) = apply { this.limit = limit }
        fun setResultFormats(vararg formats: Int) = apply { this.formats = formats }
        fun setScannerMode(mode: Int) = apply { this.mode = mode }
        fun build() = GmsDocumentScannerOptions(gallery, limit, formats, mode)
    }

    companion object {
        const val RESULT_FORMAT_JPEG = 101
        const val SCANNER_MODE_FULL = 1
    }
}

class GmsDocumentScanner internal constructor(val options: GmsDocumentScannerOptions) {
    /** No scanner on this device: the task fails at once. */
    fun getStartScanIntent(activity: Activity): Task<IntentSender> =
        Tasks.forException(IllegalStateException("document scanner not available on this device"))
}

object GmsDocumentScanning {
    @JvmStatic
    fun getClient(options: GmsDocumentScannerOptions) = GmsDocumentScanner(options)
}

class GmsDocumentScanningResult private constructor(val pages: List<Page>?) {
    class Page(val imageUri: Uri)

    companion object {
        /** Pages a scanner activity put into its result intent, as image URIs in its clip data. */
        @JvmStatic
        fun fromActivityResultIntent(intent: Intent?): GmsDocumentScanningResult? {
            val clip = intent?.clipData ?: return null
            return GmsDocumentScanningResult((0 until clip.itemCount).mapNotNull { clip.getItemAt(it).uri?.let(::Page) })
        }
    }
}
