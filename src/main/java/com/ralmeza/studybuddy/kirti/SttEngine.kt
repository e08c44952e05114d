/*
 * Lists the two recognizers SttChoice.pick chooses between: offline Vosk or touch-typing.
 */
package com.ralmeza.studybuddy.kirti

enum class SttEngine { VOSK, TOUCH }
