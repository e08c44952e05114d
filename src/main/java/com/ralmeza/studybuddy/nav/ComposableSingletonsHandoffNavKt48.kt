/*
 * Draws C25Route from the route context and composer it is given. A trace section is emitted
 * around the call only while a trace is recording.
 */
package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.jvm.functions.Function3

internal object ComposableSingletonsHandoffNavKt48 : Function3<RouteCtx, Composer, Int, Unit> {
    override fun invoke(ctx: RouteCtx, composer: Composer, changed: Int) {
        if (isTraceInProgress()) {
            traceEventStart(756668310, changed, -1, "com.ralmeza.studybuddy.nav.ComposableSingletons\$HandoffNavKt.lambda-52.<anonymous> (HandoffNav.kt:230)")
        }
        C25Route(ctx, composer, changed and 0xe)
        // This uses the same check as the start event, so while the trace state stays the same,
        // each start gets exactly one end.
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
