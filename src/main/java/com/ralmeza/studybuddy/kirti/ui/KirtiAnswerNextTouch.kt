/*
 * Suspends on the session controller's answer call, passing "next" and "touch".
 */
package com.ralmeza.studybuddy.kirti.ui

import com.ralmeza.studybuddy.kirti.KirtiSessionController

/** Answers "next" by touch. */
suspend fun answerNextTouch(controller: KirtiSessionController) {
    controller.answer("next", "touch")
}
