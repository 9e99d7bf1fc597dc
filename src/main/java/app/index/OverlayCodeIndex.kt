/*
 * Answers source-index queries by putting fresh per-run parses on top of a delegate reader. Paths
 * in the graph's owned set are answered only from the fresh sources, and all other paths go to the
 * delegate. Symbol and node lookups by id try the fresh data first. For ids whose edges are
 * replaced, outgoing edges come from the graph, and caller lists merge the delegate's remaining
 * edges with those graph edges. Every lookup map is built once in the constructor, so later
 * changes to the inputs are not seen.
 */
package app.index

import com.altatix.client.response.CodeSpanResponse
import com.altatix.client.response.FlowEdge
import com.altatix.client.response.FlowNode
import com.altatix.codeindexer.model.SymbolRow
import com.altatix.codeindexer.model.TypeRefRow
import com.altatix.sourceparser.Language
import com.altatix.sourceparser.parse.ParsedBlock
import com.altatix.sourceparser.parse.ParsedSymbol
import kotlin.math.min

/**
 * Overlays fresh per-run parses across changed files, shadowing everything the [delegate] knew
 * about those files.
 */
class OverlayCodeIndex(
    private val delegate: CodeIndexReader,
    val revision: String,
    graph: FlowGraph,
    private val sources: Map<String, ParsedSourceEntry>,
) : SourceIndex {
    /**
     * If two parsed symbols share an id, associateBy keeps the last one.
     */
    private val symbolsById: Map<String, ParsedSymbol> =
        sources.values.flatMap { it.source.symbols }.associateBy { it.id }

    // Graph nodes carry the snippet of the freshly parsed symbol, or an empty one if none was parsed.
    private val nodesById: Map<String, FlowNode> =
        graph.nodes.associate { node ->
            val fresh = symbolsById[node.id]?.snippet.orEmpty()
            node.id to node.copy(snippet = fresh)
        }

    private val ownedPaths: Set<String> = graph.ownedPaths

    private fun isOwnedPath(path: String): Boolean = path in ownedPaths

    // Changed ids whose outgoing edges replace the delegate's: those in unknown or owned files,
    // and those whose callees differ from what the delegate has.
    private val replacedIds: Set<String> = run {
        // An id that the delegate does not know, or that lies in an owned file, is always
        // replaced. Otherwise the callee edges are compared as sets, so order and repeats do not
        // matter.
        graph.changedIds.filterTo(hashSetOf()) { id ->
            val file = delegate.getFlowNode(id)?.file
            if (file == null || isOwnedPath(file)) return@filterTo true
            val before = delegate.getCalleesOf(id).toSet()
            val after = graph.edges.filter { it.from == id }.toSet()
            before != after
        }
    }

    private val replacedEdgesByFrom: Map<String, List<FlowEdge>> =
        graph.edges.filter { it.from in replacedIds }.groupBy { it.from }

    /**
     * Holds only edges from replaced ids, indexed by callee, so getCallersOf can add them.
     */
    private val edgesByTo: Map<String, List<FlowEdge>> =
        replacedEdgesByFrom.values.flatten().groupBy { it.to }

    // Rough size estimate of this overlay.
    val cost: Long =
        sources.values.sumOf { 2L * it.text.length + 400L * it.source.symbols.size + 200L * it.source.calls.size } +
            150L * replacedEdgesByFrom.values.sumOf { it.size } +
            50L * replacedIds.size

    fun cost(): Long = cost

    /**
     * Delegate nodes in owned files are hidden even when the graph has no node for the id.
     */
    override fun getFlowNode(id: String): FlowNode? =
        nodesById[id] ?: delegate.getFlowNode(id)?.takeIf { !isOwnedPath(it.file) }

    override fun getCallersOf(id: String): List<FlowEdge> {
        // Delegate edges from replaced callers are dropped because edgesByTo supplies their
        // current version, so stale or doubled edges are avoided.
        val fromDelegate = delegate.getCallersOf(id).filter { it.from !in replacedIds }
        return fromDelegate + edgesByTo[id].orEmpty()
    }

    override fun getCalleesOf(id: String): List<FlowEdge> {
        // A replaced id with no edges in the graph returns an empty list and does not fall back to
        // the delegate.
        if (id in replacedIds) return replacedEdgesByFrom[id].orEmpty()
        return delegate.getCalleesOf(id)
    }

    override fun getSymbol(id: String): SymbolRow? =
        symbolsById[id]?.toSymbolRow() ?: delegate.getSymbol(id)?.takeIf { !isOwnedPath(it.path) }

    /**
     * Fresh blocks are used first. A symbol the delegate places in an owned file gets an empty
     * list, since the fresh parse no longer has it. Any other symbol falls back to the delegate.
     */
    override fun parseBlocks(id: String): List<ParsedBlock> =
        symbolsById[id]?.blocks ?: delegate.getSymbol(id)?.path?.takeIf { isOwnedPath(it) }
            ?.let { emptyList() } ?: delegate.parseBlocks(id)

    override fun getSymbolsInFile(path: String): List<SymbolRow> {
        if (!isOwnedPath(path)) return delegate.getSymbolsInFile(path)
        // An owned path missing from sources yields an empty list.
        return sources[path]?.source?.symbols?.sortedBy { it.startLine }?.map { it.toSymbolRow() }
            ?: emptyList()
    }

    /**
     * Delegate rows outside owned paths, followed by overlay symbols whose lowercased name is in
     * [names].
     */
    override fun getSymbolsByNames(names: Set<String>): List<SymbolRow> {
        // Only overlay names are lowercased before matching, while the delegate receives names
        // unchanged.
        val fromOverlay = symbolsById.values
            .filter { it.name.lowercase() in names }
            .sortedWith(compareBy({ it.path }, { it.startLine }))
            .map { it.toSymbolRow() }
        val fromDelegate = delegate.getSymbolsByNames(names)
            .filter { !isOwnedPath(it.path) }
        return fromDelegate + fromOverlay
    }

    override fun getTypeRefs(path: String): List<TypeRefRow> {
        if (!isOwnedPath(path)) return delegate.getTypeRefs(path)
        // Only references of kind "import" are kept for owned files.
        return sources[path]?.source?.typeRefs?.filter { it.kind == "import" }
            ?.map { TypeRefRow(path, it.name, it.line, it.kind, it.qualifier, it.alias, it.family) }
            ?: emptyList()
    }

    override fun packageOf(path: String): String? {
        if (!isOwnedPath(path)) return delegate.packageOf(path)
        return sources[path]?.source?.pkg
    }

    override fun hasFile(path: String): Boolean =
        if (isOwnedPath(path)) sources.containsKey(path) else delegate.hasFile(path)

    override fun getLines(path: String, start: Int, end: Int, maxLines: Int): CodeSpanResponse? {
        if (!isOwnedPath(path)) return delegate.getLines(path, start, end, maxLines)
        val entry = sources[path] ?: return null
        val lines = entry.text.lines()
        if (lines.isEmpty()) return null
        // For example, with 10 lines, start 0, end 50 and maxLines 3, safeStart is 1, safeEnd is
        // 10 and cappedEnd is 3, so truncated is true.
        val safeStart = start.coerceIn(1, lines.size)
        val safeEnd = end.coerceIn(safeStart, lines.size)
        // maxLines is clamped to the range 1..400 before capping.
        val cappedEnd = min(safeEnd, safeStart + maxLines.coerceIn(1, 400) - 1)
        // The language id falls back to "text" when detection returns null.
        val lang = Language.detect(path) { "" }?.id ?: "text"
        return CodeSpanResponse(
            file = path,
            language = lang,
            startLine = safeStart,
            endLine = cappedEnd,
            text = lines.subList(safeStart - 1, cappedEnd).joinToString("\n"),
            truncated = cappedEnd < safeEnd,
        )
    }

    override fun readSource(path: String): String? {
        if (!isOwnedPath(path)) return delegate.readSource(path)
        return sources[path]?.text
    }

    private fun ParsedSymbol.toSymbolRow() = SymbolRow(id, path, name, owner, kind, callable, language, startLine, endLine, signature, snippet)
}
