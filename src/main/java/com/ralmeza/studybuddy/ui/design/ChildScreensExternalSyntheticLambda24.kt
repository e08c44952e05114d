/*
 * Packages two Ints, two strings, a Boolean, a (Boolean) -> Unit callback, four no-argument
 * callbacks and an Int as a (Composer, Int) -> Unit function. The target is
 * r8lambda_tORIKcTSPbahWUiWtqgWwqbyGz4.
 */
package com.ralmeza.studybuddy.ui.design

import androidx.compose.runtime.Composer

class ChildScreensExternalSyntheticLambda24(
    val `f$0`: Int,
    val `f$1`: Int,
    val `f$2`: String,
    val `f$3`: Boolean,
    val `f$4`: String,
    val `f$5`: (Boolean) -> Unit,
    val `f$6`: () -> Unit,
    val `f$7`: () -> Unit,
    val `f$8`: () -> Unit,
    val `f$9`: () -> Unit,
    val `f$10`: Int,
) : Function2<Composer, Int, Unit> {
  /**
   * The captured Int f$10 comes just before p2, so both Ints reach the target in that fixed order.
   */
  override fun invoke(p1: Composer, p2: Int) = r8lambda_tORIKcTSPbahWUiWtqgWwqbyGz4(`f$0`, `f$1`,
      `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, p1, p2)
}
