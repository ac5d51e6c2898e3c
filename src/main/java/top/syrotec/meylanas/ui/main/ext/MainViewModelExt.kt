package top.syrotec.meylanas.ui.main.ext

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import top.syrotec.meylanas.ui.main.MainViewModel

/**
 * Runs [tryBlock] in the view model scope; an exception is passed on to the view model and
 * [catchBlock] runs, and [finallyBlock] always runs at the end.
 * @param tryBlock [CoroutineScope.() -> Unit]
 * @param catchBlock [CoroutineScope.() -> Unit]
 * @param finallyBlock [CoroutineScope.() -> Unit]
 */
fun MainViewModel.launch(
    tryBlock: suspend CoroutineScope.() -> Unit,
    catchBlock: suspend CoroutineScope.() -> Unit = {},
    finallyBlock: suspend CoroutineScope.() -> Unit = {},
) {
    // The work is cancelled when the view model is cleared, so callers need not cancel it
    // themselves.
    viewModelScope.launch {
        try {
            tryBlock()
        } catch (e: Exception) {
            dataHolder.value = e
            catchBlock()
        } finally {
            // This runs on success, on failure after catchBlock, and on cancellation.
            finallyBlock()
        }
    }
}

/**
 * Hands the response to [successBlock] inside a new coroutine scope.
 */
suspend fun <T> MainViewModel.handleRequest(response: T, successBlock: suspend CoroutineScope.(T) -> Unit = {}) {
    // This returns only after every coroutine launched inside successBlock finishes. A child's
    // failure is rethrown to the caller.
    coroutineScope {
        successBlock(response)
    }
}
