/*
 * Captures a Mascot, five strings, one callback and an Int. It forwards them, with each call's
 * Composer and Int, to r8lambda_Iul86WR_SpnmpZP1dSIsY5AGxVo.
 */
package com.ralmeza.studybuddy.ui.design

import androidx.compose.runtime.Composer
import com.ralmeza.studybuddy.data.Mascot

class ChildScreensExternalSyntheticLambda14(
    val `f$0`: Mascot,
    val `f$1`: String,
    val `f$2`: String,
    val `f$3`: String,
    val `f$4`: String,
    val `f$5`: String,
    val `f$6`: () -> Unit,
    val `f$7`: Int,
) : Function2<Composer, Int, Unit> {
  /**
   * The five String fields go out one after another, so only their order here keeps each text in
   * its intended parameter.
   */
  override fun invoke(p1: Composer, p2: Int) = r8lambda_Iul86WR_SpnmpZP1dSIsY5AGxVo(`f$0`, `f$1`,
      `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, p1, p2)
}
