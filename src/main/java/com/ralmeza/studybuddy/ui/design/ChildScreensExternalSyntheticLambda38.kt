/*
 * Packs five Ints, a Boolean, a String, three no-argument callbacks, an (Int) -> Unit callback and
 * two more Ints into a (Composer, Int) -> Unit function. That function delegates to
 * r8lambda_OZZ6WwEElBNqShQY_OHfFjneDRY.
 */
package com.ralmeza.studybuddy.ui.design

import androidx.compose.runtime.Composer

class ChildScreensExternalSyntheticLambda38(
    val `f$0`: Int,
    val `f$1`: Int,
    val `f$2`: Int,
    val `f$3`: Int,
    val `f$4`: Int,
    val `f$5`: Boolean,
    val `f$6`: String,
    val `f$7`: () -> Unit,
    val `f$8`: (Int) -> Unit,
    val `f$9`: () -> Unit,
    val `f$10`: () -> Unit,
    val `f$11`: Int,
    val `f$12`: Int,
) : Function2<Composer, Int, Unit> {
  /**
   * Eight Int arguments go out in all (seven captured, then p2), so only their order checks their
   * positions.
   */
  override fun invoke(p1: Composer, p2: Int) = r8lambda_OZZ6WwEElBNqShQY_OHfFjneDRY(`f$0`, `f$1`,
      `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, p1, p2)
}
