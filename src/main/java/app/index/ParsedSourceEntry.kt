package app.index

import com.altatix.sourceparser.parse.ParsedSource

/**
 * Pairs a file's text with its parsed contents.
 */
class ParsedSourceEntry(
    val text: String,
    val source: ParsedSource,
)
