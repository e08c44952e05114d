/*
 * A singleton that renders P05Route for the passed RouteCtx. Its trace start and end are guarded
 * by isTraceInProgress, so nothing is traced otherwise.
 */
package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.jvm.functions.Function3

internal object ComposableSingletonsHandoffNavKt45 : Function3<RouteCtx, Composer, Int, Unit> {
    override fun invoke(ctx: RouteCtx, composer: Composer, changed: Int) {
        if (isTraceInProgress()) {
            traceEventStart(370241874, changed, -1, "com.ralmeza.studybuddy.nav.ComposableSingletons\$HandoffNavKt.lambda-5.<anonymous> (HandoffNav.kt:183)")
        }
        // Only ctx is passed on here, so only its bits, 1 to 3, are kept from changed.
        P05Route(ctx, composer, changed and 0xe)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
