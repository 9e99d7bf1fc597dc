package com.altatix.workspace

import com.altatix.client.response.GraphResponse
import com.altatix.client.response.IndexStatusResponse
import com.altatix.workspace.cone.ActiveConeManager
import com.altatix.workspace.watch.WatchMark
import app.index.CodeIndex
import app.index.CodeIndexReader
import app.index.GraphStore
import index.IndexStorage
import app.index.ResolveContext
import app.index.ToolException
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

class DefaultWorkspaceManager(
    private val registry: ProjectRegistry,
    private val depthLimit: Int,
    private val coneManager: ActiveConeManager,
    private val storage: IndexStorage,
    private val scope: CoroutineScope,
    private val _indexStatus: MutableStateFlow<IndexStatusResponse>,
) : AutoCloseable, CodeIndex {

    private val pendingNeed = AtomicReference(Need.NOTHING)

    /**
     * Holds at most one root and mark. A run reads it only when its root matches, and nothing here
     * clears it.
     */
    private val pendingWatch = AtomicReference<Pair<Path, WatchMark>?>(null)

    @Volatile
    private var activeGraph: CodeIndexReader? = null

    @Volatile
    private var activeJob: PendingIndex? = null

    /** An indexing run for one root directory. */
    private class PendingIndex(
        val path: Path,
        val deferred: Deferred<CodeIndexReader>,
    )

    private fun startIndexing(
        index: CodeIndexReader,
        need: Need,
    ): PendingIndex {
        // Merge this open's need into the single pending slot.
        pendingNeed.updateAndGet { active -> mergeNeeds(need, active) }

        /**
         * Captured before cancelling so the new run can wait for the old one to wind down. Two
         * runs must never index at once.
         */
        val previous = activeJob?.deferred
        previous?.cancel() // stop a run already in flight

        _indexStatus.value =
            IndexStatusResponse(
                status = "indexing",
                rootDir = index.rootDir.toString(),
                phase = "Starting",
            )

        val indexFile: Deferred<CodeIndexReader> =
            scope.async {
                // Wait for the superseded run to wind down, even if this run is cancelled
                // meanwhile; then stop here if it was.
                withContext(NonCancellable) { awaitPrevious(previous) }
                // The wait above ignores cancellation, so this is where a run cancelled while
                // waiting stops, before it takes any pending need.
                ensureActive()

                // Read the watch mark for this root and take the pending need, so a failure
                // below can restore what this run took.
                val watchMark = pendingWatch.get()?.takeIf { it.first == index.rootDir }?.second
                // The need is taken atomically. Opens arriving after this point merge into a fresh
                // slot for the next run instead of being lost.
                val consumedNeed = pendingNeed.getAndSet(Need.NOTHING)
                try {
                    // Build on the active reader when it is for the same root, otherwise on the given one.
                    val previousReader =
                        activeGraph?.takeIf { it.rootDir == index.rootDir } ?: index
                    indexFile(previousReader, consumedNeed, watchMark)
                } catch (c: CancellationException) {
                    // Cancellation is rethrown as is.
                    throw c
                } catch (e: Throwable) {
                    // Re-queue the consumed work as pending need so whichever run runs next
                    // carries it. pendingWatch was never cleared, so it's already intact.
                    pendingNeed.updateAndGet { current -> current + consumedNeed }
                    throw e
                }
            }
        // Runs on the thread completing the job, or inline here if it has already completed.
        indexFile.invokeOnCompletion { onIndexDone(this@DefaultWorkspaceManager, it) }
        /**
         * awaitIndexing compares against activeJob to find a replacement, so the newest run must
         * be stored here.
         */
        val pending = PendingIndex(index.rootDir, indexFile)
        activeJob = pending
        return pending
    }

    internal fun setPendingWatch(path: Path, mark: WatchMark) {
        pendingWatch.set(path to mark)
    }

    /**
     * Returns null unless the active graph is for this root and both meta values are present and
     * readable. The event id must also parse as a Long.
     */
    internal fun findWatchMark(path: Path): WatchMark? {
        val store = (activeGraph?.takeIf { it.rootDir == path }) ?: return null
        val db = store.graph ?: return null
        val id = runCatching { db.getMeta("watch_event_id")?.toLongOrNull() }.getOrNull() ?: return null
        val device = runCatching { db.getMeta("watch_device") }.getOrNull() ?: return null
        return WatchMark(id, device)
    }

    private suspend fun persistWatchMark(index: CodeIndexReader, watchMark: WatchMark): Result<Unit> =
        withContext(Dispatchers.IO) {
            writeWatchMark(index, watchMark)
        }

    private suspend fun awaitIndexing(indexFile: PendingIndex, skipIndexingWait: Boolean, response: GraphResponse):
        GraphResponse {
        // Returns the caller's response at once and leaves indexing running in the background.
        if (skipIndexingWait) return response

        var pending = indexFile
        while (true) {
            try {
                return pending.deferred.await().graphResponse
            } catch (e: CancellationException) {
                // Rethrows if the caller itself was cancelled. Only a cancelled indexing job goes
                // on to the replacement check.
                currentCoroutineContext().ensureActive()
                val replacement = activeJob
                // A newer job for the same root supersedes this one, so its result is awaited
                // instead. A job for another root, or no job, ends in a 409.
                if (replacement != null && replacement !== pending && replacement.path == pending.path) {
                    pending = replacement
                    continue
                }
                throw ToolException(
                    status = HTTP_CONFLICT,
                    message =
                        "Indexing ${pending.path} was stopped: another folder was opened, or the " +
                            "app is closing.",
                )
            }
        }
    }

    private fun loadGraph(
        path: Path,
        store: GraphStore,
    ): LoadedGraph =
        try {
            // Without a scan_id the store has never been scanned, so an empty graph for this root
            // is returned.
            if (store.getMeta("scan_id") == null) {
                LoadedGraph(response = EMPTY_GRAPH.copy(rootDir = path.toString()), exceeded = false, nodeCount = 0)
            } else {
                val fileCounts = store.fileCounts()
                val unresolvedCalls = store.getMeta("unresolved_calls")?.toIntOrNull() ?: 0
                val typeCount = store.nodeCount()
                // Strictly greater: with depthLimit 500, a store of 500 nodes loads in full, while
                // one of 501 returns only counts with exceeded set.
                if (typeCount > depthLimit) {
                    val response =
                        GraphResponse(
                            rootDir = path.toString(),
                            nodes = emptyList(),
                            edges = emptyList(),
                            files = (fileCounts.getValue("files") as Number).toInt(),
                            skipped = (fileCounts.getValue("skipped") as Number).toInt(),
                            unresolvedCalls = unresolvedCalls,
                        )
                    // nodeCount reports the store's count even though no nodes are sent.
                    LoadedGraph(response = response, exceeded = true, nodeCount = typeCount)
                } else {
                    val context = ResolveContext()
                    val response =
                        withGridLayout(
                            GraphResponse(
                                rootDir = path.toString(),
                                nodes = store.nodes(context),
                                edges = store.edges(context),
                                files = (fileCounts.getValue("files") as Number).toInt(),
                                skipped = (fileCounts.getValue("skipped") as Number).toInt(),
                                unresolvedCalls = unresolvedCalls,
                            ),
                        )
                    LoadedGraph(response = response, exceeded = false, nodeCount = response.nodes.size)
                }
            }
        } catch (e: Exception) {
            // Any failure while reading yields the same empty graph as an unscanned store.
            LoadedGraph(response = EMPTY_GRAPH.copy(rootDir = path.toString()), exceeded = false, nodeCount = 0)
        }

    private companion object {
        const val HTTP_CONFLICT = 409

        /**
         * A template. Callers copy it with their own rootDir.
         */
        val EMPTY_GRAPH =
            GraphResponse(
                rootDir = "",
                nodes = emptyList(),
                edges = emptyList(),
                files = 0,
                skipped = 0,
                unresolvedCalls = 0,
            )
    }
}
