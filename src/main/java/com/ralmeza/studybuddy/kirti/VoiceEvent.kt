package com.ralmeza.studybuddy.kirti

/** Inputs that drive phase transitions in [VoiceFlow]. */
sealed class VoiceEvent {
    data object SpeakStart : VoiceEvent()                                       // TTS began speaking the reply
    /**
     * canListen chooses between LISTENING and TOUCH after an ordinary turn.
     */
    data class SpeakDone(val turn: KTurn, val canListen: Boolean) : VoiceEvent() // TTS finished speaking
    /**
     * A null turn sends the flow to LOADING when resuming.
     */
    data class Resume(val turn: KTurn?, val canListen: Boolean) : VoiceEvent()   // resumed from a pause
    data class MicTap(val canListen: Boolean) : VoiceEvent()                    // student tapped the mic
    data object Heard : VoiceEvent()                                            // final transcript recognized
    /**
     * VoiceFlow handles this exactly like TypeInstead.
     */
    data object MicDenied : VoiceEvent()
    data object TypeInstead : VoiceEvent()                                      // STT gave up / not possible
    data object Pause : VoiceEvent()                                            // global pause toggled on
    data object Loading : VoiceEvent()                                          // an API call is in flight
    data object Failed : VoiceEvent()                                           // a call failed
}
