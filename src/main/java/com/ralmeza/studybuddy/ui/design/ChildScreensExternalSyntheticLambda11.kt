/*
 * Stores twenty captured values (text, a Mascot, Boolean flags, callbacks, a nested (Composer,
 * Int) -> Unit and three Ints). On each call it passes them, then the caller's Composer and Int,
 * to r8lambda_X9IOq_5BYFzeLAgyuE2q_Z06b98.
 */
package com.ralmeza.studybuddy.ui.design

import androidx.compose.runtime.Composer
import com.ralmeza.studybuddy.data.Mascot

/**
 * Every field is a val set once here, so repeated calls reuse the same captured values; only the
 * Composer and Int change between calls.
 */
class ChildScreensExternalSyntheticLambda11(
    val `f$0`: String,
    val `f$1`: Mascot,
    val `f$2`: String,
    val `f$3`: String,
    val `f$4`: Boolean,
    val `f$5`: Boolean,
    val `f$6`: String,
    val `f$7`: String,
    val `f$8`: String,
    val `f$9`: (String) -> Unit,
    val `f$10`: () -> Unit,
    val `f$11`: () -> Unit,
    val `f$12`: () -> Unit,
    val `f$13`: () -> Unit,
    val `f$14`: () -> Unit,
    val `f$15`: () -> Unit,
    val `f$16`: (Composer, Int) -> Unit,
    val `f$17`: Int,
    val `f$18`: Int,
    val `f$19`: Int,
) : Function2<Composer, Int, Unit> {
  /**
   * Six () -> Unit fields sit side by side, so swapping two of them still compiles but sends each
   * callback to the wrong parameter.
   */
  override fun invoke(p1: Composer, p2: Int) = r8lambda_X9IOq_5BYFzeLAgyuE2q_Z06b98(`f$0`,
      `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`,
      `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, `f$18`, `f$19`, p1, p2)
}
