/*
 * Searches and resolves chunk ids against each file's current text on disk, while symbol names
 * come from the index. IndexRowSource supplies the non-skipped file list in path order, existence
 * checks and the innermost symbol at a line, and SearchIndex reads the files under rootDir itself.
 */
package app.index

import com.altatix.codeindexer.model.SymbolRow
import com.altatix.codeindexer.search.ChunkLineMatch
import com.altatix.sqlite.SqliteDatabase
import java.nio.file.Files
import java.nio.file.Path

/** Reads the index's file and symbol rows for [SearchIndex]. */
class IndexRowSource(private val database: SqliteDatabase) {
    fun files(): List<FileRow> =
        database.query("SELECT ${GraphStore.FILE_COLUMNS} FROM files WHERE skipped = 0 ORDER BY path", row = GraphStore::fileRow)

    fun hasFile(path: String): Boolean = database.query("SELECT 1 FROM files WHERE path = ? AND skipped = 0", path) { 1 }.isNotEmpty()

    /** The innermost symbol of [path] whose lines cover [line]. */
    fun symbolAt(path: String, line: Int): SymbolRow? =
        database.query(
            "SELECT ${GraphStore.SYMBOL_COLUMNS} FROM symbols WHERE path = ? AND start_line <= ? AND end_line >= ? ORDER BY start_line DESC LIMIT 1",
            path, line, line, row = GraphStore::symbolRow,
        ).firstOrNull()
}

/** Line search over the indexed files as they are on disk under [rootDir]. */
class SearchIndex(private val rows: IndexRowSource, private val rootDir: Path) {

    /** A span of a file named by a chunk id, with the symbol at its start. */
    data class ChunkHit(val path: String, val startLine: Int, val endLine: Int, val symbolName: String?)

    /**
     * Lines carrying [text] as a token, in [files] first and then in every other indexed file, at most
     * [limit].
     */
    fun findMatches(text: String, files: Collection<String>, limit: Int): List<ChunkLineMatch> {
        val token = text.trim()
        if (token.isEmpty()) return emptyList()
        val preferred = files.toSet()
        /**
         * sortedBy is stable and false sorts before true, so preferred paths come first and each
         * group keeps path order; names in files that are not indexed are ignored.
         */
        val ordered = rows.files().map { it.path }.sortedBy { it !in preferred }
        val result = ArrayList<ChunkLineMatch>()
        for (path in ordered) {
            // Files that are missing, outside rootDir or unreadable are skipped rather than
            // failing the search.
            val lines = read(path) ?: continue
            lines.forEachIndexed { i, line ->
                if (result.size < limit && IndexStore.LineMatcher.containsToken(line, token)) {
                    // Line numbers are 1-based (index i is line i + 1), and the enclosing symbol
                    // is looked up once per match.
                    result += ChunkLineMatch(path, i + 1, line.trim(), rows.symbolAt(path, i + 1)?.qualified, IndexStore.LineMatcher.declares(line, token))
                }
            }
            // No further files are read once the limit is met; a limit of 0 still reads the first
            // file before breaking here.
            if (result.size >= limit) break
        }
        return result
    }

    /** The span a chunk id (`path:start-end` or `path:line`) names in an indexed file, or null for any other text. */
    fun findChunk(id: String): ChunkHit? {
        val match = CHUNK_ID.matchEntire(id.trim()) ?: return null
        val path = match.groupValues[1]
        if (!rows.hasFile(path)) return null
        val start = match.groupValues[2].toInt()
        val end = match.groupValues[3].takeIf { it.isNotEmpty() }?.toInt() ?: start
        return ChunkHit(path, start, maxOf(start, end), rows.symbolAt(path, start)?.qualified)
    }

    private fun read(path: String): List<String>? {
        val file = rootDir.resolve(path).normalize()
        // Normalizing first resolves ".." segments, so a path like "../x" lands outside rootDir
        // and is refused before any read.
        if (!file.startsWith(rootDir) || !Files.isRegularFile(file)) return null
        return runCatching { Files.readAllLines(file) }.getOrNull()
    }

    private companion object {
        val CHUNK_ID = Regex("""(.+):(\d+)(?:-(\d+))?""")
    }
}
