/*
 * Captures text, a Mascot, five no-argument callbacks, two nested (Composer, Int) -> Unit
 * functions and three Ints. It delegates every call to r8lambda_UdGP0PLSTnW_RDmql1T9l1AuQQA with
 * the call's Composer and Int appended.
 */
package com.ralmeza.studybuddy.ui.design

import androidx.compose.runtime.Composer
import com.ralmeza.studybuddy.data.Mascot

/**
 * Every field is a val fixed at construction, so changing any captured value needs a new instance.
 */
class ChildScreensExternalSyntheticLambda26(
    val `f$0`: String,
    val `f$1`: Mascot,
    val `f$2`: String,
    val `f$3`: String,
    val `f$4`: () -> Unit,
    val `f$5`: () -> Unit,
    val `f$6`: () -> Unit,
    val `f$7`: () -> Unit,
    val `f$8`: () -> Unit,
    val `f$9`: (Composer, Int) -> Unit,
    val `f$10`: (Composer, Int) -> Unit,
    val `f$11`: Int,
    val `f$12`: Int,
    val `f$13`: Int,
) : Function2<Composer, Int, Unit> {
  /**
   * f$9 and f$10 have the same type, so only this argument list enforces their relative order.
   */
  override fun invoke(p1: Composer, p2: Int) = r8lambda_UdGP0PLSTnW_RDmql1T9l1AuQQA(`f$0`, `f$1`,
      `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, p1,
      p2)
}
