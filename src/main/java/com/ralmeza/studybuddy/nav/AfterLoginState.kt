package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ralmeza.studybuddy.wire.WireRules

/**
 * Sends a signed-in or restored session to its first screen once the store has settled.
 * [retry] is raised when no route could be worked out.
 */
internal class AfterLoginState {
    var retry by mutableStateOf(false)
    var retrying by mutableStateOf(false)

    fun proceed(c: RouteCtx, restored: Boolean) {
        // Routing waits until the store settles, so afterLogin decides from fresh data rather than
        // what was cached before sign-in.
        c.app.afterStoreSettles { fresh ->
            when (val r = WireRules.routeFor(WireRules.afterLogin(fresh, restored))) {
                // No route is known, so stay on this screen and show the retry option.
                null -> retry = true
                "C01" -> c.reset("C01")
                else -> c.nav.navigate(r) {
                    // Keep P01 on the back stack below the new screen.
                    popUpTo("P01") {
                        inclusive = false
                    }
                    // Prevents a second copy when the target screen is already on top.
                    launchSingleTop = true
                }
            }
        }
    }
}
