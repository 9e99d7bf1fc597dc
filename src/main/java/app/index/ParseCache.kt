/*
 * An access-ordered map under one lock keeps parse results by path and content hash, dropping the
 * eldest past maxEntries.
 */
package app.index

import com.altatix.sourceparser.parse.ParsedSource

/** Recent parse results by path and content hash, so a file whose bytes did not change is not parsed again. */
class ParseCache(private val maxEntries: Int = 4096) {
    private val entries = object : LinkedHashMap<String, ParsedSource>(256, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ParsedSource>?) = size > maxEntries
    }

    fun get(path: String, hash: String, parse: () -> ParsedSource): ParsedSource {
        val key = "$path\u0000$hash"
        // Parsing runs outside the lock, so two callers racing on one key may both parse, and the
        // later store wins.
        synchronized(entries) { entries[key] }?.let { return it }
        val parsed = parse()
        synchronized(entries) { entries[key] = parsed }
        return parsed
    }
}
