package com.ralmeza.studybuddy.kirti

/** Page content as base64 together with its MIME type. */
data class KPageUpload(val mime: String, val base64: String)
