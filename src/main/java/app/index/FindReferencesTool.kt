package app.index

import com.altatix.ai.agent.ToolResult
import com.altatix.client.response.CodeLocation
import com.altatix.client.response.FlowNode
import com.altatix.workspace.Crossing
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * Lists the callers or the callees of a function from the static call graph.
 */
class FindReferencesTool(private val index: CodeIndex) : ToolBase() {
    override val name: String = "find_references"
    override val title: String = "Following calls"
    /**
     * This text is what a caller of the tool reads to decide how to use it, so it should match
     * what describeFlow and appendCrossings actually print.
     */
    override val description: String =
        "How a function is used, or what it uses, from the static call graph. Takes the function. " +
        "direction=callers lists every call site with its source line, what happens to the result " +
        "(stored, returned, used as a condition, unused), whether it is inside a loop or a " +
        "branch, and the caller chains that reach it from entry points. direction=callees lists " +
        "what it calls. Links are possibilities found by static analysis; unresolved calls are " +
        "not listed."

    /**
     * Only symbol_id and direction are required; revision is optional and, when left out, every
     * query reads the files on disk.
     */
    override val toolSpecification: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("symbol_id",
            "The function: its symbol_id when the question's context gave one, else " +
            "`path/File.kt:42` (a line inside it) or `Owner.name`.")
        .addEnumProperty("direction", listOf("callers", "callees"),
            "callers: who calls it and how. callees: what it calls.")
        .addStringProperty("revision",
            "Optional. A branch, tag or commit sha (as git_log shows it) to read as that commit " +
            "has the code, without checking it out. Leave it out for the files on disk.")
        .required("symbol_id", "direction")
        .build()

    /**
     * Resolves the symbol to a flow node, describes its callers or callees against the chosen
     * revision, and for the files on disk adds boundary crossings to that text.
     */
    override suspend fun execute(args: JsonNode): ToolResult {
        val symbol = JsonArgs.getStringArg(args, "symbol_id")
            ?: throw ToolResults.error("symbol_id is required.")
        // Any value other than exactly "callers" selects callees, so an unexpected direction
        // string lists what the function calls.
        val callees = JsonArgs.getStringArg(args, "direction") != "callers"
        // A blank or whitespace-only revision becomes null, which means the files on disk.
        val revision = JsonArgs.getStringArg(args, "revision")?.trim()?.takeIf { it.isNotBlank() }

        // The symbol is first tried as a node id directly; if that finds nothing, SymbolResolver
        // handles the `path/File.kt:42` and `Owner.name` forms, restricted to callables.
        val nodeId = ToolRunner.runOnRevision(index, revision) { resolveNodeId(symbol, it) }
            ?: SymbolResolver.resolve(index, symbol, callable = true, revision = revision)
        // A null id from both lookups, or an id with no node, ends in the no-function error.
        val node = ToolRunner.runOnRevision(index, revision) { resolveNode(nodeId, it) }
            ?: throw noFunctionError(symbol, revision)
        // describeNodeIn takes the tool as `self` so the companion's lambda can reach the private
        // describeFlow.
        val result = ToolRunner.runOnRevision(index, revision) { describeNodeIn(this, symbol, node, callees, it) }
        // Boundary crossings are only added for the files on disk.
        if (revision != null) return result
        // Callees pair with outgoing crossings ("out"), callers with incoming ones ("in").
        val wanted = if (callees) "out" else "in"
        // Only crossings inside the function's own line span in its file are kept.
        val crossings = index.crossingProvider()
            .findCrossings(node.file, node.startLine, node.endLine)
            .filter { it.direction == wanted }
        return appendCrossings(result, crossings, callees)
    }

    /** Adds the boundary crossings of the function to the result text. */
    private fun appendCrossings(
        result: ToolResult, crossings: List<Crossing>, callees: Boolean,
    ): ToolResult {
        // With no crossings the result is returned unchanged.
        if (crossings.isEmpty()) return result
        val text = buildString {
            val role =
                if (callees) "Requests it sends across a boundary" else "Called across a boundary"
            // For callers with two crossings the header reads "Called across a boundary (2), by
            // requests to a route it declares:".
            appendLine("$role (${crossings.size}), " +
                if (callees) "each to the route that answers it:" else "by requests to a route it declares:")
            for (c in crossings) {
                val key = c.key
                val path = "${c.file}:${c.line}"
                // The symbol_id part is added only when the crossing has one.
                val reach = c.symbolId?.let { " · symbol_id=$it" }.orEmpty()
                appendLine("- $key · $path$reach · ${c.kind}, resolved by ${c.confidence}")
                appendLine("    ${c.line} | ${c.code}")
            }
        }.trimEnd()
        // Keep the "Next: ..." line last.
        val nextAt = result.text.indexOf("\n\nNext: ")
        // If there is no "Next:" block, the crossing text is appended at the end after a blank
        // line.
        val augmented = if (nextAt < 0) {
            result.text + "\n\n" + text
        } else {
            result.text.substring(0, nextAt) + "\n\n" + text + result.text.substring(nextAt)
        }
        // copy replaces only the text, keeping the result's other fields.
        return result.copy(text = augmented)
    }

    private fun noFunctionError(symbol: String, revision: String?): ToolException {
        // The revision is named in the message only when one was given.
        val where = if (revision != null) " at $revision" else ""
        return ToolResults.errorWithHint(
            "The index has no function for \"$symbol\"$where.",
            "name it by its symbol_id when the question's context gave one, else " +
                "`path/File.kt:42` (a line inside it) or `Owner.name`.",
        )
    }

    /**
     * Builds the callee list from outgoing call edges, or the caller report from findReferences,
     * capping each list at 30 entries.
     */
    private fun describeFlow(
        api: CodeQueryApi, symbol: String, node: FlowNode, callees: Boolean,
    ): ToolResult {
        // An empty owner would give ".label"; removing the prefix leaves just "label".
        val subject = "${node.owner}.${node.label}".removePrefix(".")

        if (callees) {
            // Only edges of type "call" count; other edge types are ignored.
            val edges = api.getFlowEdges(node.id, true)
                .filter { it.type == "call" }
            if (edges.isEmpty()) {
                return ToolResults.buildResult(
                    "$subject calls nothing the index could link (${node.file}:${node.startLine}).",
                    "None resolved",
                    hint = "library calls and dynamic calls are not linked. read_code shows what " +
                        "it does.")
            }
            // The cap of 30 applies before target lookup, and edges whose target node is missing
            // are dropped, so fewer than 30 may show even when more edges exist.
            val targets = edges.take(30).mapNotNull { edge ->
                val target = api.getFlowNode(edge.to) ?: return@mapNotNull null
                target to edge
            }
            // Each location points at the call line in this function's file, not at the target's
            // definition.
            val locations = targets.map { (target, edge) ->
                CodeLocation(
                    file = node.file, startLine = edge.line, endLine = edge.line,
                    label = "${target.owner}.${target.label}".removePrefix("."),
                )
            }
            val content = targets.joinToString("\n") { (target, edge) ->
                "- ${"${target.owner}.${target.label}".removePrefix(".")} · ${target.file}:" +
                    "${target.startLine}-${target.endLine} · symbol_id=${target.id} · " +
                    "called at ${node.file}:${edge.line} · ${MatchExplainer.describeMatch(edge.confidence)}"
            }
            // shown counts targets that resolved; with 45 edges and 2 missing targets the header
            // reads "(28 of 45)", while 10 edges with 1 missing gives "(9)" with no total.
            val shown = targets.size
            return ToolResults.buildResult(
                body = "$subject calls ($shown${if (edges.size > 30) " of ${edges.size}" else ""}), " +
                    "possible static links, not a runtime trace:\n$content",
                summary = "$shown callee${if (shown == 1) "" else "s"} of ${node.label}",
                locations = locations,
                hint = "each link is a static possibility. Say \"may call\" unless the source " +
                    "proves it, and read_code a target before describing what it does.",
            )
        }

        // A null from findReferences means the node is not a function, which is reported as an
        // error.
        val refs = api.findReferences(node.id)
            ?: throw ToolResults.error("$symbol is not a function in the index.")

        if (refs.sites.isEmpty()) {
            // The first summary line, if any, is appended to the no-callers message.
            return ToolResults.buildResult(
                "No resolved callers of $subject (${node.file}:${node.startLine}). " +
                    refs.summary.firstOrNull().orEmpty(),
                "None resolved",
                hint = "that does not prove there are none: dynamic dispatch, callbacks, " +
                    "reflection and frameworks are not resolved. search_code for the name finds " +
                    "textual uses.")
        }

        val content = buildString {
            appendLine("How $subject is used, from the static call graph:")
            for (line in refs.summary) appendLine(line)
            appendLine()
            // When moreSites is positive the total is shown, e.g. 30 sites and 12 more gives "Call
            // sites (30 of 42)".
            appendLine("Call sites (${refs.sites.size}" +
                (if (refs.moreSites > 0) " of ${refs.sites.size + refs.moreSites}" else "") + "):")
            for (site in refs.sites.take(30)) {
                // A result value outside the listed cases, including null, is printed as "result
                // unused".
                val result = when (site.result) {
                    "stored" -> "result stored" + site.storedIn?.let { " in $it" }.orEmpty()
                    "returned" -> "result returned"
                    "thrown" -> "result thrown"
                    "condition" -> "result decides a branch or loop"
                    else -> "result unused"
                }
                // Notes keep a fixed order: the result use, then loop and branch flags, then the
                // match confidence.
                val notes = buildList {
                    add(result)
                    if (site.inLoop) add("inside a loop")
                    if (site.conditional) add("inside a branch")
                    add(MatchExplainer.describeMatch(site.confidence))
                }.joinToString(", ")
                appendLine("- ${site.caller} · symbol_id=${site.callerId} · " +
                    "${site.file}:${site.line} · $notes")
                appendLine("    ${site.line} | ${site.code}")
            }
            // The entry-point chains section is printed only when at least one chain exists.
            if (refs.chains.isNotEmpty()) {
                appendLine()
                appendLine("Reached from entry points (shortest caller chains):")
                for (chain in refs.chains) {
                    appendLine("- " + chain.joinToString(" → ") { "${it.owner}.${it.label}".removePrefix(".") })
                }
            }
        }.trimEnd()

        // Locations cover the same first 30 sites that are printed.
        val locations = refs.sites.take(30).map { site ->
            CodeLocation(site.file, site.line, site.line, site.caller)
        }
        // The summary is the first summary line with its trailing period removed.
        return ToolResults.buildResult(
            body = content,
            summary = refs.summary.first().removeSuffix("."),
            locations = locations,
            hint = "these are static possibilities with one source line each. read_code a caller " +
                "when the answer depends on what surrounds the call.",
        )
    }

    /**
     * These helpers take the query API as their last argument so they fit the lambdas passed to
     * ToolRunner.runOnRevision.
     */
    companion object {
        private fun resolveNodeId(symbol: String, api: CodeQueryApi): String? = api.getFlowNode(symbol)?.id
        private fun resolveNode(nodeId: String?, api: CodeQueryApi): FlowNode? = nodeId?.let(api::getFlowNode)
        private fun describeNodeIn(
            self: FindReferencesTool, symbol: String, node: FlowNode, callees: Boolean, api: CodeQueryApi,
        ): ToolResult = self.describeFlow(api, symbol, node, callees)
    }
}
