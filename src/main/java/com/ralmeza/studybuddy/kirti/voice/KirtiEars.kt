package com.ralmeza.studybuddy.kirti.voice

import com.ralmeza.studybuddy.kirti.SttEngine

/** Kirti's speech input: one recognizer the session listens through. */
interface KirtiEars {
    val engine: SttEngine
    /** True when the ears can hear the child while Kirti is speaking. */
    val supportsBargeIn: Boolean
    /** True when one listening loop stays alive across turns. */
    val continuous: Boolean
    /** Replay buffered audio from wall time [fromWall] at the next safe point. */
    fun refocus(fromWall: Long)
    /** Words to bias recognition toward; null keeps that list as it is. */
    fun vocabulary(base: List<String>?, turn: List<String>? = null)
    fun turnVocabulary(hints: List<String>, question: String?)
    fun listen(listener: EarsListener)
    fun stop()
    fun release()
}
