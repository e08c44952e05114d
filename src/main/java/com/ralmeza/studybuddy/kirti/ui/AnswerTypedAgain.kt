/*
 * Passes typed text to the controller's answer call, labelled "touch", as answerTyped does.
 */
package com.ralmeza.studybuddy.kirti.ui

import com.ralmeza.studybuddy.kirti.KirtiSessionController

suspend fun answerTypedAgain(controller: KirtiSessionController, input: String) {
    controller.answer(input, "touch")
}
