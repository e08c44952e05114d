package com.ralmeza.studybuddy.kirti.ui

// Flag set while the song preview is showing. A plain volatile field rather
// than Compose state, so it can be read from any thread.
object SongPreview {
    /**
     * Volatile makes a write on one thread visible to reads on any other.
     */
    @Volatile
    var still = false
}
