/*
 * Writes the given watch mark into the index graph's metadata and returns the outcome as a Result
 * rather than throwing.
 */
package com.altatix.workspace

import com.altatix.workspace.watch.WatchMark

import kotlinx.coroutines.CoroutineScope

import app.index.CodeIndexReader

internal class DefaultWorkspaceManagerWatchEvent(
    private val session: CodeIndexReader,
    private val mark: WatchMark
) {
    suspend fun runSuspend(scope: CoroutineScope): Result<Unit> = runCatching {
        // The mark's id is stored in string form next to its device, under two fixed keys.
        session.graph.writeMeta(
            mapOf(
                "watch_event_id" to mark.id.toString(),
                "watch_device" to mark.device
            )
        )

        Unit
    }
}
