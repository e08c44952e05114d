/*
 * Draws C22Route from a RouteCtx as a stateless singleton callback. It opens a trace event before
 * the call and closes it after, but only while tracing runs.
 */
package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.jvm.functions.Function3

internal object ComposableSingletonsHandoffNavKt44 : Function3<RouteCtx, Composer, Int, Unit> {
    override fun invoke(ctx: RouteCtx, composer: Composer, changed: Int) {
        if (isTraceInProgress()) {
            traceEventStart(992185006, changed, -1, "com.ralmeza.studybuddy.nav.ComposableSingletons\$HandoffNavKt.lambda-49.<anonymous> (HandoffNav.kt:227)")
        }
        // changed and 0xe clears bit 0 and every bit past the first argument's three bits, so 0x3F
        // becomes 0xE.
        C22Route(ctx, composer, changed and 0xe)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
