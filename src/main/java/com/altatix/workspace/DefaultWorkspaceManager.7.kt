package com.altatix.workspace

import app.index.CodeIndex
import app.index.CodeIndexReader
import app.index.ErrorMessages
import app.index.IndexStore
import app.index.Indexer
import app.index.ManagerDefaults
import app.index.ParseCache
import app.index.ResolveContext
import com.altatix.client.response.GraphResponse
import com.altatix.client.response.IndexStatusResponse
import com.altatix.notification.Work
import com.altatix.workspace.cone.ActiveConeManager
import com.altatix.workspace.watch.WatchMark
import java.nio.file.Path
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

class DefaultWorkspaceManager(
    private val registry: ProjectRegistry?,
    /** Reports indexing work to the user. */
    private val notifier: ManagerDefaults,
    /** Whether to print every index's phase timings. */
    private val detailedLog: () -> Boolean,
    /** Past this depth, the index is served with an empty graph response. */
    private val depthLimit: Int,
    private val coneManager: ActiveConeManager,
) : CodeIndex, AutoCloseable {

    private val pendingNeed = AtomicReference(Need.NOTHING)
    private val pendingWatch = AtomicReference<Pair<Path, WatchMark>?>(null)

    private val parserCache = ParseCache()

    @Volatile
    private var activeGraph: CodeIndexReader? = null

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val statusFlow = MutableStateFlow(IndexStatusResponse(status = "pending", rootHint = null))
    private val collectionCount = AtomicInteger(0)
    private val refreshJob = AtomicReference<Job?>(null)

    /** An index being opened for [path]. */
    private class PendingIndex(val path: Path, val deferred: Deferred<CodeIndexReader>)

    private suspend fun indexFile(index: CodeIndexReader, need: Need, watchMark: WatchMark?): CodeIndexReader {
        val folder = index.path
        val job = currentCoroutineContext().job
        val handle = notifier.begin(
            Work(kind = "index", label = "Indexing ${folder.fileName ?: folder}", detail = folder.toString()),
        )
        // This sets the failed status, reports it, may schedule a retry, then rethrows. It never
        // returns.
        fun fail(e: Exception): Nothing {
            val message = ErrorMessages.userMessage(e, "This folder could not be indexed. Open it again to retry.")
            statusFlow.value = IndexStatusResponse(status = "failed", rootHint = folder.toString(), failMessage = message)
            handle.fail(message)
            if (shouldRetry(e)) {
                scope.launch { IndexRetry(this@DefaultWorkspaceManager, index, folder) }
            }
            throw e
        }
        val outcome = try {
            val indexer = Indexer(
                index.graph, index.store, parsers,
                cache = parserCache,
                onInventory = coneManager::onInventory,
            )
            // A file list is passed only for a partial pass. Null means the whole folder is
            // scanned.
            val files = need.paths.takeIf { !need.everything && !need.reparse }
            indexer.run(folder, resetCheckpoint = need.reparse, files) { phase, done, total ->
                publishProgress(job, this, folder, index, phase, done, total)
            }
        } catch (e: CancellationException) {
            handle.cancel()
            throw e
        } catch (e: Exception) {
            fail(e)
        }
        val updated = when {
            // With no change and the same scan id, the existing reader is reused and no response
            // is rebuilt.
            !outcome.changed && index.workspaceId == outcome.scanId -> index // unchanged workspace
            index.graph.depth() > depthLimit -> {
                // Too deep to serve: keep the counts but send no nodes or links.
                val unloaded = index.graph.depth()
                val empty = GraphResponse(
                    root = folder.toString(),
                    nodes = emptyList(),
                    links = emptyList(),
                    files = outcome.stats.files,
                    unsupported = outcome.stats.skipped,
                    unresolvedRefs = outcome.unresolved,
                )
                CodeIndexReader(folder, index.database, index.store, index.graph, empty, outcome.scanId, headFresh = true, unloadedLevels = unloaded)
            }
            else -> {
                val deepScan = outcome.graph
                // The new scan is merged into the old response only when this index is local and
                // its workspace id matches the scan this pass built on. Any mismatch rebuilds the
                // response from the whole graph.
                val merged = when {
                    deepScan == null -> null
                    index.isRemote || index.workspaceId == null -> null
                    index.workspaceId != outcome.previous -> null
                    else -> deepScan
                }
                val response = if (merged != null) {
                    mergeOutcome(index.graphResponse, merged, outcome)
                } else {
                    // Without a matching previous scan, the response is rebuilt from the whole graph.
                    val context = ResolveContext()
                    withGridLayout(
                        GraphResponse(
                            root = folder.toString(),
                            nodes = index.graph.nodes(context),
                            links = index.graph.links(context),
                            files = outcome.stats.files,
                            unsupported = outcome.stats.skipped,
                            unresolvedRefs = outcome.unresolved,
                        ),
                    )
                }
                CodeIndexReader(folder, index.database, index.store, index.graph, response, outcome.scanId)
            }
        }
        // The new reader is active before the watch mark is saved and the status is published.
        activeGraph = updated
        val candidateWatch = pendingWatch.get()?.takeIf { it.first == folder }?.second
        // A pending watch mark is used only for this folder and only when no further work is
        // queued. Otherwise the mark passed in is kept.
        val nextWatch = if (candidateWatch != null && pendingNeed.get() == Need.NOTHING) candidateWatch else watchMark
        if (nextWatch != null) persistWatchMark(updated, nextWatch)
        // The revision rises on every completed pass, including unchanged ones.
        val rev = collectionCount.incrementAndGet()
        val note = if (outcome.truncated) {
            "Indexed ${"%,d".format(Locale.ROOT, 50_000)} source files, those Git tracks first; open a subfolder for the rest."
        } else {
            null
        }
        // Repeated messages appear once. A blank result becomes null so that listOfNotNull drops
        // it.
        val clipped = outcome.unavailable.values.distinct().joinToString(" ").takeIf { it.isNotBlank() }
        val notes = listOfNotNull(note, clipped)
        val stats = outcome.stats.copy(storeBytes = sizeOfDirectory(index.database.directory()))
        // A cancelled pass leaves the status alone. The registry and the work handle below are
        // still updated.
        if (job.isActive) {
            val message = notes.joinToString(" ").takeIf { it.isNotBlank() }
            statusFlow.value = IndexStatusResponse(
                status = "ready", rootHint = folder.toString(), message = "Ready",
                convos = stats.files, convosScanned = stats.files, failMessage = message,
                stats = stats, collectionId = outcome.scanId, collectionRevision = rev,
            )
        }
        registry?.recordOpened(folder.toString(), stats.files, stats.symbols)
        handle.finish("${stats.files} files, ${stats.parsed} read again.")
        val timing = outcome.phases.entries.joinToString(", ") { (name, elapsed) -> "$name ${elapsed} ms" }
        if (detailedLog() || shouldLogTiming(stats.parsed, stats.durationMs)) {
            // Per-phase timing, printed when detail is asked for or the pass qualifies on its own.
            println("Indexed $folder: ${stats.files} files (${stats.parsed} parsed, ${stats.unchanged} unchanged, ${stats.removed} removed) in ${stats.durationMs} ms ($timing)")
        }
        // Large passes are followed by a memory release.
        if (stats.parsed >= 1000) releaseMemoryAfterDelay(stats.parsed)
        if (outcome.searchPending) scheduleCheck(index.store)
        return updated
    }

    /** Checks [store] after a quiet period, unless an index is being opened. */
    private fun scheduleCheck(store: IndexStore) {
        // Restarting the job on each call debounces a burst of calls into one check.
        val next = scope.launch(start = CoroutineStart.LAZY) {
            delay(3_000.milliseconds)
            // An open in progress skips this check without rescheduling it.
            if (currentPath()?.deferred?.isActive == true) return@launch
            // A failed check is ignored.
            runCatching { store.refresh() }
        }
        // The new job is stored and the previous one cancelled before it starts, so only the
        // latest call's check can run. For example, three calls one second apart give one refresh
        // three seconds after the last.
        refreshJob.getAndSet(next)?.cancel()
        next.start()
    }
}
