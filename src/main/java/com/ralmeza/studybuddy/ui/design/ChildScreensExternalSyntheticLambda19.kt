/*
 * Captures a String, a Mascot, six no-argument callbacks, a nested (Composer, Int) -> Unit
 * function and two Ints. It forwards them, with the caller's Composer and Int, to
 * r8lambda_XBxCGr_UriBp3CQnp1MkstEYytY.
 */
package com.ralmeza.studybuddy.ui.design

import androidx.compose.runtime.Composer
import com.ralmeza.studybuddy.data.Mascot

class ChildScreensExternalSyntheticLambda19(
    val `f$0`: String,
    val `f$1`: Mascot,
    val `f$2`: () -> Unit,
    val `f$3`: () -> Unit,
    val `f$4`: () -> Unit,
    val `f$5`: () -> Unit,
    val `f$6`: () -> Unit,
    val `f$7`: () -> Unit,
    val `f$8`: (Composer, Int) -> Unit,
    val `f$9`: Int,
    val `f$10`: Int,
) : Function2<Composer, Int, Unit> {
  /**
   * f$8 is only passed on here and never called, so whether it runs depends on the target
   * function.
   */
  override fun invoke(p1: Composer, p2: Int) = r8lambda_XBxCGr_UriBp3CQnp1MkstEYytY(`f$0`, `f$1`,
      `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, p1, p2)
}
