/*
 * Packages a no-argument call to parentRoutesLambda191 together with its arguments.
 */
package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.MutableState
import com.ralmeza.studybuddy.data.ChildProfile

/**
 * The child may be null. Three of the fields are MutableState references.
 */
class ParentRoutesLambda191(
  private val add: Boolean,
  private val child: ChildProfile?,
  private val ctx: RouteCtx,
  private val childId: MutableState<String?>,
  private val typedPin: MutableState<String>,
  private val recoveryEmail: MutableState<String>,
) : Function0<Any?> {
  /**
   * Forwards the fields in order and returns the call's result.
   */
  override fun invoke(): Any? = parentRoutesLambda191(add, child, ctx, childId, typedPin, recoveryEmail)
}
