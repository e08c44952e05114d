package com.ralmeza.studybuddy.tutor

import com.ralmeza.studybuddy.config.ReplySource

/**
 * Resolves what the buddy says for a clue turn.
 *
 * The model's reply is run through [AnswerGuard], and anything that is missing, blank or
 * rejected is replaced by the scripted hint.
 */
object BuddyReply {

    /**
     * Returns the model's clue if it is usable, otherwise [scripted].
     */
    suspend fun clue(
        source: ReplySource,
        prompt: String,
        item: Item,
        level: HelpLevel,
        scripted: String,
    ): String {
        // A null reply and a blank reply both fall back to the scripted hint.
        val text = source.reply(prompt) ?: return scripted
        if (text.isBlank()) return scripted

        // Rejected text is never returned; only Allowed text reaches the child.
        return when (val checked = AnswerGuard.check(text, item, level)) {
            is GuardResult.Allowed -> checked.text
            // The reply revealed the answer: fall back to the scripted hint.
            GuardResult.Rejected -> scripted
        }
    }
}
