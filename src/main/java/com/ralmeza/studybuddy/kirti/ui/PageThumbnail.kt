/*
 * Gives this package a nullable thumbnail Bitmap for a draft by delegating to Pages.thumbnail.
 */
package com.ralmeza.studybuddy.kirti.ui

import android.graphics.Bitmap

internal fun pageThumbnail(draft: PageDraft): Bitmap? = Pages.thumbnail(draft)
