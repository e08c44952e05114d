/*
 * Returns the page count that Pages.pdfPageCount reports for a draft.
 */
package com.ralmeza.studybuddy.kirti.ui

internal fun pdfPageCount(draft: PageDraft): Int = Pages.pdfPageCount(draft)
