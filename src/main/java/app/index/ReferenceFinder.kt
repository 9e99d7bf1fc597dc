package app.index

import com.altatix.client.response.FlowEdge
import com.altatix.client.response.ReferenceSite
import com.altatix.client.response.ReferenceStep
import com.altatix.client.response.ReferencesResponse
import com.altatix.sourceparser.parse.ParsedBlock

/**
 * Finds what calls a callable symbol by reading the flow graph's call edges
 * backwards. Each call edge is mapped onto the innermost block inside the
 * caller that contains it, and from the block's kind the use of the result is
 * inferred: stored, returned on, inspected in a condition, thrown, or
 * discarded. A call inside a loop or a branch is flagged.
 *
 * Confidence is taken from the edge, not recomputed.
 */
class ReferenceFinder(private val index: SourceIndex) {

    fun findReferences(symbolId: String): ReferencesResponse? {
        val symbol = index.getSymbol(symbolId) ?: return null
        if (!symbol.callable) return null
        val all = index.getCallersOf(symbolId)
        val edges = all
            .filter { it.type == "call" }
            .sortedWith(compareBy({ sourceFileOf(it) }, { it.line }))
        val capped = edges.take(MAX_SITES)

        val blockCache = HashMap<String, List<ParsedBlock>>()
        val sourceCache = HashMap<String, List<String>>()
        val sites = capped.mapNotNull { edge ->
            val caller = index.getFlowNode(edge.from) ?: return@mapNotNull null
            val lines = sourceCache.getOrPut(caller.file) {
                index.readSource(caller.file)?.lines() ?: emptyList()
            }
            val containing = blockCache.getOrPut(caller.id) { index.parseBlocks(caller.id) }
                .filter { edge.line in it.line..it.endLine }
            // The innermost containing block, entry blocks left out, is taken to be the one starting
            // latest. With no such block, site is null and the result falls through to "unused".
            val site = containing.filter { it.kind != "entry" }.maxByOrNull { it.line }
            // The site itself is excluded by identity, so a branch site counts as "condition" and
            // not also as conditional. A loop site is still flagged in inLoop below.
            val nested = containing.filter { it !== site && it.kind != "entry" }

            // Takes the variable from a title like "Set total from sum(a)", giving "total". A
            // title without that form stays unchanged and is dropped.
            val bound = site?.takeIf { it.kind == "assign" }?.title
                ?.removePrefix("Set ")?.substringBefore(" from ")
                ?.takeIf { it != site?.title && it.isNotBlank() }
            // Lines are 1-based. A missing file or an out-of-range line gives an empty snippet.
            val snippet = lines.getOrNull(edge.line - 1)?.trim().orEmpty()
            // This searches the unfiltered list, because data edges were removed from edges.
            val argumentEdge = all.firstOrNull {
                it.type == "data" && it.from == edge.from && it.line == edge.line
            }
            ReferenceSite(
                caller.id,
                "${caller.owner}.${caller.label}".removePrefix("."),
                caller.file,
                edge.line,
                abbreviateLine(snippet, caller.file, edge.line),
                argumentEdge?.label.orEmpty(),
                edge.confidence,
                when (site?.kind) {
                    "assign" -> "stored"
                    "return" -> "returned"
                    "branch", "loop" -> "condition"
                    "throw" -> "thrown"
                    else -> "unused"
                },
                bound,
                site?.kind == "loop" || nested.any { it.kind == "loop" },
                nested.any { it.kind == "branch" },
            )
        }

        val forward = index.getCalleesOf(symbolId)
            .filter { it.type == "call" }
            .distinctBy { it.to }
            .mapNotNull { edge ->
                val callee = index.getFlowNode(edge.to) ?: return@mapNotNull null
                ReferenceStep(callee.id, callee.label, callee.owner, symbol.path, edge.line)
            }

        val chains = collectCallChains(symbolId)
        return ReferencesResponse(
            symbol.toSymbolResponse(),
            explainCallers(
                sites = sites,
                totalEdges = edges.size,
                chains = chains,
            ),
            sites,
            chains,
            forward.take(MAX_FORWARD_STEPS),
            maxOf(0, edges.size - sites.size),
        )
    }

    /** Walks callers of callers breadth-first, up to a depth limit, and
     *  collects the ones with no callers of their own. Each of them yields the
     *  chain back to the target; chains of a single step are dropped. */
    private fun collectCallChains(targetId: String): List<List<ReferenceStep>> {
        val parent = HashMap<String, Pair<String, Int>>()
        val depth = HashMap<String, Int>()
        val roots = ArrayList<String>()
        depth[targetId] = 0
        val queue = ArrayDeque(listOf(targetId))
        // The walk stops as soon as enough roots are found, even if the queue is not empty.
        while (queue.isNotEmpty() && roots.size < MAX_CHAIN_ROOTS) {
            val node = queue.removeFirst()
            val callers = index.getCallersOf(node)
                .filter { it.type == "call" && it.from != node }
            if (callers.isEmpty() && node != targetId) roots.add(node)
            // A node at the depth limit can still become a root, but its callers are not queued.
            if ((depth[node] ?: 0) >= MAX_CHAIN_DEPTH) continue
            for (e in callers) {
                // The depth map doubles as the visited set. The first discovery sets the parent,
                // which gives a shortest path back to the target and stops cycles.
                if (e.from !in depth) {
                    depth[e.from] = (depth[node] ?: 0) + 1
                    parent[e.from] = node to e.line
                    queue.add(e.from)
                }
            }
        }
        // Each chain runs from its root to the target. A step's line is where it calls its parent;
        // the target has no parent, so it uses its own start line.
        return roots.map { root ->
            generateSequence(root) { parent[it]?.first }
                .mapNotNull { id ->
                    val n = index.getFlowNode(id) ?: return@mapNotNull null
                    ReferenceStep(id, n.label, n.owner, n.file, parent[id]?.second ?: n.startLine)
                }
                .toList()
        }.filter { it.size > 1 }
    }

    /**
     * Plain-language reasons derived only from the sites above.
     */
    private fun explainCallers(
        sites: List<ReferenceSite>,
        totalEdges: Int,
        chains: List<List<ReferenceStep>>,
    ): List<String> {
        if (totalEdges == 0) return listOf(
            "Nothing in the index calls it. It is an entry point, or it is called in a way static analysis cannot link (a framework, a callback, reflection).",
        )
        val reasons = ArrayList<String>()
        val files = sites.map { it.file }.distinct().size
        val callers = sites.map { it.callerId }.distinct().size
        // The place count covers every call edge, while functions and files count only examined
        // sites.
        reasons.add(
            "Called from ${countLabel(totalEdges, "place", "places")} in " +
                "${countLabel(callers, "function", "functions")} across " +
                "${countLabel(files, "file", "files")}.",
        )

        val stored = sites.count { it.result == "stored" }
        val returned = sites.count { it.result == "returned" }
        val decided = sites.count { it.result == "condition" }
        val thrown = sites.count { it.result == "thrown" }
        val ignored = sites.count { it.result == "unused" }
        val meaning = buildList {
            if (stored > 0) add("stored in a variable at $stored")
            if (returned > 0) add("returned straight on at $returned")
            if (decided > 0) add("used to decide a branch or loop at $decided")
            if (thrown > 0) add("thrown at $thrown")
            if (ignored > 0) add("not used at $ignored, so it is called there for its effect")
        }
        if (meaning.isNotEmpty()) reasons.add("Its result is ${meaning.joinToString(", ")}.")

        val loop = sites.count { it.inLoop }
        val guarded = sites.count { it.conditional }
        if (loop > 0) reasons.add(
            "${countLabel(loop, "call", "calls")} ${if (loop == 1) "sits" else "sit"} inside a loop, so it can run many times per call of its caller.",
        )
        if (guarded > 0) reasons.add(
            "${countLabel(guarded, "call", "calls")} ${if (guarded == 1) "is" else "are"} inside a branch and only run on some paths.",
        )

        if (chains.isNotEmpty()) {
            val startsFrom = chains.map { it.first().let { s -> "${s.owner}.${s.label}".removePrefix(".") } }.distinct()
            reasons.add("Reached from ${startsFrom.joinToString(", ")}.")
        }
        return reasons
    }

    private fun countLabel(n: Int, singular: String, plural: String) =
        "$n ${if (n == 1) singular else plural}"

    /** Replaces a very long line with a note that points at its file and line. */
    private fun abbreviateLine(snippet: String, file: String, line: Int): String =
        if (snippet.length <= MAX_SNIPPET) snippet
        else "(one line of ${snippet.length} characters, likely generated; read $file line $line to see it)"

    private fun sourceFileOf(edge: FlowEdge): String? = index.getFlowNode(edge.from)?.file

    companion object {
        /** Call sites examined per symbol; the rest are reported as truncated. */
        const val MAX_SITES = 80

        private const val MAX_FORWARD_STEPS = 40
        private const val MAX_CHAIN_DEPTH = 8
        private const val MAX_CHAIN_ROOTS = 5

        private const val MAX_SNIPPET = 4000
    }
}
