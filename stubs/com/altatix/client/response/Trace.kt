// Stand-in for the outside client's trace and origin data: where a trace token or a log line comes from.
package com.altatix.client.response

/** [status] is "resolved" or "occurrences". */
data class TraceTokenResult(
    val status: String,
    val targets: List<TraceTarget>,
)

/** A place a trace token resolves to; [compiler] when a compiler's index backs it. */
data class TraceTarget(
    val path: String,
    val startLine: Int,
    val endLine: Int,
    val kind: String,
    val owner: String,
    val qualified: String,
    val signature: String,
    val compiler: Boolean = false,
)

/** Code that may have written a log line: the file, line, enclosing symbol and the matched text. */
data class OriginMatch(
    val path: String,
    val line: Int,
    val symbol: String?,
    val text: String,
)
