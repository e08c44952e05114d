/*
 * A singleton three-argument function that renders C29Route for a RouteCtx. It passes through the
 * composer and the masked change flags, and the call is wrapped in optional trace events.
 */
package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.jvm.functions.Function3

internal object ComposableSingletonsHandoffNavKt52 : Function3<RouteCtx, Composer, Int, Unit> {
    override fun invoke(ctx: RouteCtx, composer: Composer, changed: Int) {
        if (isTraceInProgress()) {
            traceEventStart(1433243410, changed, -1, "com.ralmeza.studybuddy.nav.ComposableSingletons\$HandoffNavKt.lambda-56.<anonymous> (HandoffNav.kt:234)")
        }
        // For changed = 0x5, the mask gives 0x4: bit 0 is cleared and the ctx bits are kept.
        C29Route(ctx, composer, changed and 0xe)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
