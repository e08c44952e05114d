/*
 * Captures a String, a Mascot, three more strings, a Boolean, three callbacks and an Int. On each
 * call it passes them, then the Composer and Int, to r8lambda_kD_3VTRwJK__B7jSrlxPBJys1EQ.
 */
package com.ralmeza.studybuddy.ui.design

import androidx.compose.runtime.Composer
import com.ralmeza.studybuddy.data.Mascot

class ChildScreensExternalSyntheticLambda21(
    val `f$0`: String,
    val `f$1`: Mascot,
    val `f$2`: String,
    val `f$3`: String,
    val `f$4`: String,
    val `f$5`: Boolean,
    val `f$6`: () -> Unit,
    val `f$7`: () -> Unit,
    val `f$8`: () -> Unit,
    val `f$9`: Int,
) : Function2<Composer, Int, Unit> {
  /**
   * The Function2 contract this class implements types the result as Unit.
   */
  override fun invoke(p1: Composer, p2: Int) = r8lambda_kD_3VTRwJK__B7jSrlxPBJys1EQ(`f$0`, `f$1`,
      `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, p1, p2)
}
