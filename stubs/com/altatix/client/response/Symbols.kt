// Stand-in for the outside client's response data: symbols, code spans, locations and search hits.
package com.altatix.client.response

/** A span of a file a result points at; [label] names what is there. */
data class CodeLocation(
    val file: String,
    val startLine: Int,
    val endLine: Int,
    val label: String? = null,
)

/** One declaration from the index. */
data class SymbolResponse(
    val id: String,
    val name: String,
    val owner: String,
    val kind: String,
    val language: String,
    val file: String,
    val startLine: Int,
    val endLine: Int,
    val callable: Boolean,
    val signature: String,
)

/** Lines of a file; [truncated] when the span was cut short, [symbol] the declaration it belongs to. */
data class CodeSpanResponse(
    val file: String,
    val language: String,
    val startLine: Int,
    val endLine: Int,
    val text: String,
    val truncated: Boolean = false,
    val symbol: String? = null,
)

data class SearchResponse(
    val query: String,
    val hits: List<SearchHit>,
    val tookMs: Long,
)

/** One search hit: the span it covers, and an excerpt starting at [excerptStartLine]. */
data class SearchHit(
    val id: String,
    val file: String,
    val startLine: Int,
    val endLine: Int,
    val symbol: String?,
    val symbolId: String?,
    val kind: String,
    val language: String,
    val excerpt: String,
    val excerptStartLine: Int,
)
