package com.ralmeza.studybuddy.kirti.voice

import org.vosk.Recognizer

/** Swaps the closed word list of a live grammar recognizer between utterances. */
internal object GrammarSwitch {
    /** The grammar setter of [recognizer]. */
    fun of(recognizer: Recognizer): (String) -> Unit = recognizer::setGrammar

    /** Installs [json] (a JSON list of phrases, as [VoskAudio.grammar] builds it) through [switch]. */
    fun apply(switch: (String) -> Unit, json: String) = switch(json)
}
