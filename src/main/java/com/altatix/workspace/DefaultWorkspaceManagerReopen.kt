/*
 * Refreshes an open index session and reports any failure on standard error, so the exception
 * never reaches the calling coroutine.
 */
package com.altatix.workspace

import java.nio.file.Path

import kotlinx.coroutines.CoroutineScope

import app.index.CodeIndexReader

internal class DefaultWorkspaceManagerReopen(
    private val manager: DefaultWorkspaceManager,
    private val session: CodeIndexReader,
    private val path: Path
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        // runCatching catches every Throwable, including CancellationException.
        val result = runCatching { manager.refreshIndex(session) }

        result.fold(
            onSuccess = { },
            onFailure = { throwable ->
                System.err.println("Search index of $path could not be opened again: $throwable")
            }
        )
    }
}
