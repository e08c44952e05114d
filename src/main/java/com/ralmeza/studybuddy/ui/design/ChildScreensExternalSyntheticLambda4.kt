/*
 * Captures alternating String and Boolean values, five no-argument callbacks and an Int. On each
 * call it passes them, with the Composer and Int, to r8lambda_6lnldcLNmAsjq6mx4kKVrqyCY6w.
 */
package com.ralmeza.studybuddy.ui.design

import androidx.compose.runtime.Composer

class ChildScreensExternalSyntheticLambda4(
    val `f$0`: String,
    val `f$1`: Boolean,
    val `f$2`: String,
    val `f$3`: Boolean,
    val `f$4`: String,
    val `f$5`: () -> Unit,
    val `f$6`: () -> Unit,
    val `f$7`: () -> Unit,
    val `f$8`: () -> Unit,
    val `f$9`: () -> Unit,
    val `f$10`: Int,
) : Function2<Composer, Int, Unit> {
  /**
   * The five () -> Unit fields f$5 to f$9 share one type, so only their order here ties each to
   * its parameter.
   */
  override fun invoke(p1: Composer, p2: Int) = r8lambda_6lnldcLNmAsjq6mx4kKVrqyCY6w(`f$0`, `f$1`,
      `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, p1, p2)
}
