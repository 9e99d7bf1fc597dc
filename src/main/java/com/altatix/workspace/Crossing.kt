package com.altatix.workspace

/**
 * A call that leaves or enters the code across a boundary: a request sent ("out") or a route
 * answered ("in"), keyed by what both sides share (for example "GET /orders/{id}").
 */
data class Crossing(
    val direction: String,
    val key: String,
    val file: String,
    val line: Int,
    val symbolId: String?,
    val kind: String,
    val confidence: String,
    val code: String,
)
