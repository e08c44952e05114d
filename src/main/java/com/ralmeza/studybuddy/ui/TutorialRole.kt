package com.ralmeza.studybuddy.ui

/**
 * Which guided tour to show.
 */
enum class TutorialRole { PARENT, CHILD }
