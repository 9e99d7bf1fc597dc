package app.index

import com.altatix.client.response.AroundResponse
import com.altatix.client.response.FlowNode
import com.altatix.client.response.FunctionCountsResponse
import com.altatix.client.response.FunctionsResponse
import com.altatix.client.response.GraphResponse
import com.altatix.client.response.GraphSummaryResponse
import com.altatix.client.response.SubgraphResponse

import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Query operations over a [CodeIndex].
 */
class GraphQueries(
    private val source: CodeIndex,
) {
    /**
     * Cache of per-file function counts, keyed by graph identity so a new
     * graph snapshot invalidates it automatically.
     */
    private val functionCountsCache = AtomicReference<Pair<WeakReference<GraphResponse>, FunctionCountsResponse>?>(null)

    fun getSummary(): GraphSummaryResponse = source.getGraphSummary()

    fun getFunctionCounts(): FunctionCountsResponse {
        val graph = source.getGraph()
        // A hit needs the weak reference to still hold this exact graph instance. A new snapshot,
        // or a collected one, forces a recount.
        functionCountsCache.get()
            ?.takeIf { it.first.get() === graph }
            ?.let { return it.second }
        // without counts from the index, count the graph's functions per file
        val counts = source.getKindCounts()
            ?: graph.nodes
                .filter { it.isFunction() }
                .groupingBy { it.file }
                .eachCount()
        val response = FunctionCountsResponse(functionCountsByFile = counts)
        // This is a plain set, not compare-and-set. Racing callers may each compute a result, and
        // the later write wins.
        functionCountsCache.set(WeakReference(graph) to response)
        return response
    }

    suspend fun searchFunctions(
        file: String?,
        query: String,
        q: String,
        limit: Int,
    ): FunctionsResponse {
        // Root-locale lowercasing keeps matching independent of the default locale, such as the
        // Turkish dotless i.
        val text = q.trim().lowercase(Locale.ROOT)
        val candidates = if (file != null) {
            // file mode: index matches for this path, else every graph node in the file.
            source.findNodes(file, false)
                ?: source.getGraph().nodes.filter { it.file == file }
        } else {
            // query mode: functions only, the fallback limited to the given directory.
            source.findNodes(query, true)?.filter { it.isFunction() }
                ?: source.getGraph().nodes.filter { it.isFunction() && (query.isEmpty() || it.file.startsWith("$query/")) }
        }
        val matched = candidates
            .filter { text.isEmpty() || it.matchesText(text) } // filter out nodes that does not match the given q
        // Example: a limit of 0 becomes 1, and 10000 becomes 500.
        val cap = limit.coerceIn(1, MAX_FUNCTIONS)
        // Sorting by file, then start line, makes the truncated page deterministic.
        val top = matched.sortedWith(compareBy({ it.file }, { it.startLine })).take(cap)
        // matched counts results before the cap, so callers can tell the list was cut.
        return FunctionsResponse(functions = top.enrichNames(), matched = matched.size)
    }

    /**
     * At most MAX_BATCH ids are looked up, and unknown ids are dropped.
     */
    suspend fun resolveNodes(ids: Collection<String>): List<FlowNode> =
        ids.take(MAX_BATCH).mapNotNull { source.findNode(it) }.enrichNames()

    suspend fun around(id: String): AroundResponse? = withContext(Dispatchers.IO) {
        val node = source.findNode(id) ?: return@withContext null
        val caller = source.getEdges(id, false)
        val callee = source.getEdges(id, true)
        // Removing id keeps a self-call from listing the node twice.
        val neighborIds = (caller.map { it.from } + callee.map { it.to }).toSet() - id
        val nodes = (listOf(node) + neighborIds.mapNotNull { source.findNode(it) }).enrichNames()
        // enrichNames keeps order, so the first element is the requested node.
        AroundResponse(node = nodes.first(), caller = caller, callee = callee, nodes = nodes.drop(1))
    }

    suspend fun subgraph(id: String, depth: Int): SubgraphResponse? = withContext(Dispatchers.IO) {
        source.findNode(id) ?: return@withContext null
        val ids = linkedSetOf(id)
        var frontier = listOf(id)
        // follow outgoing calls depth hops deep
        for (hop in 0 until depth) {
            val next = mutableListOf<String>()
            for (nodeId in frontier) {
                for ((_, _, to, kind) in source.getEdges(nodeId, true)) {
                    // Checking size before adding keeps the set at MAX_SUBGRAPH_NODES or fewer, start node
                    // included.
                    if (kind == CALL && ids.size < MAX_SUBGRAPH_NODES) {
                        // add returns false for seen ids, so cycles are not expanded again.
                        if (ids.add(to)) {
                            next.add(to)
                        }
                    }
                }
            }
            frontier = next
        }
        // plus the direct callers of the start node
        for ((_, from, _, kind) in source.getEdges(id, false)) {
            // Callers join the set but are not expanded further.
            if (kind == CALL && ids.size < MAX_SUBGRAPH_NODES) ids.add(from)
        }
        // Edges of any kind are kept, but only when both ends are in the set.
        val edges = ids.flatMap { source.getEdges(it, true) }.filter { it.to in ids }
        val nodes = ids.mapNotNull { source.findNode(it) }.enrichNames()
        SubgraphResponse(nodes = nodes, edges = edges)
    }

    /**
     * Replaces each node's label with the one the index returns for its id,
     * if any. Each such element is a copy, so the index's nodes stay unchanged.
     */
    private suspend fun List<FlowNode>.enrichNames(): List<FlowNode> {
        // An empty list skips the index call.
        if (isEmpty()) return this
        val names = source.enrichLabels(map { it.id })
        return map { node -> names[node.id]?.let { node.copy(label = it) } ?: node }
    }

    companion object {
        private const val MAX_FUNCTIONS = 500
        private const val MAX_BATCH = 500
        private const val MAX_SUBGRAPH_NODES = 500

        private const val CALL = "call"
        private const val CLASS = "class"
        private const val ELEMENT = "element"

        fun fromResponse(response: GraphResponse): GraphSummaryResponse {
            return GraphSummaryResponse(
                root = response.root,
                nodes = response.nodes.size,
                edges = response.edges.size,
                files = response.files,
                skippedFiles = response.skippedFiles,
                unresolvedCalls = response.unresolvedCalls,
                generatedAt = response.generatedAt
            )
        }

        /**
         * Any kind other than class or element counts as a function.
         */
        private fun FlowNode.isFunction(): Boolean = kind != CLASS && kind != ELEMENT

        private fun FlowNode.matchesText(text: String): Boolean {
            // With a space, the whole phrase must appear in "label owner file" joined by spaces,
            // so "parse util" can match label parse with owner util. Without one, any single field
            // may match.
            return if (text.contains(' ')) {
                "$label $owner $file".lowercase(Locale.ROOT).contains(text)
            } else {
                label.contains(text, ignoreCase = true) ||
                        owner.contains(text, ignoreCase = true) ||
                        file.contains(text, ignoreCase = true)
            }
        }
    }
}
