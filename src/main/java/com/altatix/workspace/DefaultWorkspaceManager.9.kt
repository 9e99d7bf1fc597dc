package com.altatix.workspace

import com.altatix.client.response.CodeSpanResponse
import com.altatix.client.response.DirsResponse
import com.altatix.client.response.FlowEdge
import com.altatix.client.response.FlowNode
import com.altatix.client.response.GraphResponse
import com.altatix.client.response.IndexStatusResponse
import com.altatix.client.response.ProjectResponse
import com.altatix.workspace.cone.ActiveConeManager
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import core.WorkspaceGraph
import core.WorkspaceManager

internal class DefaultWorkspaceManager(
    private val registry: ProjectRegistry,
    private val coneManager: ActiveConeManager,
) : AutoCloseable, WorkspaceManager {

    private class PendingIndex(val path: Path, val deferred: Deferred<WorkspaceGraph?>)

    private val statusFlow = MutableStateFlow(IndexStatusResponse.idle())

    @Volatile private var activeGraph: WorkspaceGraph? = null

    /** Index work requested but not yet done. */
    private val pendingNeed = AtomicReference(Need.NOTHING)

    // Runs when an index pass ends: starts another pass if work was requested meanwhile.
    private fun maybeRescheduleNeed(err: Throwable?) {
        // A failed pass never reschedules, so a pass that keeps failing cannot restart itself in a
        // loop; with nothing pending there is no work to start.
        if (err != null || pendingNeed.get() == Need.NOTHING) return
        scheduleNeedReset()
    }

    /**
     * Index-store reads block, so they run on IO, and cancellation interrupts the thread.
     */
    override suspend fun listCompilerRuns(): List<CompilerIndexRun> = runInterruptible(Dispatchers.IO) {
        (activeGraph?.graph?.indexStore?.compilerRuns() ?: emptyList()).map { run ->
            CompilerIndexRun(
                run.indexer, run.tool, run.ranAt, run.files,
                run.linked, run.external, run.ambiguous, run.unmatched, run.stale,
            )
        }
    }

    override suspend fun refreshFile(path: String) {
        // Without an active graph there is nothing to refresh, and invalidation is skipped too.
        val store = activeGraph?.graph?.indexStore ?: return
        runInterruptible(Dispatchers.IO) { store.refreshFile(path) }
        // Runs only after the store refresh has finished, so the invalidation sees the refreshed
        // file.
        invalidate(null)
    }

    override fun findNode(id: String): FlowNode? = activeGraph?.getFlowNode(id)

    override fun getEdges(nodeId: String, outgoing: Boolean): List<FlowEdge> =
        activeGraph?.let { if (outgoing) it.getCalleesOf(nodeId) else it.getCallersOf(nodeId) } ?: emptyList()

    private fun readCodeSpan(file: String, line: Int, lineEnd: Int, context: Int): CodeSpanResponse? =
        activeGraph?.getLines(file, line, lineEnd, context)

    override suspend fun listProjects(): List<ProjectResponse> = runInterruptible(Dispatchers.IO) {
        projectList(this)
    }

    override suspend fun reindexPath(path: String, local: Boolean) {
        withContext(Dispatchers.IO) { reindexPathIn(path, this@DefaultWorkspaceManager, local) }
    }

    override suspend fun listDirs(path: String): DirsResponse = runInterruptible(Dispatchers.IO) {
        listDirsIn(path, this)
    }

    /** Lay nodes out in a fixed grid of five columns. */
    private fun withGridLayout(graph: GraphResponse): GraphResponse {
        val laid = graph.nodes.mapIndexed { i, node ->
            val col = i % 5
            val row = i / 5
            // Index 7 gives column 2, row 1, so x = 720 and y = 240.
            node.copy(x = 80 + col * 320, y = 80 + row * 160)
        }
        return graph.copy(nodes = laid)
    }

    /** Expands a leading `~` to the user's home directory. */
    private fun expandHome(path: String): String = when {
        // Only a bare "~" or "~/…" is expanded: "~/a" becomes home + "/a", while "~other" stays as
        // written.
        path == "~" || path.startsWith("~/") -> System.getProperty("user.home") + path.removePrefix("~")
        else -> path
    }
}
