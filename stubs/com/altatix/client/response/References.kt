// Stand-in for the outside client's reference data: call sites, call chains, file usages and type links.
package com.altatix.client.response

data class ReferencesResponse(
    val symbol: SymbolResponse,
    val summary: List<String>,
    val sites: List<ReferenceSite>,
    val chains: List<List<ReferenceStep>>,
    val callees: List<ReferenceStep>,
    /** Sites found beyond the listed ones. */
    val moreSites: Int,
)

/** One call of the symbol: where, how sure, and what happens to its result. */
data class ReferenceSite(
    val callerId: String,
    val caller: String,
    val file: String,
    val line: Int,
    val code: String,
    val argument: String,
    val confidence: String,
    val result: String,
    val storedIn: String?,
    val inLoop: Boolean,
    val conditional: Boolean,
)

data class ReferenceStep(
    val id: String,
    val label: String,
    val owner: String,
    val file: String,
    val line: Int,
)

data class CallChainResponse(
    val focusId: String,
    val nodes: List<FlowNode>,
    val edges: List<FlowEdge>,
    /** More levels exist beyond the depth walked. */
    val deeper: Boolean,
    /** A level was cut at its size cap. */
    val limited: Boolean,
)

/** A line that uses something of a file; [via] is "call" or "type" ([typeKind] then says which link). */
data class FileUsageSite(
    val line: Int,
    val code: String,
    val callerId: String,
    val caller: String,
    val targetId: String,
    val target: String,
    val confidence: String,
    val via: String = "call",
    val typeKind: String? = null,
)

data class FileUsageGroup(
    val file: String,
    val sites: List<FileUsageSite>,
    val test: Boolean,
)

data class FileUsagesResponse(
    val path: String,
    val recursive: Boolean,
    val symbols: Int,
    val groups: List<FileUsageGroup>,
    val totalSites: Int,
    val omittedSites: Int,
    val testSites: Int,
)

/** A type reference from file [from] at [line] to [name]; [toId] is null when it was not resolved. */
data class TypeLink(
    val from: String,
    val line: Int,
    val name: String,
    val toId: String?,
    val kind: String,
    val confidence: String,
)
