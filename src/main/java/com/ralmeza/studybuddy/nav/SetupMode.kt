/*
 * Lists four setup modes; declaration order fixes each ordinal.
 */
package com.ralmeza.studybuddy.nav

enum class SetupMode { ONBOARDING, ADD, EDIT, RESET_PIN }
