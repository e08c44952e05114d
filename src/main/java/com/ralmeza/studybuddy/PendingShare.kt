/*
 * Holds shared content waiting to be handled: either plain text, or a file given by its URI and
 * MIME type.
 */
package com.ralmeza.studybuddy

sealed class PendingShare {
    data class Text(val text: String) : PendingShare()
    data class File(val uri: String, val mimeType: String) : PendingShare()
}
