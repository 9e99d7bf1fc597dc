/*
 * Keeps one folder's parsed code in SQLite and answers queries over it. replaceFile and removeFile
 * rewrite a file's own rows (files, symbols, blocks, raw calls, type_refs) inside one transaction.
 * The cross-file results, the call edges and type links, are derived from those rows: callables,
 * calls and supertypes feed the call resolver, resolveTypeLinks builds the links, and replaceLinks
 * stores both in one transaction. relink instead resolves a set of changed sources in memory
 * against the stored rows, without writing anything. The read methods work on the stored tables,
 * filtered by path, name, owner or language family group.
 */
package app.index

import com.altatix.client.response.FlowEdge
import com.altatix.client.response.FlowNode
import com.altatix.client.response.TypeLink
import com.altatix.codeindexer.compiler.CompilerDefinition
import com.altatix.codeindexer.model.SymbolRow
import com.altatix.codeindexer.model.TypeRefRow
import com.altatix.codeindexer.resolve.CallResolver
import com.altatix.sourceparser.Language
import com.altatix.sourceparser.parse.ParsedBlock
import com.altatix.sourceparser.parse.ParsedSource
import com.altatix.sqlite.SqliteDatabase
import java.sql.ResultSet

/** A file row: [size] in bytes and [mtime] in epoch millis, as Git's index stamps them. */
data class FileRow(
    val path: String,
    val language: String,
    val family: String,
    val pkg: String?,
    val size: Long,
    val mtime: Long,
    val hash: String,
    val lines: Int,
    val skipped: Boolean,
)

/** A construction `Foo(..)` / `new Foo(..)` made inside [callerId]. */
data class Construction(val callerId: String, val name: String, val family: String, val line: Int)

/** Options of a whole-graph read: [withSnippets] keeps each node's code snippet. */
class ResolveContext(val withSnippets: Boolean = true)

/**
 * The nodes and edges a pass changed: the files it removed or re-parsed and the fresh nodes and edges of
 * those files.
 */
data class GraphPatch(
    val removedFiles: Set<String>,
    val nodes: List<FlowNode>,
    val removedSources: Set<String>,
    val edges: List<FlowEdge>,
)

/**
 * A flow graph recomputed over changed files: [ownedPaths] are hidden from the stored graph, [nodes] are those
 * of the re-parsed files, [changedIds] the callers whose outgoing [edges] were recomputed.
 */
class FlowGraph(
    val nodes: List<FlowNode>,
    val edges: List<FlowEdge>,
    val ownedPaths: Set<String>,
    val changedIds: Set<String>,
    private val relinked: Set<String>,
) {
    /** Callers outside the changed files whose calls now resolve differently. */
    fun relinkedCallers(): Collection<String> = relinked

    /**
     * Returns the same list as edges.
     */
    fun links(): Collection<FlowEdge> = edges
}

/**
 * The symbol and flow graph of one folder in SQLite: files, symbols with their blocks, raw calls and type
 * references, resolved call edges and type links, and meta values such as scan_id.
 */
class GraphStore(
    val sqlite: SqliteDatabase,
    val compilerIndex: CompilerStore? = null,
    val graphHeapNodeLimit: Int = Int.MAX_VALUE,
) {
    /**
     * Every statement is IF NOT EXISTS, so opening an existing database keeps its rows, and this
     * runs on each construction.
     */
    init {
        for (ddl in SCHEMA) sqlite.update(ddl)
    }

    fun getMeta(key: String): String? =
        sqlite.query("SELECT value FROM meta WHERE key = ?", key) { it.getString(1) }.firstOrNull()

    /**
     * A null value deletes the key; INSERT OR REPLACE overwrites an existing key.
     */
    fun setMeta(key: String, value: String?) {
        if (value == null) sqlite.update("DELETE FROM meta WHERE key = ?", key)
        else sqlite.update("INSERT OR REPLACE INTO meta(key, value) VALUES(?, ?)", key, value)
    }

    fun readMeta(): Map<String, String> =
        sqlite.query("SELECT key, value FROM meta") { it.getString(1) to it.getString(2) }.toMap()

    /** Writes several meta values at once, e.g. the watcher's position (watch_event_id, watch_device). */
    fun writeMeta(values: Map<String, String>) = sqlite.transaction { values.forEach { (k, v) -> setMeta(k, v) } }

    /**
     * A file stored as skipped counts as absent.
     */
    fun hasFile(path: String): Boolean =
        sqlite.query("SELECT 1 FROM files WHERE path = ? AND skipped = 0", path) { 1 }.isNotEmpty()

    fun packageOf(path: String): String? =
        sqlite.query("SELECT package FROM files WHERE path = ?", path) { it.getString(1) }.firstOrNull()

    fun fileRows(): Map<String, FileRow> =
        sqlite.query("SELECT $FILE_COLUMNS FROM files", row = ::fileRow).associateBy { it.path }

    /**
     * SUM over an empty table is NULL, hence the COALESCE; non-skipped files are the total minus
     * the skipped ones, e.g. 10 rows with 3 skipped gives files 7, skipped 3.
     */
    fun fileCounts(): Map<String, Number> =
        sqlite.query("SELECT COUNT(*) - COALESCE(SUM(skipped), 0), COALESCE(SUM(skipped), 0) FROM files") {
            mapOf("files" to it.getInt(1), "skipped" to it.getInt(2))
        }.first()

    fun symbolCount(): Int = sqlite.query("SELECT COUNT(*) FROM symbols") { it.getInt(1) }.first()

    /**
     * Only callable symbols are flow nodes.
     */
    fun nodeCount(): Int = sqlite.query("SELECT COUNT(*) FROM symbols WHERE callable = 1") { it.getInt(1) }.first()

    /**
     * A non-callable symbol id gives null here, even though getSymbol would find it.
     */
    fun getNode(id: String): FlowNode? =
        sqlite.query("SELECT $SYMBOL_COLUMNS FROM symbols WHERE id = ? AND callable = 1", id, row = ::symbolRow)
            .firstOrNull()?.toNode()

    /**
     * Callers are found by the edge's to_id, callees by its from_id; both columns are indexed.
     */
    fun getCallersOf(nodeId: String): List<FlowEdge> =
        sqlite.query("SELECT $EDGE_COLUMNS FROM edges WHERE to_id = ?", nodeId, row = ::edgeRow)

    fun getCalleesOf(nodeId: String): List<FlowEdge> =
        sqlite.query("SELECT $EDGE_COLUMNS FROM edges WHERE from_id = ?", nodeId, row = ::edgeRow)

    /**
     * Leading and trailing slashes are trimmed; includeChildren treats the path as a folder.
     */
    fun findNodesInFile(path: String, includeChildren: Boolean): List<FlowNode> {
        val target = path.trim('/')
        return findSymbolsInFileRecursive(target, includeChildren).filter { it.callable }.map { it.toNode() }
    }

    /**
     * Without snippets, each node keeps every other field and gets an empty snippet.
     */
    fun nodes(context: ResolveContext): List<FlowNode> =
        sqlite.query(
            "SELECT $SYMBOL_COLUMNS FROM symbols WHERE callable = 1 ORDER BY path, start_line", row = ::symbolRow,
        ).map { it.toNode().let { n -> if (context.withSnippets) n else n.copy(snippet = "") } }

    /**
     * Edges come out ordered by id, so the result is stable between calls.
     */
    fun edges(context: ResolveContext): List<FlowEdge> =
        sqlite.query("SELECT $EDGE_COLUMNS FROM edges ORDER BY id", row = ::edgeRow)

    /** Edge count and the number of distinct symbol kinds. */
    fun counts(): Pair<Int, Int> =
        sqlite.query("SELECT (SELECT COUNT(*) FROM edges), (SELECT COUNT(DISTINCT kind) FROM symbols)") {
            it.getInt(1) to it.getInt(2)
        }.first()

    /**
     * Kinds come sorted, and toMap keeps that order.
     */
    fun kindCounts(): Map<String, Int> =
        sqlite.query("SELECT kind, COUNT(*) FROM symbols GROUP BY kind ORDER BY kind") {
            it.getString(1) to it.getInt(2)
        }.toMap()

    fun getSymbol(id: String): SymbolRow? =
        sqlite.query("SELECT $SYMBOL_COLUMNS FROM symbols WHERE id = ?", id, row = ::symbolRow).firstOrNull()

    fun getSymbolsInFile(path: String): List<SymbolRow> =
        sqlite.query("SELECT $SYMBOL_COLUMNS FROM symbols WHERE path = ? ORDER BY start_line", path, row = ::symbolRow)

    /** Symbols of [path], or with [recursive] of every file under it as a folder ("" is the whole folder). */
    fun findSymbolsInFileRecursive(path: String, recursive: Boolean): List<SymbolRow> = when {
        // The folder branch matches the path itself or anything starting with path + "/": for
        // "src/a" the prefix is "src/a/", 6 characters, so "src/a/b.kt" matches and "src/ab.kt"
        // does not.
        !recursive -> getSymbolsInFile(path)
        path.isEmpty() ->
            sqlite.query("SELECT $SYMBOL_COLUMNS FROM symbols ORDER BY path, start_line", row = ::symbolRow)
        else -> sqlite.query(
            "SELECT $SYMBOL_COLUMNS FROM symbols WHERE path = ? OR substr(path, 1, ?) = ? ORDER BY path, start_line",
            path, path.length + 1, "$path/", row = ::symbolRow,
        )
    }

    /** Symbols whose lowercased name is one of [names]. */
    fun getSymbolsByNames(names: Collection<String>): List<SymbolRow> =
        names.distinct().chunked(500).flatMap { part ->
            sqlite.query(
                "SELECT $SYMBOL_COLUMNS FROM symbols WHERE name_lc IN (${part.joinToString(",") { "?" }}) " +
                    "ORDER BY path, start_line",
                *part.map { it.lowercase() }.toTypedArray(), row = ::symbolRow,
            )
        }

    /** Symbols whose lowercased name without underscores is [joined] (order_total and orderTotal are "ordertotal"). */
    fun findByJoinedName(joined: String): List<SymbolRow> =
        sqlite.query(
            "SELECT $SYMBOL_COLUMNS FROM symbols WHERE replace(name_lc, '_', '') = ? ORDER BY path, start_line",
            joined, row = ::symbolRow,
        )

    /** The members (and constructors) owned by the type [owner] in [languageId]'s family group. */
    fun findMembers(owner: String, languageId: String): List<SymbolRow> {
        // Members of every family in the language's group are kept, so a language can see its
        // group partners' members of the same owner.
        val families = groupOf(familyOf(languageId))
        return sqlite.query(
            "SELECT $SYMBOL_COLUMNS FROM symbols WHERE owner = ? ORDER BY path, start_line", owner, row = ::symbolRow,
        ).filter { familyOf(it.language) in families }
    }

    /** The blocks of the callable [symbolId], with the lines a walk through it may start at. */
    fun findBlocks(symbolId: String): Pair<List<Int>, List<ParsedBlock>>? {
        // An unknown symbol gives null rather than empty blocks.
        val symbol = getSymbol(symbolId) ?: return null
        val blocks = sqlite.query(
            "SELECT kind, line, end_line, title, syntax, text FROM blocks WHERE symbol_id = ? ORDER BY ord", symbolId,
        ) {
            ParsedBlock(it.getString(1), it.getInt(2), it.getInt(3), it.getString(4), it.getString(5), it.getString(6))
        }
        // Blocks of kind "entry" give the start lines; when there are none, the symbol's own start
        // line is used.
        val entries = blocks.filter { it.kind == "entry" }.map { it.line }.ifEmpty { listOf(symbol.startLine) }
        return entries to blocks
    }

    fun getTypeRefs(path: String): List<TypeRefRow> =
        sqlite.query("SELECT $REF_COLUMNS FROM type_refs WHERE path = ? ORDER BY line", path, row = ::refRow)

    /** Type links into [path] (or, [recursive], under it), plus unresolved links naming a type declared there. */
    fun findUsagesOf(path: String, recursive: Boolean): List<TypeLink> {
        // The single argument is bound to ?1 wherever it appears, so both scope strings reuse it.
        val target = path.trim('/')
        // ?1 = '' with recursive is the whole folder.
        val scope = if (!recursive) "to_path = ?1"
            else "to_path IS NOT NULL AND (?1 = '' OR to_path = ?1 OR substr(to_path, 1, length(?1) + 1) = ?1 || '/')"
        // Limits the unresolved half to names of types declared in the same scope the first half
        // uses.
        val declared = if (!recursive) "path = ?1"
            else "(?1 = '' OR path = ?1 OR substr(path, 1, length(?1) + 1) = ?1 || '/')"
        // The halves cannot overlap: the first needs a non-null to_path, and unresolved links have
        // a null to_id and no target file.
        return sqlite.query(
            "SELECT from_path, line, name, to_id, kind, confidence FROM type_links WHERE $scope " +
                "UNION ALL SELECT from_path, line, name, to_id, kind, confidence FROM type_links WHERE to_id IS NULL " +
                "AND name IN (SELECT name FROM symbols WHERE callable = 0 AND $declared)",
            target,
        ) {
            TypeLink(it.getString(1), it.getInt(2), it.getString(3), it.getString(4), it.getString(5), it.getString(6))
        }
    }

    /** Files naming [simpleName] as a supertype. */
    fun findHeritageFiles(simpleName: String): List<String> =
        sqlite.query(
            "SELECT DISTINCT path FROM type_refs WHERE name = ? AND kind IN ('extends', 'implements') ORDER BY path",
            simpleName,
        ) { it.getString(1) }

    /**
     * Names are chunked 500 at a time to bound the parameters per statement; each chunk's rows are
     * appended in turn.
     */
    fun findConstructions(names: List<String>): List<Construction> =
        names.distinct().chunked(500).flatMap { part ->
            sqlite.query(
                "SELECT caller_id, name, family, line FROM calls " +
                    "WHERE constructs = 1 AND name IN (${part.joinToString(",") { "?" }})",
                *part.toTypedArray(),
            ) { Construction(it.getString(1), it.getString(2), it.getString(3), it.getInt(4)) }
        }

    /** (caller node id, line) of the calls named [name] in [family]'s group. */
    fun findCallSites(name: String, family: String): List<Pair<String, Int>> {
        // Call rows are filtered in memory to the family group, since SQL only matches the name.
        val families = groupOf(family)
        return sqlite.query("SELECT caller_id, line, family FROM calls WHERE name = ? ORDER BY path, line", name) {
            Triple(it.getString(1), it.getInt(2), it.getString(3))
        }.filter { it.third in families }.map { it.first to it.second }
    }

    /**
     * Without a compiler index, there are no definitions.
     */
    fun definitions(chains: Collection<List<String>>): Map<List<String>, List<CompilerDefinition>> =
        compilerIndex?.definitions(chains) ?: emptyMap()

    /** For each of [paths], the files it depends on through resolved type links and call edges. */
    fun dependencies(paths: Collection<String>): Map<String, Set<String>> {
        // Paths go 400 per statement because each chunk is bound twice, once per half of the
        // UNION, up to 800 parameters.
        val result = LinkedHashMap<String, MutableSet<String>>()
        for (part in paths.distinct().chunked(400)) {
            val marks = part.joinToString(",") { "?" }
            // Dependencies come from resolved type links and from call edges joined to the symbols
            // of both ends; self-dependencies are dropped.
            sqlite.query(
                "SELECT from_path, to_path FROM type_links WHERE to_path IS NOT NULL AND from_path IN ($marks) " +
                    "UNION SELECT a.path, b.path FROM edges e " +
                    "JOIN symbols a ON a.id = e.from_id JOIN symbols b ON b.id = e.to_id " +
                    "WHERE e.type = 'call' AND a.path IN ($marks)",
                *(part + part).toTypedArray(),
            ) { it.getString(1) to it.getString(2) }
                .filter { it.first != it.second }
                .forEach { (from, to) -> result.getOrPut(from) { linkedSetOf() }.add(to) }
        }
        // Paths with no outside dependency are absent from the map, not mapped to an empty set.
        return result
    }

    /**
     * Replaces everything stored for [file]'s path with [source] (null: the file is kept as skipped, without
     * symbols).
     */
    fun replaceFile(file: FileRow, source: ParsedSource?) = sqlite.transaction {
        // Old rows go first, so a re-parse leaves nothing stale; the transaction makes the delete
        // and the inserts land together.
        deleteRows(file.path)
        sqlite.update(
            "INSERT OR REPLACE INTO files($FILE_COLUMNS) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)",
            file.path, file.language, file.family, file.pkg, file.size, file.mtime, file.hash, file.lines, file.skipped,
        )
        // With a null source, only the files row is written, normally with skipped set.
        if (source == null) return@transaction
        // The family stored per symbol comes from the file's language; an unknown language name is
        // its own family.
        val family = Language.forName(file.language)?.family ?: file.language
        sqlite.batch(
            "INSERT OR REPLACE INTO symbols($SYMBOL_COLUMNS, name_lc, family) " +
                "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            source.symbols.map {
                // name_lc feeds the indexed lowercase name lookups in getSymbolsByNames and
                // findByJoinedName.
                listOf(
                    it.id, file.path, it.name, it.owner, it.kind, it.callable, it.language, it.startLine, it.endLine,
                    it.signature, it.snippet, it.name.lowercase(), family,
                )
            },
        )
        // ord is the block's index within its symbol, which findBlocks sorts by.
        sqlite.batch(
            "INSERT INTO blocks(symbol_id, ord, kind, line, end_line, title, syntax, text) " +
                "VALUES(?, ?, ?, ?, ?, ?, ?, ?)",
            source.symbols.flatMap { s ->
                s.blocks.mapIndexed { i, b -> listOf(s.id, i, b.kind, b.line, b.endLine, b.title, b.syntax, b.text) }
            },
        )
        sqlite.batch(
            "INSERT INTO calls(caller_id, path, name, receiver, receiver_type, arguments, line, constructs, family) " +
                "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)",
            source.calls.map {
                // Arguments are joined with ARG_SEPARATOR into one column, and calls() splits them
                // on the same separator.
                listOf(
                    it.callerId, file.path, it.name, it.receiver, it.receiverType,
                    it.arguments.joinToString(ARG_SEPARATOR), it.line, it.constructs, it.family,
                )
            },
        )
        // Type refs keep the family of the parse that made them, which resolveTypeLinks uses to
        // pick its candidates.
        sqlite.batch(
            "INSERT INTO type_refs($REF_COLUMNS) VALUES(?, ?, ?, ?, ?, ?, ?)",
            source.typeRefs.map { listOf(file.path, it.name, it.line, it.kind, it.qualifier, it.alias, it.family) },
        )
    }

    /** Updates the size and mtime of a file whose content hash did not change. */
    fun replaceFileStamps(file: FileRow) {
        // Only the stamps change, so symbols and calls stay as they were.
        sqlite.update("UPDATE files SET size = ?, mtime = ? WHERE path = ?", file.size, file.mtime, file.path)
    }

    /**
     * Deletes the same rows replaceFile clears, then the files row itself, in one transaction.
     */
    fun removeFile(path: String) = sqlite.transaction {
        deleteRows(path)
        sqlite.update("DELETE FROM files WHERE path = ?", path)
    }

    /**
     * Blocks go first because their subquery finds them through the symbols rows that the next
     * statement deletes.
     */
    private fun deleteRows(path: String) {
        sqlite.update("DELETE FROM blocks WHERE symbol_id IN (SELECT id FROM symbols WHERE path = ?)", path)
        sqlite.update("DELETE FROM symbols WHERE path = ?", path)
        sqlite.update("DELETE FROM calls WHERE path = ?", path)
        sqlite.update("DELETE FROM type_refs WHERE path = ?", path)
    }

    /** Every stored callable, for the call resolver. */
    fun callables(): List<CallResolver.Callable> =
        sqlite.query("SELECT id, name, owner, kind, family FROM symbols WHERE callable = 1") {
            // The family column here was stored by replaceFile.
            CallResolver.Callable(it.getString(1), it.getString(2), it.getString(3), it.getString(4), it.getString(5))
        }

    /** Every stored call, with the path of its file. */
    fun calls(): List<Pair<String, CallResolver.Call>> =
        sqlite.query(
            "SELECT path, caller_id, name, receiver, receiver_type, arguments, line, constructs, family FROM calls",
        ) {
            // Column 8 is 1 for a construction; the arguments column is split back into a list.
            it.getString(1) to CallResolver.Call(
                it.getString(2), it.getString(3), it.getString(4), it.getString(5),
                it.getString(6).split(ARG_SEPARATOR).filter(String::isNotEmpty),
                it.getInt(7), it.getInt(8) == 1, it.getString(9),
            )
        }

    /** Each type's simple name -> the simple names in its extends/implements clauses. */
    fun supertypes(): Map<String, Set<String>> {
        // Grouped by path so each clause is matched only against types in its own file.
        val types = sqlite.query(
            "SELECT $SYMBOL_COLUMNS FROM symbols WHERE callable = 0 AND kind != 'element'", row = ::symbolRow,
        ).groupBy { it.path }
        val result = HashMap<String, MutableSet<String>>()
        sqlite.query("SELECT path, line, name FROM type_refs WHERE kind IN ('extends', 'implements')") {
            Triple(it.getString(1), it.getInt(2), it.getString(3))
        }.forEach { (path, line, name) ->
            // The clause belongs to the last type declared at or before its line.
            val type = types[path].orEmpty().filter { it.startLine <= line && line <= it.endLine }
                .maxByOrNull { it.startLine } ?: return@forEach
            // A type naming itself adds no supertype.
            if (type.name != name) result.getOrPut(type.name) { linkedSetOf() }.add(name)
        }
        // Only types with at least one supertype appear as keys.
        return result
    }

    fun typeRefs(): List<TypeRefRow> =
        sqlite.query("SELECT $REF_COLUMNS FROM type_refs ORDER BY path, line", row = ::refRow)

    /** Replaces the resolved call edges and type links. */
    fun replaceLinks(edges: List<FlowEdge>, links: List<StoredTypeLink>) = sqlite.transaction {
        // Edges and links are wiped and rewritten whole, in one transaction; no partial update is
        // made.
        sqlite.update("DELETE FROM edges")
        sqlite.batch(
            "INSERT OR REPLACE INTO edges($EDGE_COLUMNS) VALUES(?, ?, ?, ?, ?, ?, ?)",
            edges.map { listOf(it.id, it.from, it.to, it.type, it.line, it.label, it.confidence) },
        )
        sqlite.update("DELETE FROM type_links")
        sqlite.batch(
            "INSERT INTO type_links(from_path, line, name, to_id, to_path, kind, confidence) " +
                "VALUES(?, ?, ?, ?, ?, ?, ?)",
            links.map { listOf(it.from, it.line, it.name, it.toId, it.toPath, it.kind, it.confidence) },
        )
    }

    /** A type link with the file of its target, as stored. */
    data class StoredTypeLink(
        val from: String,
        val line: Int,
        val name: String,
        val toId: String?,
        val toPath: String?,
        val kind: String,
        val confidence: String,
    )

    /**
     * Links type references to the types they name: by the import that brought the name in, else the one
     * type of that name in the family group, else the one in the referring file's package. A name several
     * types carry stays unresolved (null target); a name no indexed type carries gives no link.
     */
    fun resolveTypeLinks(): List<StoredTypeLink> {
        /**
         * SYMBOL_COLUMNS_S gets its first "s." from this string. Column 12 is the file's package,
         * and the LEFT JOIN leaves it null for a symbol with no files row.
         */
        val types = sqlite.query(
            "SELECT s.$SYMBOL_COLUMNS_S, f.package FROM symbols s LEFT JOIN files f ON f.path = s.path " +
                "WHERE s.callable = 0 AND s.kind != 'element'",
        ) {
            symbolRow(it) to it.getString(12)
        }.groupBy { it.first.name }
        /**
         * Package of each referring file, for the same-package rule.
         */
        val packages = sqlite.query("SELECT path, package FROM files") { it.getString(1) to it.getString(2) }.toMap()
        val refs = typeRefs()
        /**
         * A file's import refs are used both to undo aliases and to find the qualifier a name was
         * imported with.
         */
        val importsByFile = refs.filter { it.kind == "import" }.groupBy { it.path }
        /**
         * A non-import ref named by an alias is read as the imported name: with "import a.b.Foo as
         * Bar", a ref to Bar looks up Foo.
         */
        return refs.mapNotNull { ref ->
            val name = if (ref.kind == "import") ref.name
                else importsByFile[ref.path]?.firstOrNull { it.alias == ref.name }?.name ?: ref.name
            val family = groupOf(ref.family)
            // Candidates are the types of that name whose language family is in the ref's group;
            // with none, the ref gives no link.
            val candidates = types[name].orEmpty().filter { familyOf(it.first.language) in family }
            if (candidates.isEmpty()) return@mapNotNull null
            // An import ref uses its own qualifier, and another ref uses the qualifier of an
            // unaliased import of the same name.
            val imported = if (ref.kind == "import") ref.qualifier
                else importsByFile[ref.path]?.firstOrNull { it.name == name && it.alias == null }?.qualifier
            // Rules are tried in order. With types Foo in packages p and q, an import of q.Foo
            // picks q's with "import"; without one, a ref in a file of package p picks p's with
            // "same-package"; otherwise the target is null and the link is "ambiguous".
            val (picked, confidence) = when {
                imported != null && candidates.count { it.second == imported } == 1 ->
                    candidates.first { it.second == imported } to "import"
                candidates.size == 1 -> candidates.single() to "unique-name"
                candidates.count { it.second == packages[ref.path] } == 1 ->
                    candidates.first { it.second == packages[ref.path] } to "same-package"
                else -> null to "ambiguous"
            }
            // Links into the referring file itself are dropped; ambiguous links have a null
            // toPath, so they are kept.
            StoredTypeLink(ref.path, ref.line, name, picked?.first?.id, picked?.first?.path, ref.kind, confidence)
        }.filter { it.toPath != it.from }
    }

    /**
     * The flow graph with [changed] sources in place of what is stored for their paths and [removed] paths
     * gone: the stored raw calls of unchanged callers are resolved again against the new callables.
     */
    fun relink(changed: List<ParsedSource>, removed: Set<String>): FlowGraph {
        // Owned paths are those of the changed sources plus the removed ones; their stored rows
        // are ignored in favour of the fresh sources.
        val owned = changed.map { it.path }.toSet() + removed
        val stored = symbolsOutside(owned)
        val fresh = changed.flatMap { it.symbols }
        // Callables are the stored ones outside owned paths plus the fresh ones, each tagged with
        // its language's family.
        val callables = stored.filter { it.callable }.map {
            CallResolver.Callable(it.id, it.name, it.owner, it.kind, familyOf(it.language))
        } + fresh.filter { it.callable }.map {
            CallResolver.Callable(it.id, it.name, it.owner, it.kind, familyOf(it.language))
        }
        // Calls follow the same rule: stored calls from unowned files plus the calls of the
        // changed sources.
        val calls = calls().filter { it.first !in owned }.map { it.second } +
            changed.flatMap { s ->
                s.calls.map {
                    CallResolver.Call(
                        it.callerId, it.name, it.receiver, it.receiverType,
                        it.arguments, it.line, it.constructs, it.family,
                    )
                }
            }
        // Supertypes are read from the stored type_refs.
        val resolved = CallResolver.resolve(callables, calls, supertypes = supertypes()).edges
        val freshIds = fresh.filter { it.callable }.map { it.id }.toSet()
        // The stored callables of changed and removed files lose their stored edges too.
        val ownedIds = owned.flatMap { p -> getSymbolsInFile(p).filter { it.callable }.map { it.id } }.toSet()
        // The stored edges grouped by caller, to compare with the new result.
        val before = sqlite.query("SELECT $EDGE_COLUMNS FROM edges", row = ::edgeRow)
            .groupBy { it.from }.mapValues { it.value.toSet() }
        val after = resolved.groupBy { it.from }.mapValues { it.value.toSet() }
        // A stored caller outside the owned paths counts as relinked when its edge set changed;
        // for example, if foo moves to another file, a caller in an untouched file gets a new edge
        // target and is relinked.
        val relinked = (before.keys + after.keys)
            .filter { it !in freshIds && before[it].orEmpty() != after[it].orEmpty() }
            .filter { id -> stored.any { it.id == id } }.toSet()
        // Owned ids are included even when they have no new edges, so a consumer replacing edges
        // by caller also drops the edges of deleted callables.
        val changedIds = freshIds + ownedIds + relinked
        // Only fresh callables become nodes; nodes of unchanged files stay as stored.
        val nodes = fresh.filter { it.callable }.map {
            FlowNode(it.id, "${it.name}()", it.owner, it.language, it.path, it.startLine, it.endLine, it.snippet)
        }
        // Only edges from changed callers are returned, with ownedPaths telling the consumer which
        // stored nodes to hide.
        return FlowGraph(nodes, resolved.filter { it.from in changedIds }, owned, changedIds, relinked)
    }

    /**
     * Every symbol is read, then filtered in memory by path.
     */
    private fun symbolsOutside(owned: Set<String>): List<SymbolRow> =
        sqlite.query("SELECT $SYMBOL_COLUMNS FROM symbols", row = ::symbolRow).filter { it.path !in owned }

    /**
     * Shared helpers, column lists and row mappers; each mapper reads columns in the order of its
     * column list.
     */
    companion object {
        /** The family of a language id, e.g. "kotlin"; an unknown id is its own family. */
        fun familyOf(languageId: String): String = Language.forName(languageId)?.family ?: languageId

        /** The families whose symbols see each other's, [family] included. */
        fun groupOf(family: String): Set<String> =
            Language.entries.firstOrNull { it.family == family }?.let { ImportResolver.familyGroup(it) }
                ?: setOf(family)

        /**
         * Separates a call's arguments inside one text column.
         */
        private const val ARG_SEPARATOR = "\u001f"
        internal const val SYMBOL_COLUMNS =
            "id, path, name, owner, kind, callable, language, start_line, end_line, signature, snippet"
        /**
         * The first column lacks "s." because the query writes "s." right before it.
         */
        private const val SYMBOL_COLUMNS_S =
            "id, s.path, s.name, s.owner, s.kind, s.callable, s.language, " +
                "s.start_line, s.end_line, s.signature, s.snippet"
        /**
         * Column order here matches fileRow and the files insert in replaceFile.
         */
        internal const val FILE_COLUMNS = "path, language, family, package, size, mtime, hash, lines, skipped"
        internal const val EDGE_COLUMNS = "id, from_id, to_id, type, line, label, confidence"
        internal const val REF_COLUMNS = "path, name, line, kind, qualifier, alias, family"

        /**
         * Reads the eleven columns of SYMBOL_COLUMNS; callable is stored as 0 or 1.
         */
        internal fun symbolRow(rs: ResultSet) = SymbolRow(
            rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5), rs.getInt(6) == 1,
            rs.getString(7), rs.getInt(8), rs.getInt(9), rs.getString(10), rs.getString(11),
        )

        internal fun fileRow(rs: ResultSet) = FileRow(
            rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getLong(5), rs.getLong(6),
            rs.getString(7), rs.getInt(8), rs.getInt(9) == 1,
        )

        internal fun edgeRow(rs: ResultSet) = FlowEdge(
            rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getInt(5), rs.getString(6),
            rs.getString(7),
        )

        internal fun refRow(rs: ResultSet) = TypeRefRow(
            rs.getString(1), rs.getString(2), rs.getInt(3), rs.getString(4), rs.getString(5), rs.getString(6),
            rs.getString(7),
        )

        /**
         * The node label is the name with "()" added, as relink does for fresh nodes.
         */
        internal fun SymbolRow.toNode() = FlowNode(id, "$name()", owner, language, path, startLine, endLine, snippet)

        /**
         * Tables and indexes created on each open; the indexes serve the path, name, owner and
         * edge-end lookups above.
         */
        private val SCHEMA = listOf(
            "CREATE TABLE IF NOT EXISTS meta(key TEXT PRIMARY KEY, value TEXT)",
            "CREATE TABLE IF NOT EXISTS files(path TEXT PRIMARY KEY, language TEXT, family TEXT, package TEXT, " +
                "size INTEGER, mtime INTEGER, hash TEXT, lines INTEGER, skipped INTEGER)",
            "CREATE TABLE IF NOT EXISTS symbols(id TEXT PRIMARY KEY, path TEXT, name TEXT, name_lc TEXT, owner TEXT, " +
                "kind TEXT, callable INTEGER, language TEXT, family TEXT, start_line INTEGER, end_line INTEGER, " +
                "signature TEXT, snippet TEXT)",
            "CREATE INDEX IF NOT EXISTS symbols_name ON symbols(name_lc)",
            "CREATE INDEX IF NOT EXISTS symbols_path ON symbols(path)",
            "CREATE INDEX IF NOT EXISTS symbols_owner ON symbols(owner)",
            "CREATE TABLE IF NOT EXISTS blocks(symbol_id TEXT, ord INTEGER, kind TEXT, line INTEGER, " +
                "end_line INTEGER, title TEXT, syntax TEXT, text TEXT)",
            "CREATE INDEX IF NOT EXISTS blocks_symbol ON blocks(symbol_id)",
            "CREATE TABLE IF NOT EXISTS calls(caller_id TEXT, path TEXT, name TEXT, receiver TEXT, " +
                "receiver_type TEXT, arguments TEXT, line INTEGER, constructs INTEGER, family TEXT)",
            "CREATE INDEX IF NOT EXISTS calls_name ON calls(name)",
            "CREATE INDEX IF NOT EXISTS calls_path ON calls(path)",
            "CREATE TABLE IF NOT EXISTS type_refs(path TEXT, name TEXT, line INTEGER, kind TEXT, qualifier TEXT, " +
                "alias TEXT, family TEXT)",
            "CREATE INDEX IF NOT EXISTS type_refs_path ON type_refs(path)",
            "CREATE INDEX IF NOT EXISTS type_refs_name ON type_refs(name)",
            "CREATE TABLE IF NOT EXISTS edges(id TEXT PRIMARY KEY, from_id TEXT, to_id TEXT, type TEXT, " +
                "line INTEGER, label TEXT, confidence TEXT)",
            "CREATE INDEX IF NOT EXISTS edges_from ON edges(from_id)",
            "CREATE INDEX IF NOT EXISTS edges_to ON edges(to_id)",
            "CREATE TABLE IF NOT EXISTS type_links(from_path TEXT, line INTEGER, name TEXT, to_id TEXT, " +
                "to_path TEXT, kind TEXT, confidence TEXT)",
            "CREATE INDEX IF NOT EXISTS type_links_to ON type_links(to_path)",
            "CREATE INDEX IF NOT EXISTS type_links_from ON type_links(from_path)",
        )
    }
}
