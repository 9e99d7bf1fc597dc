/*
 * Declares everything the tools, the graph queries and the UI use to reach the index of one open
 * folder. The members fall into groups: the open folder and its cone, symbols and search, files
 * and source, the flow graph, opening and indexing and status, and projects and folders. A folder
 * becomes the open one through the fetchGraph and refreshGraph overloads that take a root, and
 * closeIfOwner gives it up. Every other member acts on whichever folder is open at the time of the
 * call. Members marked suspend must be called from a coroutine. Many lookups return nullable
 * results, so callers must handle a missing answer instead of expecting an exception.
 */
package app.index

import com.altatix.client.request.WorkspaceConeUpdateRequest
import com.altatix.client.response.ClassResponse
import com.altatix.client.response.CodeSpanResponse
import com.altatix.client.response.DirsResponse
import com.altatix.client.response.FlowEdge
import com.altatix.client.response.FlowNode
import com.altatix.client.response.GraphResponse
import com.altatix.client.response.GraphSummaryResponse
import com.altatix.client.response.IndexStatusResponse
import com.altatix.client.response.ProjectResponse
import com.altatix.client.response.SearchResponse
import com.altatix.client.response.SymbolResponse
import com.altatix.client.response.TreeResponse
import com.altatix.client.response.WalkStructureResponse
import com.altatix.client.response.WorkspaceConeResponse
import com.altatix.workspace.CompilerIndexRun
import java.nio.file.Path
import kotlinx.coroutines.flow.Flow

/**
 * The open folder's index, as the tools, the graph queries and the UI use it. Every query reads the
 * folder that is open at the moment of the call.
 */
interface CodeIndex {
    // The open folder and its cone.

    /** The root folder that is open, or null. */
    val activeRoot: Path?

    fun getCone(): WorkspaceConeResponse?

    fun applyConeUpdate(request: WorkspaceConeUpdateRequest): WorkspaceConeResponse?

    /** Runs [block] on the open index, or on the index at Git [revision] when one is named. */
    suspend fun <T> runInIndex(revision: String?, block: (CodeQueryApi) -> T): T

    // Symbols and search.

    fun search(query: String, limit: Int): SearchResponse

    /**
     * Takes a cap on the number of results and a nullable set of kinds, so passing no kind set is
     * a separate case from passing an empty one.
     */
    fun findSymbols(name: String, limit: Int, kinds: Set<String>?): List<SymbolResponse>

    /** The declarations of [file], in source order. */
    fun findSymbolsInFile(file: String): List<SymbolResponse>

    /** Symbols by name and by id, keyed by the name or id asked for; unknown ones are left out. */
    fun lookupSymbols(names: Collection<String>, ids: Collection<String>): Map<String, SymbolResponse>

    /**
     * The result is nullable, so callers must handle a symbol id that has no class answer.
     */
    fun classOf(symbolId: String): ClassResponse?

    // Files and source.

    fun fetchTree(): TreeResponse

    fun isIndexedFile(path: String): Boolean

    /**
     * Like readSpan, this returns null for an id that the index cannot show, and callers must
     * check for it.
     */
    fun getCodeSpan(id: String, maxLines: Int): CodeSpanResponse?

    fun readSpan(file: String, startLine: Int, endLine: Int): CodeSpanResponse?

    fun walkStructure(nodeId: String): WalkStructureResponse?

    fun crossingProvider(): CrossingProvider

    // The flow graph.

    fun getGraph(): GraphResponse

    fun getGraphSummary(): GraphSummaryResponse

    /** Function counts per file from the store, or null when the graph in memory is complete. */
    fun getKindCounts(): Map<String, Int>?

    /** Nodes of a file ([exterior] false) or matching a query ([exterior] true); null when the graph in memory is complete. */
    fun findNodes(file: String, exterior: Boolean): List<FlowNode>?

    fun findNode(id: String): FlowNode?

    /** A node's outgoing edges (callees) when [outgoing], otherwise its incoming ones (callers). */
    fun getEdges(nodeId: String, outgoing: Boolean): List<FlowEdge>

    /** Display labels by node id. */
    suspend fun enrichLabels(ids: Collection<String>): Map<String, String>

    // Opening, indexing and status.

    /** Opens [root] (or keeps it when it is already open), starts indexing and returns its graph. */
    suspend fun fetchGraph(root: Path, wait: Boolean): GraphResponse

    /** As [fetchGraph], taking the folder's index over from another instance that holds it. */
    suspend fun refreshGraph(root: Path, wait: Boolean): GraphResponse

    /** The open folder's graph after a new pass (a full reparse when [refresh]). */
    suspend fun fetchGraph(refresh: Boolean, wait: Boolean): GraphResponse

    /**
     * Takes the same wait flag as the fetchGraph overloads and, like them, returns the resulting
     * graph.
     */
    suspend fun rebuildGraph(wait: Boolean): GraphResponse

    /** Queues [names] (everything when null) for indexing again. */
    fun invalidate(names: Collection<String>?)

    /**
     * This suspends while a single file is taken in, whereas invalidate only queues names and
     * returns.
     */
    suspend fun refreshFile(path: String)

    /** Gives up the open folder when [rootPath] is this instance's claim id; false otherwise. */
    suspend fun closeIfOwner(rootPath: String): Boolean

    fun clearCache()

    fun getListener(): IndexClient

    /**
     * Returns a single snapshot of the status; observeIndexStatus gives values of the same type as
     * a stream for as long as it is collected.
     */
    fun getIndexStatus(): IndexStatusResponse

    fun observeIndexStatus(): Flow<IndexStatusResponse>

    suspend fun readIndexMap(): Map<String, String>

    suspend fun listCompilerRuns(): List<CompilerIndexRun>

    /**
     * The return type is non-null, so a run that cannot be found or produced ends in an exception
     * rather than a null.
     */
    suspend fun findCompilerRun(
        indexerName: String,
        paths: Map<Path, Path>,
        options: Map<String, String>,
    ): CompilerIndexRun

    // Projects and folders.

    suspend fun listProjects(): List<ProjectResponse>

    /** Forgets the project at [path]; [local] also deletes its index. */
    suspend fun reindexPath(path: String, local: Boolean)

    suspend fun listDirs(path: String): DirsResponse
}
