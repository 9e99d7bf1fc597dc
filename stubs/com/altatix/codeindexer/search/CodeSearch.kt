// Stand-in for the outside com.altatix.codeindexer.search ranked code search, over the folder's GraphStore and IndexStore.
package com.altatix.codeindexer.search

import app.index.GraphStore
import app.index.IndexStore
import com.altatix.client.response.SearchHit
import com.altatix.client.response.SearchResponse
import com.altatix.codeindexer.model.SymbolRow
import com.altatix.sourceparser.Language

/**
 * Ranks declarations whose name is the query first (`Owner.name` also matches; types before callables, the
 * more called first), then files whose path
 * contains it, then chunks carrying its words, where identifiers are split into words (orderTotal and
 * order_total both match "order total"). A chunk hit's id is `path:start-end`.
 */
class CodeSearch(private val graph: GraphStore, private val store: IndexStore) {

    fun search(query: String, limit: Int): SearchResponse {
        val started = System.nanoTime()
        val q = query.trim()
        val hits = LinkedHashMap<String, SearchHit>()
        if (q.isNotEmpty()) {
            val leaf = q.substringAfterLast('.')
            val owner = q.substringBeforeLast('.', "").substringAfterLast('.')
            // "order total", "order_total" and "orderTotal" all name orderTotal and order_total.
            val joined = q.replace(" ", "").replace("_", "").lowercase()
            val named = (graph.getSymbolsByNames(listOf(leaf)) + graph.findByJoinedName(joined)).distinctBy { it.id }.filter {
                it.name.equals(leaf, true) && (owner.isEmpty() || it.owner.equals(owner, true)) ||
                    it.name.replace("_", "").equals(joined, true)
            }.map { it to graph.getCallersOf(it.id).count { e -> e.type == "call" } }
                // Declarations before callables, then the more called first.
                .sortedWith(compareBy({ it.first.name != leaf }, { it.first.callable }, { -it.second }, { it.first.path }, { it.first.startLine }))
                .map { it.first }
            for (s in named) hits.putIfAbsent(s.id, symbolHit(s))
            if (hits.size < limit && q.length >= 3) {
                graph.fileRows().values.filter { !it.skipped && it.path.contains(q, ignoreCase = true) }
                    .sortedWith(compareBy({ !it.path.substringAfterLast('/').contains(q, true) }, { it.path.length }, { it.path }))
                    .take(limit)
                    .forEach { file ->
                        val first = store.searchChunks(file.path.substringAfterLast('/').substringBeforeLast('.'), listOf(file.path), 50)
                            .minByOrNull { it.startLine }
                        val hit = first?.let { chunkHit(it, q) }
                            ?: SearchHit(file.path, file.path, 1, file.lines, null, null, "file", file.language, "", 1)
                        hits.putIfAbsent(file.path, hit.copy(kind = "file"))
                    }
            }
            if (hits.size < limit) {
                for (chunk in store.searchChunks(q, null, limit * 2)) {
                    if (hits.size >= limit * 2) break
                    val covered = hits.values.any { it.file == chunk.path && it.startLine <= chunk.startLine && chunk.endLine <= it.endLine }
                    if (!covered) hits.putIfAbsent("${chunk.path}:${chunk.startLine}-${chunk.endLine}", chunkHit(chunk, q))
                }
            }
        }
        return SearchResponse(q, hits.values.take(limit.coerceAtLeast(1)), (System.nanoTime() - started) / 1_000_000)
    }

    private fun symbolHit(s: SymbolRow): SearchHit {
        val excerpt = s.snippet.lines().take(EXCERPT_LINES).joinToString("\n").ifBlank { s.signature }
        return SearchHit(s.id, s.path, s.startLine, s.endLine, s.qualified, s.id, s.kind, s.language, excerpt, s.startLine)
    }

    private fun chunkHit(chunk: IndexStore.Chunk, query: String): SearchHit {
        val lines = chunk.text.lines()
        val words = IndexStore.words(query).toSet()
        // The excerpt starts a line above the first line carrying a query word.
        val first = lines.indexOfFirst { line -> IndexStore.words(line).any { it in words } }.coerceAtLeast(0)
        val from = (first - 1).coerceAtLeast(0)
        val language = Language.detect(chunk.path) { "" }?.id ?: "text"
        return SearchHit(
            "${chunk.path}:${chunk.startLine}-${chunk.endLine}", chunk.path, chunk.startLine, chunk.endLine,
            chunk.symbol, chunk.symbolId, "chunk", language,
            lines.drop(from).take(EXCERPT_LINES).joinToString("\n"), chunk.startLine + from,
        )
    }

    private companion object {
        const val EXCERPT_LINES = 8
    }
}
