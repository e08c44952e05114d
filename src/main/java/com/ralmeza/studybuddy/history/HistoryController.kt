package com.ralmeza.studybuddy.history

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** State holder over [HistoryApi]: loads history rows and keeps the parent's tab choice
 *  across reloads. */
class HistoryController(private val api: HistoryApi) {
    private val _ui = MutableStateFlow(HistoryUi())
    val ui: StateFlow<HistoryUi> = _ui.asStateFlow()

    suspend fun load(childId: String) {
        // Old rows stay in place while loading; only the previous error is cleared.
        _ui.update { it.copy(loading = true, error = null) }
        try {
            // A null tab fetches rows for every tab; ui.tab only records which one is shown.
            val rows = api.list(childId, tab = null)
            _ui.update {
                it.copy(
                    rows = rows,
                    // A tab the parent already chose survives the reload; otherwise pick the default.
                    tab = if (it.tabChosen) it.tab else HistoryRules.defaultTab(rows),
                    loading = false,
                )
            }
        } catch (e: HistoryApiException) {
            _ui.update { it.copy(loading = false, error = e.friendly) }
        } catch (e: Exception) {
            // Any other failure is shown with the unreachable-server wording of code 0.
            _ui.update { it.copy(loading = false, error = HistoryApiException(0, e).friendly) }
        }
    }

    fun select(tab: HwTab) {
        // tabChosen stays true from here on, so later loads never replace this tab with the
        // default.
        _ui.update { it.copy(tab = tab, tabChosen = true) }
    }
}
