package com.altatix.workspace

import com.altatix.client.response.GraphResponse
import com.altatix.sqlite.SqliteDatabase
import com.altatix.workspace.cone.ActiveConeManager
import app.index.CodeIndex
import app.index.CodeIndexReader
import index.CompilerStore
import app.index.GraphStore
import app.index.IndexLockGuard
import app.index.IndexStore
import app.index.ParserPlugin
import index.ParserSetup
import app.index.ToolException
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class DefaultWorkspaceManager(
    private val registry: ProjectRegistry?,
    private val indexFile: (Path) -> Path,
    private val eagerLoad: Boolean,
    private val claimId: String,
    private val releaseAt: () -> String,
    private val depthLimit: Int,
    private val coneManager: ActiveConeManager,
) : AutoCloseable, CodeIndex {
    // Guards swapping the active graph and its indexing job.
    private val mutex = Mutex()

    // Index need currently requested.
    private val pendingNeed = AtomicReference(Need.NOTHING)

    /**
     * Volatile so readers outside the mutex see the latest published graph.
     */
    @Volatile
    private var activeGraph: CodeIndexReader? = null

    @Volatile
    private var activeJob: PendingIndex? = null

    private fun pathForOpen(path: Path): Path {
        // A missing path also fails here, since isDirectory is false for it.
        if (!Files.isDirectory(path)) throw notADirectory(path)
        return path.toRealPath()
    }

    // Reuses the active graph when the requested path is already open.
    private suspend fun openWorkspace(
        path: Path,
        waitForIndex: Boolean,
        takeOverIndex: Boolean,
    ): GraphResponse {
        val requested = withContext(Dispatchers.IO) { pathForOpen(path) }
        val (response, job) =
            mutex.withLock {
                val previous = activeGraph
                val graph: CodeIndexReader
                // Both sides are real paths, so symlinked or relative spellings of the same folder
                // reuse the open graph.
                if (previous != null && previous.rootDir == requested) {
                    graph = previous
                } else {
                    // Cancel the outgoing graph's indexing job before swapping graphs.
                    activeJob?.deferred?.cancelAndJoin()
                    // A need recorded for the old graph must not carry over to the new one.
                    pendingNeed.set(Need.NOTHING)
                    graph =
                        withContext(Dispatchers.IO) {
                            val opened = openGraph(requested, takeOverIndex)
                            // Publish the new graph, then close the old one.
                            publishGraph(opened)
                            previous?.let { closeGraph(it) }
                            opened
                        }
                }
                // Only a newly opened graph under eagerLoad runs markWatching. If it gives a
                // non-null need, indexing starts with NOTHING; otherwise, including on reuse, it
                // starts with EVERYTHING.
                val startupNeed =
                    if (eagerLoad && graph !== previous) {
                        runInterruptible(Dispatchers.IO) {
                            markWatching(graph)
                        }
                    } else {
                        null
                    }
                graph.graphResponse to
                    startIndexing(
                        graph,
                        if (startupNeed != null) Need.NOTHING else Need.EVERYTHING,
                    )
            }
        // Runs after the lock is released, so registry recording and the compiler scan don't block
        // other opens. Scan failures are dropped.
        withContext(Dispatchers.IO) {
            registry?.recordOpened(requested.toString())
            runCatching { compilerIndex.scan(requested) }
        }
        return awaitIndexing(job, waitForIndex, response)
    }

    private fun openGraph(
        root: Path,
        takeOverIndex: Boolean,
    ): CodeIndexReader {
        val file = indexFile(root)
        val layout = Files.createDirectories(file.resolveSibling("search"))
        val store = try {
            IndexStore(layout)
        } catch (e: org.apache.lucene.store.LockObtainFailedException) {
            if (!takeOverIndex) {
                throw ToolException(
                    409,
                    "Another wtfcode is already using this folder's index. Take it over, or close that one first.",
                    "INDEX_IN_USE",
                )
            }
            // Ask the other holder to let go of the index, then wait for the lock.
            IndexLockGuard().releaseHolders(file.parent)
            // The lock may still be held right after the release request, so this polls instead of
            // opening once.
            acquireIndexLock(layout)
        }
        var sqlite: SqliteDatabase? = null
        try {
            sqlite = SqliteDatabase.open(file, ParserSetup.load(parsers))
            val index = GraphStore(sqlite, compilerIndex = CompilerStore(file.resolveSibling("compiler.db")), depthLimit = depthLimit)
            val snapshot = loadGraph(root, index)
            val graph =
                CodeIndexReader(
                    rootDir = root,
                    sqlite = sqlite,
                    store = store,
                    index = index,
                    graph = snapshot.graph,
                    scanId = index.metaValue("scan_id"),
                    onDemand = snapshot.onDemand,
                    totalCallables = snapshot.totalCallables,
                )
            // Record this process as the index holder; failures are ignored.
            runCatching { IndexClaim.forCurrentProcess(releaseAt(), claimId).write(file.parent) }
            return graph
        } catch (error: Exception) {
            // The lock is only freed on close. Closing both here keeps a failed open from holding
            // the folder's index. sqlite is still null if opening it threw.
            sqlite?.close()
            store.close()
            throw error
        }
    }

    // Retries for up to 15 seconds while another instance releases the search index lock.
    private fun acquireIndexLock(layout: Path): IndexStore {
        // 15_000_000_000 ns is 15 s. With a 200 ms sleep between tries, that is about 75 attempts
        // before giving up with INDEX_IN_USE.
        val deadline = System.nanoTime() + 15_000_000_000L
        while (true) {
            try {
                return IndexStore(layout)
            } catch (e: org.apache.lucene.store.LockObtainFailedException) {
                if (System.nanoTime() > deadline) {
                    throw ToolException(
                        409,
                        "The other wtfcode did not let go of this folder. Close it, then open the folder again.",
                        "INDEX_IN_USE",
                    )
                }
                // Blocks the thread; callers reach this on Dispatchers.IO.
                Thread.sleep(200)
            }
        }
    }

    private class PendingIndex(
        val root: Path,
        val deferred: Deferred<CodeIndexReader>,
    )

    companion object {
        private val parsers: List<ParserPlugin> = ParserSetup.load()
    }
}
