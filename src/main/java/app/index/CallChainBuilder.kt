/*
 * Builds a call-chain view around one callable symbol. It finds the focus node by id, or else by
 * file, line and usage. It then walks "call" edges breadth-first toward callers, callees or both.
 * The results are merged and deduplicated, with flags set when depth or size caps cut the walk
 * short. Each walk keeps its own Expansion, so no state is shared between calls.
 */
package app.index

import com.altatix.client.response.CallChainResponse
import com.altatix.client.response.FlowEdge
import com.altatix.client.response.FlowNode
import com.altatix.codeindexer.model.SymbolRow
import com.altatix.sourceparser.usage.UsageKind

/** Builds symbol call-chain responses from the index graph lookups. */
class CallChainBuilder(private val graph: SymbolIndex) {
    fun buildResponse(symbolId: String, file: String, line: Int, label: String, kind: UsageKind, depth: Int?, direction: String): CallChainResponse? {
        // An empty symbolId switches to resolving the node from its position in a file.
        val node = if (symbolId.isNotEmpty()) graph.getFlowNode(symbolId) else resolveNode(file, line, label, kind)
        val focus = node ?: return null
        // Any direction other than "callers" or "callees" walks both ways.
        val callers = if (direction != "callees") walk(focus.id, depth, true) else Expansion()
        val callees = if (direction != "callers") walk(focus.id, depth, false) else Expansion()
        // The focus comes first, and distinct keeps the first occurrence of each id. Ids whose
        // node lookup fails are dropped by mapNotNull.
        val nodeIds = (listOf(focus.id) + callers.nodeIds + callees.nodeIds).distinct()
        val nodes = nodeIds.mapNotNull { graph.getFlowNode(it) }
        val edges = (callers.edges + callees.edges).distinctBy { it.id }

        return CallChainResponse(
            focus.id,
            nodes,
            edges,
            callers.deeper || callees.deeper,
            callers.limited || callees.limited,
        )
    }

    private fun resolveNode(file: String, line: Int, label: String, kind: UsageKind): FlowNode? {
        if (file.isEmpty() || line < 1) return null
        val callableNodes = graph.getSymbolsInFile(file).asSequence()
            .filter(SymbolRow::callable)
            .mapNotNull { graph.getFlowNode(it.id) }
            .filter { it.file == file && line in it.startLine..it.endLine }
            .toList()

        if (kind == UsageKind.DECLARATION) {
            // A declaration matches only the node labelled with the name plus "()". No match, or
            // more than one, gives null.
            return callableNodes.singleOrNull { it.label == "$label()" }
        }

        // Taking two targets is enough, because singleOrNull only needs to tell one target from
        // several. An ambiguous call site therefore resolves to null.
        val candidates = callableNodes.asSequence()
            .flatMap { node ->
                graph.getCalleesOf(node.id).asSequence()
                    .filter { it.type == "call" && it.line == line && it.label == label }
                    .mapNotNull { graph.getFlowNode(it.to) }
            }
            .distinctBy { it.id }
            .take(2)
            .toList()
        return candidates.singleOrNull()
    }

    /**
     * Seeding seen with the start id keeps it out of nodeIds. A null maxDepth means no depth
     * limit.
     */
    private fun walk(symbolId: String, maxDepth: Int?, up: Boolean): Expansion {
        val result = Expansion()
        val seen = hashSetOf(symbolId)
        val frontier = ArrayDeque<Pair<String, Int>>()
        frontier.add(symbolId to 0)

        while (frontier.isNotEmpty()) {
            val (current, depth) = frontier.removeFirst()
            val edges = if (up) graph.getCallersOf(current) else graph.getCalleesOf(current)
            for (edge in edges) {
                if (edge.type != "call") continue
                val next = if (up) edge.from else edge.to
                if (next !in seen && maxDepth != null && depth >= maxDepth) {
                    result.deeper = true
                    continue
                }
                // Reaching MAX_EDGES ends the whole walk at once.
                if (result.edges.size >= MAX_EDGES) {
                    result.limited = true
                    return result
                }
                if (next !in seen) {
                    // The node cap skips only new nodes, so edges between nodes already seen can
                    // still be collected.
                    if (result.nodeIds.size >= MAX_NODES) {
                        result.limited = true
                        continue
                    }
                    seen += next
                    result.nodeIds += next
                    frontier += next to depth + 1
                }
                result.edges += edge
            }
        }
        return result
    }

    private class Expansion {
        val nodeIds = mutableListOf<String>()
        val edges = mutableListOf<FlowEdge>()
        var deeper = false
        var limited = false
    }

    companion object {
        // Caps on nodes and edges collected by a single walk.
        private const val MAX_NODES = 80
        private const val MAX_EDGES = 240
    }
}
