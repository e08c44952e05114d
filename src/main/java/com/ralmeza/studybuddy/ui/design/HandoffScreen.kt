/*
 * Holds an id, title and page number, compared by value as a data class.
 */
package com.ralmeza.studybuddy.ui.design

data class HandoffScreen(val id: String, val title: String, val page: Int)
