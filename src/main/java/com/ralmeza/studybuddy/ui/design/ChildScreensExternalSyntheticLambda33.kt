/*
 * Captures twenty values (five strings, a List<*>, Booleans, callbacks, an ImageBitmap, a nested
 * (Composer, Int) -> Unit and three Ints). It replays them, followed by the caller's Composer and
 * Int, into r8lambda_z3X0D1cX6LeSCF6yfdxFNLJtwn0.
 */
package com.ralmeza.studybuddy.ui.design

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.ImageBitmap

/**
 * f$0 through f$4 are five String fields in a row, so a constructor call that lists them out of
 * order still compiles.
 */
class ChildScreensExternalSyntheticLambda33(
    val `f$0`: String,
    val `f$1`: String,
    val `f$2`: String,
    val `f$3`: String,
    val `f$4`: String,
    val `f$5`: List<*>,
    val `f$6`: Boolean,
    val `f$7`: String,
    val `f$8`: () -> Unit,
    val `f$9`: (String) -> Unit,
    val `f$10`: () -> Unit,
    val `f$11`: ImageBitmap,
    val `f$12`: () -> Unit,
    val `f$13`: () -> Unit,
    val `f$14`: Boolean,
    val `f$15`: String,
    val `f$16`: (Composer, Int) -> Unit,
    val `f$17`: Int,
    val `f$18`: Int,
    val `f$19`: Int,
) : Function2<Composer, Int, Unit> {
  /**
   * Twenty-two arguments go out: the twenty fields in declaration order, then p1 and p2.
   */
  override fun invoke(p1: Composer, p2: Int) = r8lambda_z3X0D1cX6LeSCF6yfdxFNLJtwn0(`f$0`, `f$1`,
      `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`,
      `f$14`, `f$15`, `f$16`, `f$17`, `f$18`, `f$19`, p1, p2)
}
