package com.ralmeza.studybuddy.kirti

/**
 * Pure phase-transition function. Maps the current [KirtiPhase] + a [VoiceEvent]
 * to the next phase.
 */
object VoiceFlow {

    /**
     * Pause and MicTap leave these phases unchanged.
     */
    private val TERMINAL = setOf(KirtiPhase.ASK_SHEET, KirtiPhase.FIXUP_OFFER, KirtiPhase.ERROR)

    /** Derive the phase a finished [KTurn] leaves us in. Shared by “TTS done” and
     *  “resume from pause” so both paths stay in lock-step. */
    fun afterTurn(turn: KTurn?, canListen: Boolean): KirtiPhase = when {
        turn == null -> KirtiPhase.LOADING
        // fixup_offer is checked before done, so a finished turn at that stage still shows
        // FIXUP_OFFER.
        turn.stage == "fixup_offer" -> KirtiPhase.FIXUP_OFFER
        turn.stage == "ask_sheet" || turn.done -> KirtiPhase.ASK_SHEET
        else -> if (canListen) KirtiPhase.LISTENING else KirtiPhase.TOUCH
    }

    fun next(phase: KirtiPhase, e: VoiceEvent): KirtiPhase = when (e) {
        // Loading and Failed apply from every phase, including PAUSED and the terminal ones.
        VoiceEvent.Loading -> KirtiPhase.LOADING
        VoiceEvent.Failed -> KirtiPhase.ERROR

        // Global pause: never leave a terminal surface. Otherwise STOP layers a
        // paused window over whatever is happening.
        VoiceEvent.Pause -> if (phase in TERMINAL) phase else KirtiPhase.PAUSED

        // Resuming from pause re-derives where to go from the last turn.
        is VoiceEvent.Resume -> if (phase == KirtiPhase.PAUSED) afterTurn(e.turn, e.canListen) else phase

        // TTS gate: audio playing => SPEAKING (unless paused), even from LOADING.
        VoiceEvent.SpeakStart -> if (phase == KirtiPhase.PAUSED) phase else KirtiPhase.SPEAKING
        is VoiceEvent.SpeakDone -> if (phase == KirtiPhase.SPEAKING) afterTurn(e.turn, e.canListen) else phase

        // Tapping the mic starts listening (any non-terminal, non-paused, non-busy state).
        is VoiceEvent.MicTap -> when {
            // These checks come before canListen, so a tap while busy or paused never drops to
            // TOUCH.
            phase == KirtiPhase.PAUSED || phase in TERMINAL || phase == KirtiPhase.THINKING || phase == KirtiPhase.LOADING -> phase
            !e.canListen -> KirtiPhase.TOUCH
            else -> KirtiPhase.LISTENING
        }

        // A final transcript only lands while listening / touch-typing.
        VoiceEvent.Heard -> if (phase == KirtiPhase.LISTENING || phase == KirtiPhase.TOUCH) KirtiPhase.THINKING else phase

        // Voice dropping to type-instead is a no-op once a typed surface is already open.
        VoiceEvent.TypeInstead, VoiceEvent.MicDenied ->
            if (phase == KirtiPhase.LISTENING || phase == KirtiPhase.SPEAKING) KirtiPhase.TOUCH else phase
    }
}
