/*
 * Passes typed text unchanged to the controller's answer call, labelled "touch".
 */
package com.ralmeza.studybuddy.kirti.ui

import com.ralmeza.studybuddy.kirti.KirtiSessionController

suspend fun answerTyped(controller: KirtiSessionController, input: String) {
    controller.answer(input, "touch")
}
