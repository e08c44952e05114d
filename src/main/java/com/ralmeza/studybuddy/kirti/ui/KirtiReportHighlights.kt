/*
 * Shows a heading built from the name BuddyNames.of returns, then one star StatusLine per
 * highlight in list order; an empty list leaves only the heading.
 */
package com.ralmeza.studybuddy.kirti.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.ralmeza.studybuddy.kirti.BuddyNames
import com.ralmeza.studybuddy.kirti.KHomework
import com.ralmeza.studybuddy.kirti.KReport
import com.ralmeza.studybuddy.ui.design.Eyebrow
import com.ralmeza.studybuddy.ui.design.StatusLine

@Composable
fun ColumnScope.KirtiReportHighlights(homework: KHomework, report: KReport) {
    Eyebrow("${BuddyNames.of(homework.childId, homework.teacherName)}'s highlights")
    report.highlights.forEach { StatusLine("★", it) }
}
