/*
 * Binds a String, a Mascot, another String, an Int, a Set<*>, a (String) -> Unit callback, three
 * no-argument callbacks and an Int into one (Composer, Int) -> Unit callable. That callable
 * delegates to r8lambda_Lh1cUfesxuFW_QW_8wAf4wtZP4E.
 */
package com.ralmeza.studybuddy.ui.design

import androidx.compose.runtime.Composer
import com.ralmeza.studybuddy.data.Mascot

class ChildScreensExternalSyntheticLambda27(
    val `f$0`: String,
    val `f$1`: Mascot,
    val `f$2`: String,
    val `f$3`: Int,
    val `f$4`: Set<*>,
    val `f$5`: (String) -> Unit,
    val `f$6`: () -> Unit,
    val `f$7`: () -> Unit,
    val `f$8`: () -> Unit,
    val `f$9`: Int,
) : Function2<Composer, Int, Unit> {
  /**
   * The Set<*> reference is passed as held, and this class copies nothing.
   */
  override fun invoke(p1: Composer, p2: Int) = r8lambda_Lh1cUfesxuFW_QW_8wAf4wtZP4E(`f$0`, `f$1`,
      `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, p1, p2)
}
