/*
 * Lists strengths with check marks and needsWork items with repeat arrows, each under its own
 * heading; a section whose list is empty is skipped entirely, heading included.
 */
package com.ralmeza.studybuddy.kirti.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.ralmeza.studybuddy.kirti.KReport
import com.ralmeza.studybuddy.ui.design.Eyebrow
import com.ralmeza.studybuddy.ui.design.StatusLine

@Composable
fun ColumnScope.KirtiReportProgress(report: KReport) {
    if (report.strengths.isNotEmpty()) {
        Eyebrow("Going well")
        report.strengths.forEach { StatusLine("✓", it) }
    }
    if (report.needsWork.isNotEmpty()) {
        Eyebrow("Needs another look")
        report.needsWork.forEach { StatusLine("↺", it) }
    }
}
