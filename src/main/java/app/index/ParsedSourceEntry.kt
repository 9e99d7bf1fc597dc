package app.index

import com.altatix.sourceparser.parse.ParsedSource

/**
 * Pairs a source path with its parsed contents.
 */
internal class ParsedSourceEntry(
    val path: String,
    val source: ParsedSource,
)
