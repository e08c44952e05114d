package com.ralmeza.studybuddy.account

/** Slot persistente per il blob cifrato. */
interface SealedSlot {
    /**
     * The result may be null, so callers must check it before use.
     */
    fun read(): String?
    /** Null empties the slot. */
    fun write(value: String?)
}
