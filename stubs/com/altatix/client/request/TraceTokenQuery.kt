// Stand-in for the outside client's trace request: one token of a stack trace or log line to resolve to code.
package com.altatix.client.request

data class TraceTokenQuery(
    val text: String,
    val owners: List<String>? = null,
    val qualifier: String? = null,
    val kind: String? = null,
)
