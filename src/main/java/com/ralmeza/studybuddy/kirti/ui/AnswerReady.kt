package com.ralmeza.studybuddy.kirti.ui

import com.ralmeza.studybuddy.kirti.KirtiSessionController

suspend fun answerReady(controller: KirtiSessionController) {
    controller.answer("I'm ready", "touch")
}
