/*
 * Suspends while the controller's fixupAnswer runs with the flag false.
 */
package com.ralmeza.studybuddy.kirti.ui

import com.ralmeza.studybuddy.kirti.KirtiSessionController

suspend fun fixupAnswerFalse(controller: KirtiSessionController) {
    controller.fixupAnswer(false)
}
