/*
 * Composes C31Route for the RouteCtx it is given. It is a stateless singleton whose invoke opens
 * and closes a trace event around the call while tracing runs.
 */
package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.jvm.functions.Function3

internal object ComposableSingletonsHandoffNavKt54 : Function3<RouteCtx, Composer, Int, Unit> {
    override fun invoke(ctx: RouteCtx, composer: Composer, changed: Int) {
        if (isTraceInProgress()) {
            traceEventStart(1771530960, changed, -1, "com.ralmeza.studybuddy.nav.ComposableSingletons\$HandoffNavKt.lambda-58.<anonymous> (HandoffNav.kt:236)")
        }
        // Only the change bits of ctx are forwarded; for example, a changed value of 0x2 stays
        // 0x2, while 0x3 would become 0x2.
        C31Route(ctx, composer, changed and 0xe)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
