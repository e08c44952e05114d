/*
 * Binds two Ints, an ImageBitmap, two strings, two (Int) -> Unit callbacks, four () -> Unit
 * callbacks and two trailing Ints into one callable. That callable delegates to
 * r8lambda_ek0UwhiRNCuxfWTclS1gfqwcnCY.
 */
package com.ralmeza.studybuddy.ui.design

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.ImageBitmap

/**
 * The ImageBitmap is held by reference in a val, so the same bitmap object reaches every
 * invocation.
 */
class ChildScreensExternalSyntheticLambda2(
    val `f$0`: Int,
    val `f$1`: Int,
    val `f$2`: ImageBitmap,
    val `f$3`: String,
    val `f$4`: String,
    val `f$5`: (Int) -> Unit,
    val `f$6`: (Int) -> Unit,
    val `f$7`: () -> Unit,
    val `f$8`: () -> Unit,
    val `f$9`: () -> Unit,
    val `f$10`: () -> Unit,
    val `f$11`: Int,
    val `f$12`: Int,
) : Function2<Composer, Int, Unit> {
  /**
   * f$0, f$1, f$11 and f$12 are all Int, so only their order, not their type, keeps these
   * positions right.
   */
  override fun invoke(p1: Composer, p2: Int) = r8lambda_ek0UwhiRNCuxfWTclS1gfqwcnCY(`f$0`, `f$1`,
      `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, p1, p2)
}
