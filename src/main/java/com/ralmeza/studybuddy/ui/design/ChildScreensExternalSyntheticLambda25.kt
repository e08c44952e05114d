/*
 * Holds three strings, a List<*>, three typed callbacks, two no-argument callbacks, a nested
 * (Composer, Int) -> Unit and an Int. It forwards them, with each call's arguments, to
 * r8lambda_wEmAqA3N3Tg_91cr3m9UTF1XSgY.
 */
package com.ralmeza.studybuddy.ui.design

import androidx.compose.runtime.Composer

class ChildScreensExternalSyntheticLambda25(
    val `f$0`: String,
    val `f$1`: String,
    val `f$2`: List<*>,
    val `f$3`: String,
    val `f$4`: (String) -> Unit,
    val `f$5`: (Int) -> Unit,
    val `f$6`: (String) -> Unit,
    val `f$7`: () -> Unit,
    val `f$8`: () -> Unit,
    val `f$9`: (Composer, Int) -> Unit,
    val `f$10`: Int,
) : Function2<Composer, Int, Unit> {
  /**
   * f$4 and f$6 share the (String) -> Unit type, so exchanging them compiles but wires each to the
   * other's parameter.
   */
  override fun invoke(p1: Composer, p2: Int) = r8lambda_wEmAqA3N3Tg_91cr3m9UTF1XSgY(`f$0`, `f$1`,
      `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, p1, p2)
}
