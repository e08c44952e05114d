/*
 * Holds one long-lived composable lambda per parent-screen content slot, each built by
 * composableLambdaInstance from a fixed group key and a body kept in a matching
 * ParentScreensLambdaN object. Callers reuse these fields rather than allocating a new lambda on
 * each composition. The unchecked casts expose each body with the extra Composer and changed-flags
 * Int parameters that composable calls carry. Slots with a ColumnScope, RowScope or String
 * argument therefore become Function3, and slots with no argument become Function2.
 */
package com.ralmeza.studybuddy.ui.design

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

import kotlin.Unit
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function3

// Shared composable lambda instances for the parent screens, keyed by their group keys.
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$ParentScreensKt` {
  /**
   * Every entry passes false as the tracked flag, and its key identifies the lambda's group, so
   * editing a key changes that group's identity in composition.
   */
  internal val `lambda-1`: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(-533801969, false, ParentScreensLambda1.Lambda1) as Function3<ColumnScope, Composer, Int, Unit>
  internal val `lambda-2`: Function2<Composer, Int, Unit> = composableLambdaInstance(1818523751, false, ParentScreensLambda2.Lambda2) as Function2<Composer, Int, Unit>
  internal val `lambda-3`: Function2<Composer, Int, Unit> = composableLambdaInstance(456951847, false, ParentScreensLambda3.Lambda3) as Function2<Composer, Int, Unit>
  internal val `lambda-4`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-945623841, false, ParentScreensLambda4.Lambda4) as Function3<RowScope, Composer, Int, Unit>
  /**
   * Entries 5, 8 and 9 take a String message as their first argument.
   */
  internal val `lambda-5`: Function3<String, Composer, Int, Unit> = composableLambdaInstance(956280628, false, ParentScreensLambda5.Lambda5) as Function3<String, Composer, Int, Unit>
  internal val `lambda-6`: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(1977705997, false, ParentScreensLambda6.Lambda6) as Function3<ColumnScope, Composer, Int, Unit>
  internal val `lambda-7`: Function2<Composer, Int, Unit> = composableLambdaInstance(-1301309851, false, ParentScreensLambda7.Lambda7) as Function2<Composer, Int, Unit>
  internal val `lambda-8`: Function3<String, Composer, Int, Unit> = composableLambdaInstance(543630698, false, ParentScreensLambda8.Lambda8) as Function3<String, Composer, Int, Unit>
  internal val `lambda-9`: Function3<String, Composer, Int, Unit> = composableLambdaInstance(1854134464, false, ParentScreensLambda9.Lambda9) as Function3<String, Composer, Int, Unit>
}
