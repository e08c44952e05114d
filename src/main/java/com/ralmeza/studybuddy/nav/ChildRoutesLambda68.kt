/*
 * Holds eight route values, mostly Compose state holders, as a no-argument function, and each
 * invoke passes them in the same order to childRoutesLambda68.
 */
package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class ChildRoutesLambda68(
    public final val ctx: RouteCtx,
    public final val kids: List<*>,
    public final val mode: MutableState<SetupMode>,
    public final val minutes: MutableIntState,
    public final val draft: MutableState<ChildDraft>,
    public final val outcome: MutableIntState,
    public final val startedAt: MutableIntState,
    public final val breakAt: MutableIntState,
) : Function0<Unit> {
    public override operator fun invoke() {
        // Passing the state holders rather than their values lets each call read whatever they
        // hold at that moment.
        return childRoutesLambda68(ctx, kids, mode, minutes, draft, outcome, startedAt, breakAt)
    }
}
