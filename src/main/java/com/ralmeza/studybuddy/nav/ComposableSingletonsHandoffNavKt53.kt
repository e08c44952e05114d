/*
 * Renders C30Route from the given RouteCtx and composer. Tracing wraps the call when it is active
 * and is skipped entirely otherwise.
 */
package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.jvm.functions.Function3

internal object ComposableSingletonsHandoffNavKt53 : Function3<RouteCtx, Composer, Int, Unit> {
    override fun invoke(ctx: RouteCtx, composer: Composer, changed: Int) {
        if (isTraceInProgress()) {
            traceEventStart(1602387185, changed, -1, "com.ralmeza.studybuddy.nav.ComposableSingletons\$HandoffNavKt.lambda-57.<anonymous> (HandoffNav.kt:235)")
        }
        // Bits outside 0xe are dropped, so a changed value of 0x1E reaches C30Route as 0xE.
        C30Route(ctx, composer, changed and 0xe)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
