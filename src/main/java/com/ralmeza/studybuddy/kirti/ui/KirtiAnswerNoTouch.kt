/*
 * Suspends on the session controller's answer call, passing "no" and "touch".
 */
package com.ralmeza.studybuddy.kirti.ui

import com.ralmeza.studybuddy.kirti.KirtiSessionController

/** Answers "no" by touch. */
suspend fun answerNoTouch(controller: KirtiSessionController) {
    controller.answer("no", "touch")
}
