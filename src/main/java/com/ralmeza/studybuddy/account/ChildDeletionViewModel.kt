package com.ralmeza.studybuddy.account

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Child-data deletion: the typed confirmation, the pending list and restore. Backed by the real
 * [ChildDeletionController] when cloud backup is configured; otherwise the screen explains that
 * deleting is unavailable.
 */
class ChildDeletionViewModel(app: Application) : AndroidViewModel(app) {
    private val controller = AccountGraph.deletionController(app)

    // Local fallbacks used when there is no controller.
    private val none = MutableStateFlow<DeleteChildUi?>(null)
    private val empty = MutableStateFlow<List<PendingDeletion>>(emptyList())
    private val unavailable = MutableStateFlow<String?>(null)

    /**
     * With no controller the screen reads the local fallbacks, so it observes the same types
     * either way.
     */
    val ui: StateFlow<DeleteChildUi?> = controller?.ui ?: none
    val pending: StateFlow<List<PendingDeletion>> = controller?.pending ?: empty
    val notice: StateFlow<String?> = controller?.notice ?: unavailable

    /**
     * Loads the pending list at creation; a no-op without a controller.
     */
    init { refresh() }

    fun begin(childId: String, childName: String) =
        controller?.begin(childId, childName) ?: run {
            // Without a controller, explain why deleting is unavailable.
            none.value = DeleteChildUi(
                childName = childName,
                error = "Deleting needs cloud backup, which is not switched on.",
            )
        }

    fun onTyped(text: String) { controller?.onTyped(text) }
    fun confirmName() = launch { c -> c.confirmName() }
    fun resendCode() = launch { c -> c.resendCode() }
    fun verify() = launch { c -> c.verify() }
    /**
     * Without a controller, clearing the fallback state closes the explanation set by begin.
     */
    fun cancel() = controller?.cancel() ?: run { none.value = null }
    fun restore(childId: String) = launch { c -> c.restore(childId) }
    fun refresh() = launch { c -> c.refresh() }
    fun clearNotice() = controller?.clearNotice() ?: Unit

    /**
     * Does nothing without a controller; the work is cancelled when the ViewModel is cleared.
     */
    private fun launch(block: suspend (ChildDeletionController) -> Unit) =
        viewModelScope.launch { controller?.let { block(it) } }
}
