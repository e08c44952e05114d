package com.ralmeza.studybuddy.kirti.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions

/**
 * Shared document-scanner helpers: scanner availability, context → Activity
 * resolution, and the GmsDocumentScannerOptions builder.
 */
object DocScan {
    /** Whether the ML Kit / Google Play Services document scanner can run here. */
    fun available(context: Context): Boolean = try {
        // Any exception or error during the check reports unavailable instead of propagating.
        GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
    } catch (_: Throwable) { false }

    /** Resolve an [Activity] from a potentially ContextWrapper-wrapped [Context]. */
    fun activity(context: Context): Activity? {
        var c: Context = context
        // Unwraps wrapper layers until an Activity is found; a base that is not a ContextWrapper
        // ends the search with null.
        while (c is ContextWrapper) { if (c is Activity) return c; c = c.baseContext }
        return null
    }

    /** The options the scans use (up to 10 pages, camera-only, JPEG). */
    val options: GmsDocumentScannerOptions
        get() = GmsDocumentScannerOptions.Builder()
            .setGalleryImportAllowed(false)
            .setPageLimit(10)
            .setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_JPEG)
            .setScannerMode(GmsDocumentScannerOptions.SCANNER_MODE_FULL)
            .build()
}
