/*
 * Packages a no-argument call to parentRoutesLambda94 together with its arguments.
 */
package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.MutableState
import com.ralmeza.studybuddy.voice.Voice

/**
 * Keeps the voice, the context and four MutableState references.
 */
class ParentRoutesLambda94(
  private val voice: Voice,
  private val ctx: RouteCtx,
  private val openQuestionsText: MutableState<String>,
  private val contentKey: MutableState<Int>,
  private val sentToEdison: MutableState<Boolean>,
  private val hintUsed: MutableState<Boolean>,
) : Function0<Any?> {
  /**
   * Forwards the fields in order and returns the call's result.
   */
  override fun invoke(): Any? = parentRoutesLambda94(voice, ctx, openQuestionsText, contentKey, sentToEdison,
      hintUsed)
}
