// Stand-in for the outside client's flow graph data: nodes, edges, whole graphs, summaries and walk blocks.
package com.altatix.client.response

/** A function (or class/element, by [kind]) in the flow graph; [x]/[y] place it in the drawn graph. */
data class FlowNode(
    val id: String,
    val label: String,
    val owner: String,
    val language: String,
    val file: String,
    val startLine: Int,
    val endLine: Int,
    val snippet: String = "",
    val kind: String = "function",
    val x: Int = 0,
    val y: Int = 0,
)

/** An edge from [from] to [to]; [type] is "call" or "data". */
data class FlowEdge(
    val id: String,
    val from: String,
    val to: String,
    val type: String,
    val line: Int,
    val label: String,
    val confidence: String,
)

data class GraphResponse(
    val root: String,
    val nodes: List<FlowNode>,
    val edges: List<FlowEdge>,
    val files: Int,
    val skippedFiles: Int,
    val unresolvedCalls: Int,
    val generatedAt: Long = System.currentTimeMillis(),
)

data class GraphSummaryResponse(
    val root: String,
    val nodes: Int,
    val edges: Int,
    val files: Int,
    val skippedFiles: Int,
    val unresolvedCalls: Int,
    val generatedAt: Long,
)

data class FunctionCountsResponse(
    val functionCountsByFile: Map<String, Int>,
)

data class FunctionsResponse(
    val functions: List<FlowNode>,
    val matched: Int,
)

data class AroundResponse(
    val node: FlowNode,
    val caller: List<FlowEdge>,
    val callee: List<FlowEdge>,
    val nodes: List<FlowNode>,
)

data class SubgraphResponse(
    val nodes: List<FlowNode>,
    val edges: List<FlowEdge>,
)

/** One block of a function's structure (a branch, loop, ...) and the edges leaving it. */
data class WalkBlock(
    val line: Int,
    val endLine: Int,
    val kind: String,
    val syntax: String,
    val title: String,
    val text: String,
    val edgeIds: List<String>,
)

/** A callable's structure as blocks; [entries] are the lines the walk may start at. */
data class WalkStructureResponse(
    val version: Int,
    val symbol: String,
    val file: String,
    val language: String,
    val startLine: Int,
    val endLine: Int,
    val entries: List<Int>,
    val blocks: List<WalkBlock>,
)
