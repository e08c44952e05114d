/*
 * Packages a no-argument call to parentRoutesLambda116 as an object that keeps its arguments.
 */
package com.ralmeza.studybuddy.nav

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.ralmeza.studybuddy.data.ChildProfile

/**
 * Holds the route context, a profile and five MutableState references.
 */
class ParentRoutesLambda116(
  private val ctx: RouteCtx,
  private val profile: ChildProfile,
  private val photoUri: MutableState<Uri?>,
  private val photoName: MutableState<String?>,
  private val dueDate: MutableState<String>,
  private val dueTime: MutableState<String?>,
  private val priority: MutableState<Priority>,
) : Function0<Any?> {
  /**
   * Passes the fields in constructor order and returns the call's result unchanged.
   */
  override fun invoke(): Any? = parentRoutesLambda116(ctx, profile, photoUri, photoName, dueDate, dueTime,
      priority)
}
