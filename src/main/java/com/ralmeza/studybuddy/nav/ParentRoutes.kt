package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ralmeza.studybuddy.account.EmailLoginViewModel
import com.ralmeza.studybuddy.ui.design.P01Welcome
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * English names regardless of device locale, e.g. "Monday 3 Mar".
 */
private val DAY_TAG = DateTimeFormatter.ofPattern("EEEE d MMM", Locale.ENGLISH)

@Composable
fun P01Route(c: RouteCtx) {
    val onNew = remember(c) {
        {
            // Set before navigating so P02 reads the chosen path.
            c.flow.returning = false
            c.go("P02")
        }
    }
    val onReturning = remember(c) {
        {
            c.flow.returning = true
            c.go("P02")
        }
    }
    P01Welcome(onNew, onReturning)
}

/**
 * The sign-in view model, scoped to the P02 back stack entry when it exists,
 * else to this route's entry, else to the current ViewModelStoreOwner.
 */
@Composable
private fun signInVm(c: RouteCtx): EmailLoginViewModel {
    val owner = remember(c.entry) {
        // getBackStackEntry throws when no P02 entry exists; runCatching turns that into a
        // fallback to this route's entry.
        runCatching { c.nav.getBackStackEntry("P02") }.getOrNull() ?: c.entry
    }
    return if (owner != null) {
        viewModel<EmailLoginViewModel>(viewModelStoreOwner = owner)
    } else {
        viewModel<EmailLoginViewModel>()
    }
}
