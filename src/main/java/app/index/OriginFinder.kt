/*
 * Splits a log line with VARIABLE into literal pieces and searches chunks for the longest few. It
 * keeps each quoted source line that holds a piece, keyed by path and line so each appears once.
 */
package app.index

import com.altatix.client.response.OriginMatch
import com.altatix.logindexer.model.OriginQuery

/**
 * Finds the code that may have printed a log line: the line's literal pieces (the text between numbers,
 * ids and punctuation) are searched as words, and a source line quoting a piece is an origin.
 */
class OriginFinder(private val store: IndexStore) {

    fun findOrigins(query: OriginQuery): List<OriginMatch> {
        // Example: `Loaded 12 files from /tmp/x in 3ms` gives the pieces `files from` and
        // `Loaded`; `in` and `ms` have fewer than four letters.
        val pieces = query.text.split(VARIABLE).map { it.trim() }.filter { it.count(Char::isLetter) >= 4 }
            .distinct().sortedByDescending { it.length }.take(MAX_PIECES)
        val found = LinkedHashMap<String, OriginMatch>()
        for (piece in pieces) {
            for (chunk in store.searchChunks(piece, null, 40)) {
                chunk.text.lines().forEachIndexed { i, line ->
                    if ('"' in line && line.contains(piece) && found.size < query.limit) {
                        val key = "${chunk.path}:${chunk.startLine + i}"
                        found.putIfAbsent(key, OriginMatch(chunk.path, chunk.startLine + i, chunk.symbolAt(chunk.startLine + i), line.trim()))
                    }
                }
            }
        }
        return found.values.toList()
    }

    private companion object {
        /** What varies between runs of one log statement: numbers, hex ids, paths, quoted values and separators. */
        val VARIABLE = Regex("""(\b[0-9a-fA-F-]{8,}\b|\d+([.:]\d+)*|[/\\][^\s]*|'[^']*'|"[^"]*"|[=:\[\](){},;|])+""")
        const val MAX_PIECES = 4
    }
}
