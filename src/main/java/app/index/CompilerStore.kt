/*
 * Stores definitions taken from external compiler indexes in a SQLite file and answers which
 * definitions exist for given owner chains. The file holds one run row per indexer, and its
 * definitions are stored under the dotted owner chain. Every public call opens the file, makes
 * sure the tables and the chain index exist, does its work and closes the file again. Files that
 * change are not indexed again here. Their definitions are flagged stale, which hides them from
 * lookups and adds them to each run's stale count, until that indexer is recorded again.
 */
package app.index

import com.altatix.codeindexer.compiler.CompilerDefinition
import com.altatix.sqlite.SqliteDatabase
import java.nio.file.Files
import java.nio.file.Path

/**
 * Definitions folded in from external compiler indexes, in their own SQLite file ([path], compiler.db). Each
 * definition is keyed by its owner chain (`Outer.Inner.name`). The database is opened per call, so nothing
 * stays open; a missing file means no compiler index was folded.
 */
class CompilerStore(private val path: Path) {
    /** One folded run and its counts; [stale] counts definitions in files changed since. */
    data class Run(
        val indexer: String, val tool: String, val ranAt: String, val files: Int, val linked: Int,
        val external: Int, val ambiguous: Int, val unmatched: Int, val stale: Int,
    )

    /**
     * The CREATE statements run on every open, so a new file has its schema before block reads
     * from it or writes to it.
     */
    private fun <T> open(block: (SqliteDatabase) -> T): T = SqliteDatabase.open(path).use { db ->
        db.update("CREATE TABLE IF NOT EXISTS runs(indexer TEXT PRIMARY KEY, tool TEXT, ran_at TEXT, files INTEGER, linked INTEGER, external INTEGER, ambiguous INTEGER, unmatched INTEGER)")
        db.update("CREATE TABLE IF NOT EXISTS definitions(indexer TEXT, chain TEXT, path TEXT, line INTEGER, name TEXT, kind TEXT, stale INTEGER DEFAULT 0)")
        db.update("CREATE INDEX IF NOT EXISTS definitions_chain ON definitions(chain)")
        block(db)
    }

    /** The definitions recorded for each owner chain, those of stale files left out. */
    fun definitions(chains: Collection<List<String>>): Map<List<String>, List<CompilerDefinition>> {
        // Reads return early when the file is absent, so a lookup never goes through open and
        // never runs its CREATE statements.
        if (chains.isEmpty() || !Files.exists(path)) return emptyMap()
        // The chain is joined with dots, so ["Outer", "Inner", "name"] is looked up as
        // "Outer.Inner.name". Chains with no fresh rows are dropped from the map.
        return open { db ->
            chains.associateWith { chain ->
                db.query("SELECT path, line, name, kind FROM definitions WHERE chain = ? AND stale = 0 ORDER BY path, line", chain.joinToString(".")) {
                    CompilerDefinition(it.getString(1), it.getInt(2), it.getString(3), it.getString(4))
                }
            }.filterValues { it.isNotEmpty() }
        }
    }

    fun compilerRuns(): List<Run> {
        if (!Files.exists(path)) return emptyList()
        // Lists the newest runs first. The last column counts each run's stale definitions and
        // fills Run.stale.
        return open { db ->
            db.query(
                "SELECT r.indexer, r.tool, r.ran_at, r.files, r.linked, r.external, r.ambiguous, r.unmatched, " +
                    "(SELECT COUNT(*) FROM definitions d WHERE d.indexer = r.indexer AND d.stale = 1) FROM runs r ORDER BY r.ran_at DESC",
            ) { Run(it.getString(1), it.getString(2), it.getString(3), it.getInt(4), it.getInt(5), it.getInt(6), it.getInt(7), it.getInt(8), it.getInt(9)) }
        }
    }

    /** Replaces the run of [indexer] and its definitions, each keyed by its owner chain. */
    fun record(
        indexer: String, tool: String, definitions: List<Pair<List<String>, CompilerDefinition>>,
        files: Int, linked: Int, external: Int, ambiguous: Int, unmatched: Int,
    ) = open { db ->
        db.transaction {
            // The delete, the run upsert and the inserts share one transaction, so readers see
            // either the indexer's old set of definitions or its whole new set.
            db.update("DELETE FROM definitions WHERE indexer = ?", indexer)
            // INSERT OR REPLACE overwrites the row with the same indexer key, so each indexer
            // keeps exactly one run row, with a fresh timestamp.
            db.update(
                "INSERT OR REPLACE INTO runs(indexer, tool, ran_at, files, linked, external, ambiguous, unmatched) VALUES(?, ?, ?, ?, ?, ?, ?, ?)",
                indexer, tool, java.time.Instant.now().toString(), files, linked, external, ambiguous, unmatched,
            )
            // New rows take the default stale value of 0, which clears staleness for every file
            // this indexer records.
            db.batch(
                "INSERT INTO definitions(indexer, chain, path, line, name, kind) VALUES(?, ?, ?, ?, ?, ?)",
                definitions.map { (chain, d) -> listOf(indexer, chain.joinToString("."), d.path, d.line, d.name, d.kind) },
            )
        }
    }

    /** Marks the definitions of [file] stale: the file changed after the compiler indexed it. */
    fun refreshFile(file: String) {
        if (!Files.exists(path)) return
        // Slashes are trimmed from both ends, so "/src/a.kt" matches the stored "src/a.kt".
        open { it.update("UPDATE definitions SET stale = 1 WHERE path = ?", file.trim('/')) }
    }

    /** Marks stale the definitions whose file no longer exists under [root]. */
    fun scan(root: Path) {
        if (!Files.exists(path)) return
        // Only fresh paths are checked. Each one is resolved against root, and the paths that are
        // no longer regular files are flagged in a single batch.
        open { db ->
            val paths = db.query("SELECT DISTINCT path FROM definitions WHERE stale = 0") { it.getString(1) }
            db.batch("UPDATE definitions SET stale = 1 WHERE path = ?", paths.filter { !Files.isRegularFile(root.resolve(it)) }.map { listOf(it) })
        }
    }
}
