/*
 * Composes C23Route from the given RouteCtx. The object holds no state, so its invoke can run on
 * each recomposition without setup.
 */
package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.jvm.functions.Function3

internal object ComposableSingletonsHandoffNavKt46 : Function3<RouteCtx, Composer, Int, Unit> {
    override fun invoke(ctx: RouteCtx, composer: Composer, changed: Int) {
        // The -1 argument and the label string go only to the trace event and play no part in what
        // C23Route receives.
        if (isTraceInProgress()) {
            traceEventStart(1161328781, changed, -1, "com.ralmeza.studybuddy.nav.ComposableSingletons\$HandoffNavKt.lambda-50.<anonymous> (HandoffNav.kt:228)")
        }
        C23Route(ctx, composer, changed and 0xe)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
