// Stand-in for the outside com.altatix.codeindexer.search hit type: one line of an indexed file that carries a token.
package com.altatix.codeindexer.search

/** [declarationLike] when the line reads as a declaration of the token; [symbol] the enclosing symbol, if known. */
data class ChunkLineMatch(
    val path: String,
    val line: Int,
    val preview: String,
    val symbol: String?,
    val declarationLike: Boolean,
)
