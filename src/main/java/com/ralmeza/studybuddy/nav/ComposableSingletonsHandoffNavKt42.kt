/*
 * Composes SessionRoute for the id "C20" from a RouteCtx. The object holds no state, so one
 * instance serves every call.
 */
package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.jvm.functions.Function3

internal object ComposableSingletonsHandoffNavKt42 : Function3<RouteCtx, Composer, Int, Unit> {
    override fun invoke(ctx: RouteCtx, composer: Composer, changed: Int) {
        if (isTraceInProgress()) {
            traceEventStart(653897456, changed, -1, "com.ralmeza.studybuddy.nav.ComposableSingletons\$HandoffNavKt.lambda-47.<anonymous> (HandoffNav.kt:225)")
        }
        // Only the ctx bits of changed survive the mask; the 0x30 bits describe the literal second
        // argument, which never varies.
        SessionRoute(ctx, "C20", composer, changed and 0xe or 0x30)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
