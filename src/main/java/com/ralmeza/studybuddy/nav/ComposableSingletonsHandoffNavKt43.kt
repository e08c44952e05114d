/*
 * Renders C21Route for the supplied RouteCtx inside an optional trace section. Unlike the session
 * entries, it passes no id, only the context, the composer and the flags.
 */
package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.jvm.functions.Function3

internal object ComposableSingletonsHandoffNavKt43 : Function3<RouteCtx, Composer, Int, Unit> {
    override fun invoke(ctx: RouteCtx, composer: Composer, changed: Int) {
        if (isTraceInProgress()) {
            traceEventStart(823041231, changed, -1, "com.ralmeza.studybuddy.nav.ComposableSingletons\$HandoffNavKt.lambda-48.<anonymous> (HandoffNav.kt:226)")
        }
        // Masking with 0xe forwards only the change state of ctx; for example, a changed value of
        // 0xB becomes 0xA.
        C21Route(ctx, composer, changed and 0xe)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
