/*
 * Clears pending indexing state and then marks indexing of the given reader as finished.
 */
package com.altatix.workspace

import kotlinx.coroutines.CoroutineScope

import app.index.CodeIndexReader

internal class DefaultWorkspaceManagerReset(
    private val manager: DefaultWorkspaceManager,
    private val index: CodeIndexReader
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        // The reset runs before finishing, with no session given to keep.
        manager.resetPendingIndex(keepSession = null)
        manager.finishIndexing(index)
    }
}
