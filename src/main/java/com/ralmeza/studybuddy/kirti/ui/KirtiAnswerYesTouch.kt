/*
 * Suspends on the session controller's answer call, passing "yes" and "touch".
 */
package com.ralmeza.studybuddy.kirti.ui

import com.ralmeza.studybuddy.kirti.KirtiSessionController

/** Answers "yes" by touch. */
suspend fun answerYesTouch(controller: KirtiSessionController) {
    controller.answer("yes", "touch")
}
