package com.altatix.workspace

import com.altatix.workspace.watch.WatchMark

import kotlinx.coroutines.CoroutineScope

import app.index.CodeIndexReader

class DefaultWorkspaceManagerWatchEvent(
    private val session: CodeIndexReader,
    private val mark: WatchMark
) {
    suspend fun runSuspend(scope: CoroutineScope): Result<Unit> = runCatching {
        session.getGraph().record(
            mapOf(
                "watch_event_id" to mark.id.toString(),
                "watch_device" to mark.device
            )
        )

        Unit
    }
}
