package com.altatix.workspace

import com.altatix.client.response.DirsResponse
import com.altatix.client.response.GraphResponse
import com.altatix.client.response.IndexStatusResponse
import com.altatix.client.response.ProjectResponse
import com.altatix.workspace.cone.ActiveConeManager
import com.altatix.workspace.watch.WatchMark
import core.GraphBuilder
import core.GraphCache
import core.GraphIndex
import core.IgnoredDirs
import core.ParserCache
import core.StatusException
import core.WorkspaceManager
import java.io.IOException
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.apache.lucene.store.AlreadyClosedException
import org.apache.lucene.store.LockReleaseFailedException

/**
 * [WorkspaceManager] that owns the currently-loaded graph. At most one project
 * is mounted at a time; calling [open] for a different path replaces it and
 * closes the previous index.
 */
class DefaultWorkspaceManager : AutoCloseable, WorkspaceManager {

    private val mutex = Mutex()

    @Volatile private var activeGraph: GraphIndex? = null
    @Volatile private var activeJob: PendingIndex? = null

    private val statusFlow = MutableStateFlow(IndexStatusResponse(ready = false, watchError = null))
    override val status: StateFlow<IndexStatusResponse> = statusFlow

    /** Exposes the active graph. */
    fun currentGraph(): GraphIndex? = activeGraph

    /** Watch-event marks recorded by the index's watch callbacks. */
    private val pendingNeed = AtomicReference(Need.NOTHING)
    private val pendingWatch = AtomicReference<Pair<Path, WatchMark>?>(null)

    /** Symbol source used by the graph builder; reads from the active graph. */
    private val parserCache = ParserCache { activeGraph }
    // Builds graph responses from the active graph.
    private val graphBuilder = GraphBuilder(bodies = parserCache, unresolvedCount = { activeGraph?.unresolvedCount() ?: 0 })

    /** Cache over the active graph. */
    private val cache = GraphCache { activeGraph }
    private val coneManager = ActiveConeManager()

    /** Maps a normalised project path to its index.db file on disk. */
    private val indexFile: (Path) -> Path = { p ->
        val h = MessageDigest.getInstance("SHA-256")
            .digest(p.toAbsolutePath().normalize().toString().toByteArray())
            .take(4).joinToString("") { "%02x".format(it) }
        // Honour $JGFT_CACHE_DIR when it is set.
        val repoCache = System.getenv("JGFT_CACHE_DIR") ?: ".kotlin-graph-cache"
        Path.of(repoCache, h, "index.db")
    }

    /** Recently-opened projects store. */
    private val registry: ProjectRegistry? = ProjectRegistry.default()

    private class PendingIndex(val path: Path, val deferred: Deferred<GraphIndex>)

    /**
     * Open [path] as the active project. If [path] is already loaded, this is
     * a no-op and returns the cached [GraphResponse]. Otherwise the prior
     * index is closed and a new index is built asynchronously.
     *
     * [force] — when true, also closes and rebuilds even if [path] is already
     * loaded.
     *
     * [onDemand] — true keeps every stub unindexed so nodes materialize lazily
     * when the UI asks for their file. False (default) eagerly fills every
     * callable's `sourceExcerpt`.
     */
    private suspend fun open(path: Path, force: Boolean = false, onDemand: Boolean = false): GraphResponse = coroutineScope {
        val normalized = path.toAbsolutePath().normalize()
        mutex.withLock {
            if (!force) {
                // Compared against the normalized path, so another spelling of a loaded project
                // takes this path. The mutex is held while awaiting, and the early return releases
                // it.
                activeJob?.takeIf { it.path == normalized }?.let {
                    return@coroutineScope loadedGraph(it.deferred.await(), onDemand).graph
                }
            }
            try {
                statusFlow.value = IndexStatusResponse(ready = false, watchError = null)
                // Close the old index before starting this OS watcher so two
                // watchers never live in the same process for one directory.
                withContext(Dispatchers.IO) { activeGraph?.close() }
                val deferred = GraphIndex.open(
                    normalized, indexFile(normalized),
                    progress = { line -> statusFlow.update { it.copy(progress = line) } },
                    onWatchEvent = { need, reparse, _ ->
                        // Watch callback path can't suspend; just bank the impact in a CAS-protected slot.
                        pendingNeed.updateAndGet { it + Need(everything = false, reparse = reparse, paths = if (reparse) emptySet() else need) }
                        if (reparse) pendingWatch.updateAndGet {
                            // The slot always ends up holding this project's path, and the new
                            // mark is merged into any earlier mark instead of replacing it.
                            normalized to ((it?.second ?: WatchMark.EMPTY) + WatchMark(reparse = true, filteredAll = false))
                        }
                    },
                    onWatchBatchFiltered = { allFiltered ->
                        // Fold the filtered flag into any existing mark.
                        pendingWatch.updateAndGet {
                            normalized to ((it?.second ?: WatchMark.EMPTY) + WatchMark(filteredAll = allFiltered))
                        }
                    },
                )
                statusFlow.update { it.copy(progress = "Identifying callables…") }
                val handle = deferred.await()
                statusFlow.update {
                    // A watch error is reported only when the handle is not watching. A handle
                    // that is watching clears any old one.
                    it.copy(progress = null, watchError = handle.watchError().takeIf { _ -> !handle.isWatching })
                }
                statusFlow.update { it.copy(ready = true) }
                activeGraph = handle
                // Wraps the already-built handle in a completed Deferred. A later open of the same
                // path then returns at once, and close() sees isCompleted true.
                activeJob = PendingIndex(normalized, async { handle })
                runCatching { registry?.record(normalized) }
                loadGraph(handle, onDemand).graph
            } catch (e: Throwable) {
                // Reset state so the next open starts fresh
                activeJob = null
                activeGraph = null
                // ready is true with an error so the UI stops waiting. The exception message is
                // cut to 200 characters.
                statusFlow.value = IndexStatusResponse(
                    ready = true,
                    progress = null,
                    watchError = "Indexing failed: ${e::class.simpleName}: ${e.message?.take(200) ?: "(no message)"}",
                )
                throw e
            }
        }
    }

    /** Return the active graph, or open [path] and await it when nothing is loaded. */
    suspend fun openOrPrior(path: Path): GraphResponse {
        // When any graph is loaded, it is returned even if it belongs to a different path than
        // [path].
        return currentOrNull() ?: open(path)
    }

    /** A built graph response, how it was loaded and its callable count. */
    private data class LoadedGraph(val graph: GraphResponse, val onDemand: Boolean, val totalCallables: Int)

    /** Builds the response for [graph]; bodies are materialized unless [onDemand]. */
    private fun loadGraph(graph: GraphIndex, onDemand: Boolean): LoadedGraph {
        /**
         * materializeBodies is shared state on the builder, so it is set on every call before
         * build() reads it.
         */
        graphBuilder.materializeBodies = !onDemand
        val totalCallables = graph.totalSize()
        val built = graphBuilder.build(graph, graph.rootDir, graph.indexedAt)
        val resp = built
        statusFlow.update {
            it.copy(
                notice = null,
                watchError = if (graph.isWatching) null else it.watchError,
                lastIndexedAt = resp.indexedAt.takeIf { a -> a > 0 } ?: it.lastIndexedAt,
            )
        }
        return LoadedGraph(resp, onDemand, totalCallables)
    }

    private fun loadedGraph(graph: GraphIndex, onDemand: Boolean): LoadedGraph {
        val loaded = loadGraph(graph, onDemand)
        return loaded
    }

    private fun currentOrNull(): GraphResponse? {
        return if (activeGraph != null) {
            // This always builds with onDemand false, so it eagerly fills the bodies.
            return loadGraph(activeGraph!!, false).graph
        } else {
            null
        }
    }

    /** Close the active index and reset state. Safe to call multiple times. */
    override fun close() {
        activeJob?.let { job ->
            // Only attempt stopWatching if the index graph built successfully
            // (non-blocking snapshot — the deferred doesn't suspend to check isCompleted).
            if (job.deferred.isCompleted) {
                // stopWatching is called only when the build finished without an exception. The
                // deferred is cancelled either way.
                val error = job.deferred.getCompletionExceptionOrNull()
                if (error == null) {
                    runCatching { activeGraph?.stopWatching() }
                        .onFailure { System.err.println("[jgft] stopWatching error: ${it::class.simpleName}: ${it.message}") }
                }
            }
            job.deferred.cancel()
        }
        // Failures are logged rather than thrown, so the fields below are always cleared.
        runCatching { activeGraph?.close() }
            .onFailure { System.err.println("[jgft] close error: ${it::class.simpleName}: ${it.message}") }
        activeGraph = null
        activeJob = null
    }

    private data class Quad(val file: String, val start: Int, val end: Int, val label: String?)

    /** Pending re-index need from watch-event callbacks: everything, a reparse, or the changed [paths]. */
    private data class Need(val everything: Boolean, val reparse: Boolean, val paths: Set<String>) {
        operator fun plus(other: Need): Need {
            val everything2 = everything || other.everything
            val reparse2 = reparse || other.reparse
            // Once any side needs everything, the paths are dropped, because a full re-index
            // covers them. For example, {a} plus {b} gives {a, b}, and either plus EVERYTHING
            // gives an empty set with everything true.
            return Need(everything2, reparse2, if (everything2) emptySet() else paths + other.paths)
        }
        companion object {
            /** Nothing needed. */
            val NOTHING = Need(false, false, emptySet())
            /** Everything needs re-indexing. */
            val EVERYTHING = Need(true, false, emptySet())
        }
    }

    /** Recently-opened projects, marking the one that is currently loaded. */
    private fun listProjects(manager: DefaultWorkspaceManager): List<ProjectResponse> {
        val current = manager.activeGraph?.rootDir?.toString()
        return (manager.registry?.entries() ?: emptyList()).map { entry ->
            val projectDir = Path.of(entry.path)
            val indexDir = manager.indexFile(projectDir).parent
            ProjectResponse(
                entry.path,
                projectDir.fileName?.toString() ?: entry.path,
                entry.lastOpenedAt,
                entry.files,
                entry.symbols,
                if (Files.isDirectory(indexDir)) manager.fileSize(indexDir.resolve("index.db")) else 0L,
                Files.isDirectory(projectDir),
                entry.path == current,
            )
        }
    }

    /** Directory listing for the folder picker. */
    private fun listDirs(path: String?, manager: DefaultWorkspaceManager): DirsResponse {
        // Resolve + canonicalize first so the picker shows (and returns) the real path a window
        // would open.
        val raw = path?.takeIf { it.isNotBlank() }
            ?: manager.activeGraph?.rootDir?.toString()
            ?: System.getProperty("user.home")
        val dir = try {
            // Any failure here, including a missing path or a bad path string, becomes a 404.
            Path.of(manager.expandHome(raw)).toAbsolutePath().normalize().toRealPath()
        } catch (e: Exception) {
            throw StatusException(404, "Folder not found")
        }
        // A path that resolves to a regular file is also reported as a 404.
        if (!java.nio.file.Files.isDirectory(dir)) throw StatusException(404, "Folder not found")
        // Capped + hidden and ignored entries skipped: a huge directory or dotdir shouldn't balloon the picker.
        val children = try {
            // use() closes the directory stream. The 500 cap is applied after sorting, so the
            // first 500 names in case-insensitive order are kept.
            java.nio.file.Files.list(dir).use { s ->
                s.filter { java.nio.file.Files.isDirectory(it) && !it.fileName.toString().startsWith('.') && it.fileName.toString() !in IgnoredDirs.names() }
                    .map { it.fileName.toString() }
                    .sorted(String.CASE_INSENSITIVE_ORDER)
                    .limit(500)
                    .toList()
            }
        } catch (e: IOException) {
            System.err.println("Open folder: could not list $dir: ${e::class.simpleName}: ${e.message}")
            // A listing IOException is reported as a permission problem (403).
            throw StatusException(403, "The app isn't allowed to read this folder.")
        }
        val markers = listOf(
            ".git", "settings.gradle.kts", "settings.gradle", "pom.xml", "package.json",
            "go.mod", "pyproject.toml", "composer.json", "Gemfile", "Package.swift",
            "CMakeLists.txt", "Makefile", "Cargo.toml",
        )
        return DirsResponse(
            path = dir.toString(),
            parent = dir.parent?.toString(),
            home = System.getProperty("user.home"),
            children = children,
            looksLikeProject = markers.any { java.nio.file.Files.exists(dir.resolve(it)) },
        )
    }

    companion object {
        /** True when [error] or one of its first causes shows the index lock is closed, unreleasable or missing. */
        fun isIndexLockError(error: Throwable): Boolean =
            generateSequence(error) { it.cause?.takeIf { cause -> cause !== it } }
                .take(8)
                .any {
                    it is AlreadyClosedException || it is LockReleaseFailedException ||
                        (it is NoSuchFileException && it.file?.endsWith("write.lock") == true)
                }

        /** True when [count] reaches 100 or [amount] reaches 1000. */
        fun isLargeBatch(count: Int, amount: Long): Boolean = count >= 100 || amount >= 1000L
    }
}
