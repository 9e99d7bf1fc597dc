package com.altatix.workspace

import app.index.CodeIndex
import app.index.CodeIndexReader
import app.index.ErrorMessages
import app.index.FileTreeCache
import com.altatix.client.response.GraphResponse
import com.altatix.client.response.IndexStatusResponse
import com.altatix.workspace.cone.ActiveConeManager
import com.altatix.workspace.watch.WatchMark
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.future.asCompletableFuture
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Owns the open folder's index reader; replacing it happens under mutex, while close reads it
 * without the lock.
 */
internal class DefaultWorkspaceManager(
    private val registry: ProjectRegistry,
    private val coneManager: ActiveConeManager,
    private val indexFile: (Path) -> Path,
) : AutoCloseable, CodeIndex {
    /** An in-flight indexing pass for one folder. */
    private class PendingIndex(val path: Path, val deferred: Deferred<CodeIndexReader>)

    private val pendingNeed = AtomicReference(Need.NOTHING)

    private val pendingWatch = AtomicReference<Pair<Path, WatchMark>?>(null)

    /** The open folder's index; [mutex] guards its replacement. */
    @Volatile
    private var activeGraph: CodeIndexReader? = null

    /**
     * SupervisorJob keeps one failed pass from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @Volatile
    private var activeJob: PendingIndex? = null

    private val mutex = Mutex()

    private val statusFlow = MutableStateFlow(IndexStatusResponse(state = "idle"))

    /** Closed together with this manager. */
    private val cache = FileTreeCache()

    /** This manager's claim on the folder; see [releaseIndexClaim]. */
    private val claimId = java.util.UUID.randomUUID().toString()

    /**
     * Close the reader, then release this manager's claim on the folder that holds its index.
     */
    private fun releaseIndexClaim(index: CodeIndexReader) {
        // The reader is closed before the claim on its index folder is released.
        index.close()
        IndexClaim.release(indexFile(index.rootDir).parent, claimId)
    }

    override fun close() {
        cache.close()
        // Cancelling first makes the join below wait only for the pass to wind down.
        scope.cancel()
        // Wait for the indexing pass to settle; its outcome does not matter here.
        activeJob?.deferred?.asCompletableFuture()?.let { future -> runCatching { future.join() } }
        // Settled: nothing is pending and no indexing pass is running or was cancelled.
        var settled = false
        // Settled means nothing is pending and the last pass completed normally; isCancelled is
        // also true for a failed pass, so a failed or cancelled pass is never settled.
        if (pendingNeed.get() == Need.NOTHING) {
            val job = activeJob?.deferred
            settled = job == null || (job.isCompleted && !job.isCancelled)
        }
        // A buffered watch mark for the open folder is recorded only once its index is settled.
        val buffered = pendingWatch.get()
        val live = activeGraph
        // A mark is recorded only for the folder it was buffered for, never for another open
        // folder.
        if (settled && buffered != null && live != null && live.rootDir == buffered.first) {
            // A failure to record the mark must not stop the claim release below.
            runCatching {
                live.graphStore.recordWatchEvent(
                    mapOf("watch_event_id" to buffered.second.id.toString(), "watch_device" to buffered.second.device),
                )
            }
        }
        activeGraph?.let(::releaseIndexClaim)
        activeGraph = null
        statusFlow.value = IndexStatusResponse(state = "idle", folderPath = "")
    }

    private companion object {
        /** Returned while no folder is open. */
        private val EMPTY_GRAPH = GraphResponse("", emptyList(), emptyList(), 0, 0, 0)
    }

    override suspend fun fetchGraph(
        refresh: Boolean,
        wait: Boolean,
    ): GraphResponse {
        val (response, pending) =
            mutex.withLock {
                val graph =
                    activeGraph
                        ?: return EMPTY_GRAPH
                graph.graphResponse to startIndexing(graph, Need(true, refresh, emptySet()))
            }
        // Waiting for the indexing happens outside the lock.
        return awaitIndexing(pending, wait, response)
    }

    override suspend fun rebuildGraph(wait: Boolean): GraphResponse {
        // The whole rebuild runs under the lock: cancel the in-flight indexing, drop the old
        // index, open a fresh one and start indexing it.
        val (response, pending) =
            mutex.withLock {
                val graph =
                    activeGraph
                        ?: return EMPTY_GRAPH
                // Joining makes sure the old pass has finished before its index is deleted.
                activeJob?.deferred?.cancelAndJoin()
                // The rebuild starts its own full pass below, so any queued request is dropped.
                pendingNeed.set(Need.NOTHING)
                val rebuilt =
                    withContext(Dispatchers.IO) {
                        // Cleared before the reader is closed so close never sees a closed reader.
                        activeGraph = null
                        releaseIndexClaim(graph)
                        try {
                            deleteIndex(graph.rootDir)
                            openReader(graph.rootDir, false)
                        } catch (e: Exception) {
                            // Report the failure before rethrowing it to the caller.
                            statusFlow.value =
                                IndexStatusResponse(
                                    state = "failed",
                                    folderPath = graph.rootDir.toString(),
                                    statementMessage =
                                        ErrorMessages.describe(
                                            e,
                                            "This folder's index could not be rebuilt. Open the folder again to retry.",
                                        ),
                                )
                            // activeGraph stays null after a failure, so later calls return
                            // EMPTY_GRAPH until the folder is opened again.
                            throw e
                        }
                    }
                activeGraph = rebuilt
                rebuilt.graphResponse to startIndexing(rebuilt, Need(true, true, emptySet()))
            }
        return awaitIndexing(pending, wait, response)
    }
}
