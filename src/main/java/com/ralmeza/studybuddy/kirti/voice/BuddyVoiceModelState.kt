/*
 * Install states the voice model publishes, moving from Missing or Queued through Downloading and
 * Unpacking to Ready or Failed.
 */
package com.ralmeza.studybuddy.kirti.voice

import java.io.File

sealed class BuddyVoiceModelState {
    data object Missing : BuddyVoiceModelState()
    data object Queued : BuddyVoiceModelState()
    /**
     * total is -1 when no content length is known; done counts resumed bytes too.
     */
    data class Downloading(val done: Long, val total: Long) : BuddyVoiceModelState()
    data object Unpacking : BuddyVoiceModelState()
    data class Ready(val dir: File) : BuddyVoiceModelState()
    data class Failed(val message: String) : BuddyVoiceModelState()
}
