/*
 * A singleton callback that renders C26Route for the supplied RouteCtx. It forwards the composer
 * and the ctx part of the changed flags, and the call is wrapped in optional trace events.
 */
package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.jvm.functions.Function3

internal object ComposableSingletonsHandoffNavKt49 : Function3<RouteCtx, Composer, Int, Unit> {
    override fun invoke(ctx: RouteCtx, composer: Composer, changed: Int) {
        if (isTraceInProgress()) {
            traceEventStart(925812085, changed, -1, "com.ralmeza.studybuddy.nav.ComposableSingletons\$HandoffNavKt.lambda-53.<anonymous> (HandoffNav.kt:231)")
        }
        // For example, a changed value of 0x9 becomes 0x8: bit 0 is cleared and the ctx bits pass
        // through unchanged.
        C26Route(ctx, composer, changed and 0xe)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
