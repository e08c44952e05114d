/*
 * Composes C27Route for the given RouteCtx. The object keeps no fields, so the same single
 * instance is used for every invocation.
 */
package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.jvm.functions.Function3

internal object ComposableSingletonsHandoffNavKt50 : Function3<RouteCtx, Composer, Int, Unit> {
    override fun invoke(ctx: RouteCtx, composer: Composer, changed: Int) {
        if (isTraceInProgress()) {
            traceEventStart(1094955860, changed, -1, "com.ralmeza.studybuddy.nav.ComposableSingletons\$HandoffNavKt.lambda-54.<anonymous> (HandoffNav.kt:232)")
        }
        // changed and 0xe keeps bits 1 to 3, which form the ctx slot; for example, 0xF is passed
        // on as 0xE.
        C27Route(ctx, composer, changed and 0xe)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
