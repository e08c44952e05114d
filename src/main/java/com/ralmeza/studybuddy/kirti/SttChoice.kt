package com.ralmeza.studybuddy.kirti

/**
 * Holds no state, so results depend only on the two flags.
 */
object SttChoice {
    /** Pure decision for which recognizer to start. Vosk requires BOTH mic
     *  permission and a loaded offline model; anything else is touch-type. */
    fun pick(micGranted: Boolean, voskReady: Boolean): SttEngine =
        if (micGranted && voskReady) SttEngine.VOSK else SttEngine.TOUCH
}
