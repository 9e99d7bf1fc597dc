package com.altatix.workspace

import app.index.CodeIndex
import app.index.CodeIndexReader
import app.index.IndexClient
import app.index.ToolException
import com.altatix.client.response.IndexStatusResponse
import com.altatix.workspace.cone.ActiveConeManager
import java.nio.file.Files
import java.nio.file.Path
import java.util.Comparator
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Workspace-backed code index that keeps one bound graph, queues invalidations and runs indexing
 * passes on a background scope.
 */
class DefaultWorkspaceManager(
    /**
     * Maximum number of workspaces to keep in the [ProjectRegistry] cache.
     */
    maxCachedWorkspaces: Int,
    private val coneManager: ActiveConeManager,
    /** Maps a workspace root to the path of its index file. */
    private val indexFile: (Path) -> Path,
    private val indexStatus: MutableStateFlow<IndexStatusResponse>,
    private val delegate: IndexClient,
) : AutoCloseable, CodeIndex {

    private val registry = ProjectRegistry(maxCachedWorkspaces)

    /**
     * Work waiting to run with the next indexing pass, updated atomically by [invalidate].
     */
    private val pendingNeed = AtomicReference(Need.NOTHING)

    @Volatile
    private var activeGraph: CodeIndexReader? = null

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @Volatile
    private var activeJob: PendingIndex? = null

    private val mutex = Mutex()

    /** System.nanoTime() of the last refresh attempt. */
    private val lastRunNanos = AtomicReference<Long>()

    /**
     * A launched indexing pass and the workspace it is indexing.
     */
    private class PendingIndex(val path: Path, val deferred: Deferred<CodeIndexReader>)

    /**
     * Rebuilds the graph of [graphEngine]'s workspace while it is still the active one.
     * Runs at most once every five minutes and leaves the index alone while another
     * live process holds its claim.
     */
    private suspend fun refreshIndex(graphEngine: CodeIndexReader) {
        val now = System.nanoTime()
        // A null timestamp means no attempt has been made yet, so the first call always passes the
        // 300 s (300_000_000_000 ns) gate.
        val last = lastRunNanos.get()
        // five minutes
        if (last != null && now - last < 300_000_000_000L) return
        // Only the caller that wins this swap goes on; concurrent callers return without
        // refreshing.
        if (!lastRunNanos.compareAndSet(last, now)) return
        val currentPath = graphEngine.rootDir
        mutex.withLock {
            val liveEngine = activeGraph
            // Compares the store by identity as well, so a reader rebound to the same root also
            // aborts this refresh.
            if (liveEngine == null ||
                liveEngine.rootDir != currentPath ||
                liveEngine.store !== graphEngine.store
            ) {
                return // workspace changed / rebound while acquiring the lock
            }

            // Wait for a running pass to finish first.
            activeJob?.deferred?.join()

            // If another live process holds the index claim, leave the index alone.
            val indexDir = indexFile(currentPath).parent
            // A claim held by this same process, or one that is no longer live, does not block the
            // refresh.
            val live = withContext(Dispatchers.IO) { acquireIndexLock(indexDir) }?.takeIf { it.live() && it.pid != ProcessHandle.current().pid() }
            if (live != null) {

                return
            }

            val newEngine = withContext(Dispatchers.IO) {
                // Detach the active graph first so no caller uses it while it is released.
                activeGraph = null
                releaseGraph(liveEngine)
                // A ToolException propagates without cleanup; any other failure clears the search
                // directory and retries once, and a second failure propagates with no graph bound.
                try { loadGraph(currentPath, false) } catch (e: ToolException) {
                    throw e
                } catch (e: Exception) {
                    // Loading failed: clear the search directory and load again.
                    val searchDir = indexDir.resolve("search")
                    if (Files.isDirectory(searchDir)) {
                        // Reverse order deletes children before their directories; `use` closes
                        // the walk stream.
                        Files.walk(searchDir).use { walk ->
                            walk.sorted(Comparator.reverseOrder())
                                .forEach { Files.deleteIfExists(it) }
                        }
                    }
                    loadGraph(currentPath, false)
                }
            }

            activeGraph = newEngine
            // A reload always gets a full symbol pass with no specific roots.
            startIndexing(newEngine, Need(symbolsOutdated = true, symbolsIndexed = true, roots = emptySet()))
        }
    }

    /**
     * Deletes the index file of the workspace at [path], its `-wal` and `-shm` sidecars
     * and the `search` directory next to it.
     */
    private fun deleteIndexFiles(path: Path) {
        val indexFile = indexFile(path)
        listOf(
            indexFile,
            indexFile.resolveSibling("${indexFile.fileName}-wal"),
            indexFile.resolveSibling("${indexFile.fileName}-shm"),
        ).forEach { Files.deleteIfExists(it) }
        val searchDir = indexFile.resolveSibling("search")
        if (Files.isDirectory(searchDir)) {
            Files.walk(searchDir).use { walk ->
                walk.sorted(Comparator.reverseOrder()).forEach { Files.deleteIfExists(it) }
            }
        }
    }

    /**
     * Queues work for [names], or for everything when [names] is null, and schedules
     * a run of the queued work.
     */
    override fun invalidate(names: Collection<String>?) {
        if (names != null && names.isEmpty()) return   // an empty collection marks nothing
        val need =
            if (names == null) {
                Need.EVERYTHING
            } else {
                // Named invalidations mark only their roots, not the symbol flags.
                Need(symbolsOutdated = false, symbolsIndexed = false, roots = names.toSet())
            }
        // Merges atomically with whatever is already queued, so concurrent invalidations are not
        // lost.
        pendingNeed.updateAndGet { joinNeeds(need, it) }
        scheduleNeedReset()
    }

    /**
     * If a graph is bound, no indexing pass is running and the pending need carries work,
     * starts the next pass. Without a bound graph the need stays queued.
     */
    private fun scheduleNeedReset() {
        // Runs asynchronously; invalidate returns before the check, which the mutex serializes
        // with refreshIndex.
        scope.launch {
            mutex.withLock {
                val engine = activeGraph ?: return@launch // nothing bound: the need stays queued
                // A missing or finished job counts as not running.
                val runMatchesEngine = activeJob?.deferred?.isActive ?: false
                if (runMatchesEngine) {
                    return@launch
                }
                val currentNeed = pendingNeed.get()
                if (currentNeed == Need.NOTHING) {
                    return@launch
                }
                // Start the next run immediately so the caller sees fresh results without
                // waiting for a workspace re-bind.
                startIndexing(engine, Need.NOTHING)
            }
        }
    }

    companion object
}
