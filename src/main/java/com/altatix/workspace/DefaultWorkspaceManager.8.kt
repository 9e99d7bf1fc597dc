package com.altatix.workspace

import app.index.CodeIndex
import app.index.CodeIndexReader
import app.index.CodeQueryApi
import app.index.FileTreeCache
import app.index.GraphPatch
import app.index.GraphQueries
import app.index.IndexClient
import app.index.MemoryGuard
import app.index.ProjectWatcher
import app.index.RevisionIndexer
import app.index.ToolException
import com.altatix.client.request.WorkspaceConeUpdateRequest
import com.altatix.client.response.FlowNode
import com.altatix.client.response.GraphResponse
import com.altatix.client.response.GraphSummaryResponse
import com.altatix.client.response.IndexStatusResponse
import com.altatix.client.response.WorkspaceConeResponse
import com.altatix.codeindexer.IndexOutcome
import com.altatix.workspace.cone.ActiveConeManager
import com.altatix.workspace.cone.flows.FoldExternalIndex
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicInteger
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

/**
 * The workspace authority for the app process.
 *
 * Owns the open workspace, the project registry, the active cone and the workspace index
 * lifecycle.
 */
class DefaultWorkspaceManager : AutoCloseable, CodeIndex {
    private val registry: ProjectRegistry
    private val coneManager: ActiveConeManager
    @Volatile private var activeGraph: CodeIndexReader? = null

    private val scope: CoroutineScope

    /** An indexing job for [path] and its pending result. */
    private class PendingIndex(val path: Path, val deferred: Deferred<CodeIndexReader>)

    @Volatile private var activeJob: PendingIndex? = null

    private val statusFlow: MutableStateFlow<IndexStatusResponse>
    private val collectionCount: AtomicInteger
    private val fileTreeCache: FileTreeCache
    private val watcher: ProjectWatcher
    private val delegate: IndexClient
    private val indexer: RevisionIndexer

    /**
     * Hands memory back to the operating system once indexing has settled, unless another index
     * has started in the meantime.
     */
    private fun releaseMemoryAfterDelay(generation: Int) {
        scope.launch {
            // Let indexing settle first.
            delay(2_000.milliseconds)
            // Another index has started; leave memory to it.
            if (activeJob?.deferred?.isActive == true) return@launch
            // A null result means no collection ran, so nothing is logged.
            MemoryGuard.collectIfNeeded(generation)?.let { millis ->
                println("Gave back the memory indexing used: one collection, $millis ms")
            }
        }
    }

    /**
     * Replaces the nodes of the patch's files and the edges leaving its nodes with the patch's
     * own, then rebuilds the response with the outcome's counts.
     */
    private fun applyPatch(graph: GraphResponse, patch: GraphPatch, outcome: IndexOutcome): GraphResponse {
        // Nodes from the patch's files are dropped and replaced, then sorted by file and name so
        // the result has the same order whatever order the patch lists them in.
        val nodes = (graph.nodes.filter { it.file !in patch.removedFiles } + patch.nodes)
            .sortedWith(compareBy({ it.file }, { it.name }))
        // Only edges whose source the patch removes are dropped; edges from other nodes into a
        // patched file are kept.
        val edges = graph.edges.filter { it.from !in patch.removedSources } + patch.edges
        return normalizeGraph(
            GraphResponse(
                graph.root,
                nodes,
                edges,
                outcome.stats.files,
                outcome.stats.skipped,
                outcome.unresolved,
            )
        )
    }

    /** Total size of the files in the folder holding [file], or 0 when it cannot be walked. */
    private fun folderSize(file: Path): Long {
        // Any failure gives 0, including a path with no parent folder.
        return runCatching {
            Files.walk(file.parent).use { stream ->
                stream.filter { Files.isRegularFile(it) }.mapToLong { Files.size(it) }.sum()
            }
        }.getOrDefault(0L)
    }

    override fun getListener(): IndexClient {
        return delegate
    }

    override fun getCone(): WorkspaceConeResponse? {
        val root = activeGraph?.rootPath ?: return null
        return coneManager.getCone(root)
    }

    override fun applyConeUpdate(request: WorkspaceConeUpdateRequest): WorkspaceConeResponse? {
        val root = activeGraph?.rootPath ?: return null

        // The action is matched after trimming and lowercasing, so " Pin " works; any other word
        // is rejected with a 400.
        val response = when (request.action.trim().lowercase()) {
            "narrow" -> coneManager.setFullWorkspace(root, false)
            "pin" -> coneManager.includePartition(root, request.partition ?: "")
            "reset" -> coneManager.invalidate(root)
            "unpin" -> coneManager.removePartition(root, request.partition ?: "")
            "widen" -> coneManager.setFullWorkspace(root, true)
            else -> throw ToolException(400, "Unknown cone action: ${request.action}")
        }

        // Every accepted action invalidates the index, even one that leaves the cone as it was.
        invalidate(null)
        return response
    }

    override fun getIndexStatus(): IndexStatusResponse {
        return withMemoryStats(statusFlow.value)
    }

    /**
     * The count is read at each emission, so equal results after mapping are emitted only once.
     */
    override fun observeIndexStatus(): Flow<IndexStatusResponse> {
        return statusFlow
            .map(::withMemoryStats)
            .distinctUntilChanged()
    }

    private fun withMemoryStats(status: IndexStatusResponse): IndexStatusResponse {
        // The workspace id is filled in from the open graph only when the status carries no
        // snapshot. The collection count is always replaced with the current value.
        return if (status.snapshot == null) {
            status.copy(workspaceId = activeGraph?.workspaceId)
        } else {
            status
        }.copy(collectionCount = collectionCount.get())
    }

    override fun getGraph(): GraphResponse = activeGraph?.graphResponse ?: EMPTY_GRAPH

    override fun getGraphSummary(): GraphSummaryResponse {
        val graph = activeGraph ?: return GraphQueries.fromResponse(EMPTY_GRAPH)
        // Remote graphs take edge and kind counts from their store; local graphs derive the
        // summary from the response itself.
        if (graph.isRemote) {
            val (edgeCount, kindCount) = graph.store.counts()
            return GraphSummaryResponse(
                graph.graphResponse.root,
                graph.nodeCount,
                edgeCount,
                graph.graphResponse.files,
                graph.graphResponse.skippedFiles,
                kindCount,
                graph.graphResponse.generatedAt,
            )
        }
        return GraphQueries.fromResponse(graph.graphResponse)
    }

    override fun getKindCounts(): Map<String, Int>? {
        val graph = activeGraph ?: return null
        // Kind counts exist only for remote graphs; a local graph gives null, as no open folder
        // does.
        return if (graph.isRemote) graph.store?.kindCounts() else null
    }

    override fun findNodes(file: String, exterior: Boolean): List<FlowNode>? {
        val graph = activeGraph ?: return null
        return if (graph.isRemote) graph.findNodesInFile(file, exterior) else null
    }

    override suspend fun <T> runInIndex(
        revision: String?,
        block: (CodeQueryApi) -> T,
    ): T {
        val graph = activeGraph ?: throw ToolException(404, "No folder is open.", "REVISION")
        // A null or blank revision, or "WORKTREE", queries the open graph; any other revision is
        // indexed as an overlay first.
        val overlay = revision
            ?.takeUnless { it.isBlank() || it == "WORKTREE" }
            ?.let { indexer.indexRevision(graph, it) }
        // The block runs on the IO dispatcher and is interrupted if the caller is cancelled.
        return runInterruptible(Dispatchers.IO) { block(overlay ?: graph) }
    }

    override suspend fun readIndexMap(): Map<String, String> = runInterruptible(Dispatchers.IO) {
        activeGraph?.stores.orEmpty()
    }

    override suspend fun findCompilerRun(
        indexerName: String,
        paths: Map<Path, Path>,
        options: Map<String, String>,
    ): CompilerIndexRun {
        val graph = activeGraph ?: throw ToolException(404, "No folder is open.")
        val index = graph.store.indexStore ?: throw ToolException(404, "No folder is open.")
        // Folding an external compiler index blocks, so it runs on the IO dispatcher.
        runInterruptible(Dispatchers.IO) {
            FoldExternalIndex.execute(graph, index, paths, indexerName, options)
        }
        invalidate(null)
        // first() throws if no listed run has this indexer name.
        return listCompilerRuns().first { it.indexer == indexerName }
    }

    private companion object {
        /**
         * Returned in place of a graph whenever no folder is open.
         */
        val EMPTY_GRAPH = GraphResponse("", emptyList(), emptyList(), 0, 0, 0)
    }
}
