/*
 * A singleton Function3 that draws SessionRoute with the fixed id "C19" from the given RouteCtx,
 * wrapping the call in a trace section when tracing is on.
 */
package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.jvm.functions.Function3

internal object ComposableSingletonsHandoffNavKt41 : Function3<RouteCtx, Composer, Int, Unit> {
    override fun invoke(ctx: RouteCtx, composer: Composer, changed: Int) {
        if (isTraceInProgress()) {
            traceEventStart(484753681, changed, -1, "com.ralmeza.studybuddy.nav.ComposableSingletons\$HandoffNavKt.lambda-46.<anonymous> (HandoffNav.kt:224)")
        }
        // With changed = 0x17, the mask keeps 0x6 for ctx and the OR adds 0x30, so 0x36 is passed
        // on and bit 0 is dropped.
        SessionRoute(ctx, "C19", composer, changed and 0xe or 0x30)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
