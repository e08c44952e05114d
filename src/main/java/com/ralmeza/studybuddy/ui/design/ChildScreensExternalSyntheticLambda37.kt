/*
 * Holds three strings, an ImageBitmap, a List<*>, an (Int) -> Unit and a (String) -> Unit
 * callback, three no-argument callbacks and an Int. It forwards them on each call to
 * r8lambda_H8YZqb9KnQDeBp8biHl4IE77VfQ.
 */
package com.ralmeza.studybuddy.ui.design

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.ImageBitmap

class ChildScreensExternalSyntheticLambda37(
    val `f$0`: String,
    val `f$1`: ImageBitmap,
    val `f$2`: String,
    val `f$3`: List<*>,
    val `f$4`: String,
    val `f$5`: (Int) -> Unit,
    val `f$6`: (String) -> Unit,
    val `f$7`: () -> Unit,
    val `f$8`: () -> Unit,
    val `f$9`: () -> Unit,
    val `f$10`: Int,
) : Function2<Composer, Int, Unit> {
  /**
   * Nothing is computed here; each call's Composer and Int are added after f$10 unchanged.
   */
  override fun invoke(p1: Composer, p2: Int) = r8lambda_H8YZqb9KnQDeBp8biHl4IE77VfQ(`f$0`, `f$1`,
      `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, p1, p2)
}
