/*
 * Wraps fourteen captured values, among them a List<*>, text, flags and callbacks, as a (Composer,
 * Int) -> Unit function. Each call delegates to r8lambda_rQVvbkG77_MHERmXru3wR_nNxdo.
 */
package com.ralmeza.studybuddy.ui.design

import androidx.compose.runtime.Composer

/**
 * The List<*> field is star-projected, so this class never reads or restricts its elements and
 * passes the reference on as held.
 */
class ChildScreensExternalSyntheticLambda16(
    val `f$0`: String,
    val `f$1`: String,
    val `f$2`: List<*>,
    val `f$3`: String,
    val `f$4`: Boolean,
    val `f$5`: String,
    val `f$6`: (String) -> Unit,
    val `f$7`: () -> Unit,
    val `f$8`: () -> Unit,
    val `f$9`: (String) -> Unit,
    val `f$10`: () -> Unit,
    val `f$11`: () -> Unit,
    val `f$12`: Int,
    val `f$13`: Int,
) : Function2<Composer, Int, Unit> {
  /**
   * The two (String) -> Unit fields and four () -> Unit fields must keep their positions, because
   * arguments of the same type can swap without a compile error.
   */
  override fun invoke(p1: Composer, p2: Int) = r8lambda_rQVvbkG77_MHERmXru3wR_nNxdo(`f$0`, `f$1`,
      `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, p1,
      p2)
}
