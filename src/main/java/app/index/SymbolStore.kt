/*
 * Answers symbol, file, import and type-link queries against one SQLite index. Some methods
 * delegate to a GraphStore built on the same database, and others run their own SELECTs with
 * GraphStore's column lists and row mappers. Each is a single read with no state beyond the
 * database. typeNames and filesByPath build on files() and symbols(), and resolveMap maps stale
 * ids onto current ones by file and qualified name.
 */
package app.index

import com.altatix.client.response.TypeLink
import com.altatix.codeindexer.model.ImportedName
import com.altatix.codeindexer.model.SymbolRow
import com.altatix.codeindexer.model.TypeName
import com.altatix.codeindexer.model.TypeRefRow
import com.altatix.sourceparser.parse.ParsedBlock
import com.altatix.sqlite.SqliteDatabase

/** The index's symbol tables as listings and name lookups, for the desktop UI's calls. */
class SymbolStore(private val database: SqliteDatabase) {
    /**
     * Shares this store's database, so its reads and the queries below see the same tables.
     */
    private val graph = GraphStore(database)

    /** The symbol with id [query], else the first declaration whose qualified or simple name is [query]. */
    fun findSymbol(query: String): SymbolRow? = graph.getSymbol(query)
        ?: graph.getSymbolsByNames(listOf(query.substringAfterLast('.'))).sortedBy { it.qualified != query }
            .firstOrNull { it.qualified == query || it.name == query }

    fun findByNames(names: Set<String>): List<SymbolRow> = graph.getSymbolsByNames(names)

    fun findBlocks(id: String): Pair<List<Int>, List<ParsedBlock>>? = graph.findBlocks(id)

    fun hasFile(path: String): Boolean = graph.hasFile(path)

    fun files(): Map<String, FileRow> = graph.fileRows()

    /**
     * All file rows are loaded and then narrowed; requested paths with no row are absent from the
     * result, and repeats collapse through toSet.
     */
    fun filesByPath(paths: Collection<String>): Map<String, FileRow> = paths.toSet().let { wanted -> files().filterKeys { it in wanted } }

    /** The key the index files [path] under: its package, or null when the file has none or is unknown. */
    fun normalizeName(path: String): String? = graph.packageOf(path)

    fun definitionsInFile(path: String): List<SymbolRow> = graph.getSymbolsInFile(path)

    /** Symbols whose name contains [name], ignoring case. */
    fun findByName(name: String, limit: Int): List<SymbolRow> =
        database.query(
            "SELECT ${GraphStore.SYMBOL_COLUMNS} FROM symbols WHERE instr(name_lc, ?) > 0 ORDER BY length(name), path, start_line LIMIT ?",
            name.lowercase(), limit, row = GraphStore::symbolRow,
        )

    /** Members of the type [owner] in the languages [languageIds] (any language when empty). */
    fun findByOwner(owner: String, languageIds: List<String>, limit: Int): List<SymbolRow> =
        database.query("SELECT ${GraphStore.SYMBOL_COLUMNS} FROM symbols WHERE owner = ? ORDER BY path, start_line", owner, row = GraphStore::symbolRow)
            .filter { languageIds.isEmpty() || it.language in languageIds }.take(limit)

    /** Declarations named [name] in the languages [languageIds] (any language when empty). */
    fun findAt(name: String, languageIds: List<String>, limit: Int): List<SymbolRow> =
        graph.getSymbolsByNames(listOf(name)).filter { it.name == name && (languageIds.isEmpty() || it.language in languageIds) }.take(limit)

    /**
     * The current id of each persisted id: itself while it exists, else the one symbol of the same file and
     * qualified name (ids differ by parameter count or repeat suffix); an id with neither is left out.
     */
    fun resolveMap(ids: Collection<String>): Map<String, String> = ids.mapNotNull { id ->
        if (graph.getSymbol(id) != null) return@mapNotNull id to id
        // For an id such as "src/A.kt#Foo.bar(2)" this yields path "src/A.kt" and qualified name
        // "Foo.bar"; anything from '(' or '~' on is ignored.
        val path = id.substringBefore('#')
        val qualified = id.substringAfter('#').substringBefore('(').substringBefore('~')
        // singleOrNull drops the id when no symbol, or more than one symbol, in that file carries
        // the qualified name.
        graph.getSymbolsInFile(path).filter { it.qualified == qualified }.singleOrNull()?.let { id to it.id }
    }.toMap()

    /** Local alias -> the qualified type name it stands for, from `import a.B as C` lines. */
    fun aliases(): Map<String, String> =
        typeRefs().filter { it.kind == "import" && it.alias != null }
            .associate { it.alias!! to listOfNotNull(it.qualifier, it.name).joinToString(".") }

    fun typeNames(): List<TypeName> {
        // Package by file path; a symbol whose file has no row or an empty package contributes
        // only its owner and name.
        val packages = files().mapValues { it.value.pkg }
        // Callables and symbols of kind "element" are left out, so only type-like declarations
        // remain.
        return symbols().filter { !it.callable && it.kind != "element" }.map { s ->
            val qualified = listOfNotNull(packages[s.path]?.takeIf { it.isNotEmpty() }, s.owner.takeIf { it.isNotEmpty() }, s.name).joinToString(".")
            // Package, owner and name are joined with empty parts skipped: package "app.index",
            // owner "SearchIndex" and name "ChunkHit" give "app.index.SearchIndex.ChunkHit".
            TypeName(s.name, qualified, s.path, s.kind, s.language)
        }
    }

    /**
     * Aliased imports are kept too, with the alias carried in ImportedName.
     */
    fun imports(): List<ImportedName> = typeRefs().filter { it.kind == "import" }.map { ImportedName(it.path, it.name, it.qualifier, it.alias) }

    fun symbols(): List<SymbolRow> =
        database.query("SELECT ${GraphStore.SYMBOL_COLUMNS} FROM symbols ORDER BY path, start_line", row = GraphStore::symbolRow)

    fun typeRefs(): List<TypeRefRow> = graph.typeRefs()

    fun typeLinks(): List<TypeLink> =
        database.query("SELECT from_path, line, name, to_id, kind, confidence FROM type_links ORDER BY from_path, line") {
            // Columns are read by position, so the SELECT list must stay in the order TypeLink's
            // constructor takes them.
            TypeLink(it.getString(1), it.getInt(2), it.getString(3), it.getString(4), it.getString(5), it.getString(6))
        }
}
