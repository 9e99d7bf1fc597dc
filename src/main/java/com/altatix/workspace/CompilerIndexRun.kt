package com.altatix.workspace

/** One external compiler index folded into the open folder's index, with its match counts. */
data class CompilerIndexRun(
    val indexer: String,
    val tool: String,
    val ranAt: String,
    val files: Int,
    val linked: Int,
    val external: Int,
    val ambiguous: Int,
    val unmatched: Int,
    val stale: Int,
)
