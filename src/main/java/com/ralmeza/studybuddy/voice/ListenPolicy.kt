package com.ralmeza.studybuddy.voice

/**
 * When listening hears nothing useful: a blank transcript is not delivered, and quiet stretches prompt the
 * child again up to [maxPrompts] times in a row; after that the listener stops prompting. Any real
 * transcript starts the count over.
 */
class ListenPolicy(private val maxPrompts: Int = MAX_PROMPTS) {
    private var quiet = 0

    /** True when [text] should reach the listener. */
    fun onTranscript(text: String): Boolean {
        if (text.isBlank()) return false
        quiet = 0
        return true
    }

    fun onQuiet(): ListenAction {
        quiet++
        return if (quiet <= maxPrompts) ListenAction.PROMPT_AGAIN else ListenAction.STOP
    }

    companion object {
        const val MAX_PROMPTS = 2
    }
}
