/*
 * Constant settings: SHOW_MEMORY is off and SECTIONS lists six keys in order.
 */
package com.ralmeza.studybuddy.kirti.ui

object KirtiTeacherLayout {
    const val SHOW_MEMORY = false
    val SECTIONS = listOf("name", "voice", "pace", "fixup", "notes", "offline")
}
