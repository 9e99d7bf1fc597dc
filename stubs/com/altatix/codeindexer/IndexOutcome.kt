// Stand-in for the outside com.altatix.codeindexer result of one indexing pass.
package com.altatix.codeindexer

import app.index.GraphPatch
import com.altatix.client.response.IndexStats

/**
 * What a pass did: [changed] when any file was parsed or removed, [scanId] the index's scan id after it and
 * [previous] the one before, [graph] the nodes/edges of the changed files, [phases] the milliseconds per phase.
 */
data class IndexOutcome(
    val changed: Boolean,
    val scanId: String?,
    val previous: String?,
    val stats: IndexStats,
    val unresolved: Int,
    val graph: GraphPatch?,
    val truncated: Boolean,
    val unavailable: Map<String, String>,
    val phases: Map<String, Long>,
    val searchPending: Boolean,
)
