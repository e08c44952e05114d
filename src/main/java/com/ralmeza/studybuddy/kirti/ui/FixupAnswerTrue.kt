/*
 * Suspends while the controller's fixupAnswer runs with the flag true.
 */
package com.ralmeza.studybuddy.kirti.ui

import com.ralmeza.studybuddy.kirti.KirtiSessionController

suspend fun fixupAnswerTrue(controller: KirtiSessionController) {
    controller.fixupAnswer(true)
}
