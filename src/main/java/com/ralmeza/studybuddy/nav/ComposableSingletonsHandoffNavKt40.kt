/*
 * Renders the session route with the fixed id "C18" from a RouteCtx. It is a shared singleton that
 * takes the context, the composer and a changed bitmask, and it is wrapped in optional trace
 * events.
 */
package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.jvm.functions.Function3

internal object ComposableSingletonsHandoffNavKt40 : Function3<RouteCtx, Composer, Int, Unit> {
    override fun invoke(ctx: RouteCtx, composer: Composer, changed: Int) {
        // The start event is emitted only while tracing is active, and the same check guards
        // traceEventEnd below, so each start has a matching end.
        if (isTraceInProgress()) {
            traceEventStart(315609906, changed, -1, "com.ralmeza.studybuddy.nav.ComposableSingletons\$HandoffNavKt.lambda-45.<anonymous> (HandoffNav.kt:223)")
        }
        // Forward the context's changed bits; 0x30 flags the id literal as static.
        SessionRoute(ctx, "C18", composer, changed and 0xe or 0x30)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
