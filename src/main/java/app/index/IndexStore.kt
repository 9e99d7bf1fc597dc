/*
 * Keeps source text searchable in Lucene. replaceFile splits a file into fixed-size line chunks
 * and stores each with its words, text and symbol spans; replaceFile and removeFile delete by the
 * exact path term, and nothing is visible to searches until commit or refresh reopens the
 * searcher. searchChunks ranks chunks by any matching word, while search requires every word and
 * then rescans each hit's stored text line by line with LineMatcher for whole-token matches. The
 * same words function builds both the indexed field and the query terms, so both sides split
 * identifiers alike.
 */
package app.index

import com.altatix.codeindexer.model.SymbolRow
import com.altatix.codeindexer.search.ChunkLineMatch
import java.nio.file.Path
import org.apache.lucene.analysis.CharArraySet
import org.apache.lucene.analysis.standard.StandardAnalyzer
import org.apache.lucene.document.Document
import org.apache.lucene.document.Field
import org.apache.lucene.document.StoredField
import org.apache.lucene.document.StringField
import org.apache.lucene.document.TextField
import org.apache.lucene.index.IndexWriter
import org.apache.lucene.index.IndexWriterConfig
import org.apache.lucene.index.Term
import org.apache.lucene.search.BooleanClause
import org.apache.lucene.search.BooleanQuery
import org.apache.lucene.search.IndexSearcher
import org.apache.lucene.search.Query
import org.apache.lucene.search.SearcherManager
import org.apache.lucene.search.TermInSetQuery
import org.apache.lucene.search.TermQuery
import org.apache.lucene.store.FSDirectory
import org.apache.lucene.util.BytesRef

/**
 * The full-text index of a folder's source lines, a Lucene index in [layout] (the `search/` folder). Each
 * document is a chunk of [CHUNK_LINES] lines of one file; its words field holds every word and identifier
 * with the parts of camelCase and snake_case names. Opening takes the index's write.lock, so a second
 * IndexStore on the same folder throws LockObtainFailedException until [close].
 */
class IndexStore(layout: Path) : AutoCloseable {
    private val directory = FSDirectory.open(layout)
    /**
     * The empty stop set keeps every word indexed, including common English ones that can be
     * identifiers.
     */
    private val analyzer = StandardAnalyzer(CharArraySet.EMPTY_SET)
    /**
     * If opening the writer fails, for example because another store holds the lock, the directory
     * is closed before the error propagates.
     */
    private val writer = try {
        IndexWriter(directory, IndexWriterConfig(analyzer).setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND))
    } catch (e: Exception) {
        directory.close()
        throw e
    }
    /**
     * The searcher manager reads from the writer, so refreshes can see changes the writer holds;
     * searches see the state of the last maybeRefresh.
     */
    private val searchers = SearcherManager(writer, null)

    /**
     * A stored chunk: lines [startLine]..[endLine] of [path], with the symbol it belongs to and the spans
     * (start, end, qualified name) of every symbol overlapping it.
     */
    data class Chunk(
        val path: String, val startLine: Int, val endLine: Int, val symbol: String?, val symbolId: String?, val text: String,
        val spans: List<Triple<Int, Int, String>> = emptyList(),
    ) {
        /** The innermost symbol whose lines cover [line]. */
        fun symbolAt(line: Int): String? = spans.filter { line in it.first..it.second }.maxByOrNull { it.first }?.third
    }

    /** Replaces the chunks of [path] with those of [lines]; [symbols] name the chunks. */
    fun replaceFile(path: String, lines: List<String>, symbols: List<SymbolRow>) {
        // path is an untokenized field, so this removes exactly that file's chunks before the new
        // ones are added.
        writer.deleteDocuments(Term("path", path))
        for (start in lines.indices step CHUNK_LINES) {
            val end = minOf(lines.size, start + CHUNK_LINES)
            val text = lines.subList(start, end).joinToString("\n")
            // The innermost symbol covering the chunk's first line, else the first one starting inside it.
            val symbol = symbols.filter { it.startLine <= start + 1 && start + 1 <= it.endLine }.maxByOrNull { it.startLine }
                ?: symbols.firstOrNull { it.startLine in start + 1..end }
            writer.addDocument(Document().apply {
                add(StringField("path", path, Field.Store.YES))
                add(StoredField("start", start + 1))
                add(StoredField("end", end))
                add(TextField("words", words(text).joinToString(" "), Field.Store.NO))
                add(StoredField("text", text))
                symbol?.let { add(StoredField("symbol", it.qualified)); add(StoredField("symbolId", it.id)) }
                // Every symbol overlapping the chunk is stored as start, end and name separated by
                // tabs, one per line, for symbolAt after a search.
                val spans = symbols.filter { it.startLine <= end && it.endLine >= start + 1 }
                add(StoredField("spans", spans.joinToString("\n") { "${it.startLine}\t${it.endLine}\t${it.qualified}" }))
            })
        }
    }

    fun removeFile(path: String) {
        writer.deleteDocuments(Term("path", path))
    }

    /** Makes the changes durable and visible to searches. */
    fun commit() {
        writer.commit()
        searchers.maybeRefresh()
    }

    /** True when no chunk is stored, e.g. after the search folder was deleted. */
    fun isEmpty(): Boolean = writer.docStats.numDocs == 0

    fun refresh() {
        searchers.maybeRefresh()
    }

    /** The chunks matching the words of [query], best first. */
    fun searchChunks(query: String, files: Collection<String>?, limit: Int): List<Chunk> {
        // A query like parseFile yields parsefile, parse and file, so chunks using any part score.
        val terms = words(query).distinct()
        if (terms.isEmpty()) return emptyList()
        val words = BooleanQuery.Builder().apply {
            // SHOULD clauses make any single word enough to match; chunks with more or rarer words
            // rank higher.
            for (t in terms) add(TermQuery(Term("words", t)), BooleanClause.Occur.SHOULD)
        }.build()
        return run(filtered(words, files), limit)
    }

    /**
     * Lines of [files] (all files when empty) that carry [text] as a whole token, with whether the line
     * reads as its declaration.
     */
    fun search(text: String, files: Collection<String>, limit: Int): List<ChunkLineMatch> {
        val token = text.trim()
        val terms = words(token).distinct()
        if (terms.isEmpty() || limit <= 0) return emptyList()
        val all = BooleanQuery.Builder().apply {
            // MUST requires every word in the same chunk, e.g. getUser needs getuser, get and
            // user, before the line scan checks the whole token.
            for (t in terms) add(TermQuery(Term("words", t)), BooleanClause.Occur.MUST)
        }.build()
        val result = ArrayList<ChunkLineMatch>()
        // Up to MAX_CHUNKS chunks are taken by score, then re-sorted by path and start line, so
        // results come in file order rather than by relevance.
        for (chunk in run(filtered(all, files.takeIf { it.isNotEmpty() }), MAX_CHUNKS).sortedWith(compareBy({ it.path }, { it.startLine }))) {
            chunk.text.lines().forEachIndexed { i, line ->
                if (result.size < limit && LineMatcher.containsToken(line, token)) {
                    result += ChunkLineMatch(chunk.path, chunk.startLine + i, line.trim(), chunk.symbolAt(chunk.startLine + i), LineMatcher.declares(line, token))
                }
            }
            // Results stop at limit lines even in the middle of a chunk's scan.
            if (result.size >= limit) return result
        }
        return result
    }

    /** Of [texts], those that appear as a token in any of [files]. */
    fun matchingFiles(texts: Collection<String>, files: Collection<String>): Set<String> =
        texts.filterTo(LinkedHashSet()) { files.isNotEmpty() && search(it, files, 1).isNotEmpty() }

    /**
     * A null files means no filter; an empty non-null collection matches no chunk. The path filter
     * narrows hits without changing their scores.
     */
    private fun filtered(query: Query, files: Collection<String>?): Query {
        if (files == null) return query
        return BooleanQuery.Builder()
            .add(query, BooleanClause.Occur.MUST)
            .add(TermInSetQuery("path", files.map { BytesRef(it) }), BooleanClause.Occur.FILTER)
            .build()
    }

    private fun run(query: Query, limit: Int): List<Chunk> {
        val searcher: IndexSearcher = searchers.acquire()
        try {
            val stored = searcher.storedFields()
            // The limit is raised to at least 1 because a search asks for a positive number of
            // hits.
            return searcher.search(query, limit.coerceAtLeast(1)).scoreDocs.map { hit ->
                val doc = stored.document(hit.doc)
                Chunk(
                    doc.get("path"), doc.getField("start").numericValue().toInt(), doc.getField("end").numericValue().toInt(),
                    doc.get("symbol"), doc.get("symbolId"), doc.get("text"),
                    doc.get("spans").orEmpty().lines().filter { it.isNotEmpty() }.map { it.split('\t').let { p -> Triple(p[0].toInt(), p[1].toInt(), p[2]) } },
                )
            }
        } finally {
            // Every acquired searcher is released, even when reading stored fields fails, so
            // refreshes can drop old readers.
            searchers.release(searcher)
        }
    }

    override fun close() {
        // Each close runs on its own so the write lock is released even when a step fails.
        runCatching { searchers.close() }
        runCatching { writer.close() }
        runCatching { directory.close() }
    }

    /** Whole-token matching of identifiers in source lines. */
    object LineMatcher {
        private fun isPart(c: Char) = c.isLetterOrDigit() || c == '_' || c == '$'

        /** True when [token] occurs in [line] with no identifier character right before or after it. */
        fun containsToken(line: String, token: String): Boolean {
            if (token.isEmpty()) return false
            var at = line.indexOf(token)
            while (at >= 0) {
                val before = at == 0 || !isPart(line[at - 1]) || !isPart(token.first())
                val after = at + token.length >= line.length || !isPart(line[at + token.length]) || !isPart(token.last())
                if (before && after) return true
                at = line.indexOf(token, at + 1)
            }
            return false
        }

        /** True when [line] reads as the declaration of [token] (a declaring keyword before it). */
        fun declares(line: String, token: String): Boolean {
            // Only the last dotted segment is matched, so a.b.Foo looks for a declaration of Foo.
            val name = Regex.escape(token.substringAfterLast('.'))
            // The first pattern takes a declaring keyword with optional generics and receiver, as
            // in fun <T> Foo.bar; the second takes a C-style type then the name and an open
            // parenthesis, as in public static int count(, while the lookahead rejects return
            // count( and new Foo(.
            return Regex("""\b(fun|class|interface|object|enum|val|var|def|record|struct|typealias|trait|func)\s+(<[^>]*>\s*)?([\w.]+\.)?$name\b""").containsMatchIn(line) ||
                Regex("""^\s*(?:(?:public|private|protected|static|final|abstract|synchronized|native|default)\s+)*(?!(?:return|new|throw|else|case|yield|await)\b)[\w<>\[\],.?]+\s+$name\s*\(""").containsMatchIn(line)
        }
    }

    companion object {
        const val CHUNK_LINES = 30
        private const val MAX_CHUNKS = 2000
        /**
         * An identifier may start with a letter, underscore or $; digit runs form their own words.
         */
        private val WORD = Regex("""[A-Za-z_$][A-Za-z0-9_$]*|\d+""")

        /** The lowercased words of [text]: each identifier, then its camelCase and snake_case parts. */
        fun words(text: String): List<String> = WORD.findAll(text).flatMap { m ->
            val id = m.value
            val parts = id.split('_', '$').flatMap { splitCamel(it) }.filter { it.isNotEmpty() }
            (listOf(id) + if (parts.size > 1) parts else emptyList()).map { it.lowercase() }
        }.toList()

        private fun splitCamel(word: String): List<String> =
            word.split(Regex("""(?<=[a-z0-9])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])"""))
    }
}
