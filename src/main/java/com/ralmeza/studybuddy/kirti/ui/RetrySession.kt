/*
 * Suspends while the controller's retry runs and adds no logic of its own.
 */
package com.ralmeza.studybuddy.kirti.ui

import com.ralmeza.studybuddy.kirti.KirtiSessionController

suspend fun retrySession(controller: KirtiSessionController) {
    controller.retry()
}
