package app.index

import com.altatix.codeindexer.model.SymbolRow
import com.altatix.codeindexer.model.TypeRefRow
import com.altatix.sourceparser.Language

/**
 * Resolves names against the imports of a file and groups languages into families whose
 * symbols can see each other.
 */
internal object ImportResolver {
    /** Language families, by [Language.family]; a language not listed here is a family of its own. */
    private val languageFamilies: List<Set<String>> =
        listOf(
            setOf("java", "kotlin", "scala", "groovy"),
            setOf("swift", "c"),
        )

    /** The families, by [Language.family], treated as JVM languages. */
    private val jvmFamilies: Set<String> = setOf("java", "kotlin")

    /**
     * Returns the first listed family containing the language's family, so "kotlin" gives {java,
     * kotlin, scala, groovy}; otherwise a set of just that family.
     */
    fun familyGroup(language: Language): Set<String> =
        languageFamilies.firstOrNull { language.family in it } ?: setOf(language.family)

    /**
     * Resolves a name used in a file to the imported name it stands for.
     *
     * Returns a pair: the resolved name, and the [TypeRefRow] that brought it into scope, or null
     * when no import matches.
     */
    fun resolveAlias(
        alias: String,
        typeRefs: List<TypeRefRow>,
    ): Pair<String, TypeRefRow?> {
        // An import aliased to this name wins; it resolves to the import's original name.
        val aliased = typeRefs.find { it.alias == alias }
        // An aliased import is matched before a plain one, so it wins when both fit.
        if (aliased != null) return aliased.name to aliased
        // Only unaliased imports match by name, so `import a.B as C` never makes `B` resolve to
        // that import.
        val direct = typeRefs.find { it.alias == null && it.name == alias }
        // When nothing matches, the name comes back unchanged with a null import.
        return alias to direct
    }

    fun filterSymbols(
        symbols: List<SymbolRow>,
        filePackage: String,
        matchedImport: TypeRefRow?,
        typeRefs: List<TypeRefRow>,
        toPath: (String) -> String,
    ): List<SymbolRow> =
        if (matchedImport != null) {
            // Keep the symbols whose resolved path, or path joined with their owner, is the import's qualifier.
            val qualifier = matchedImport.qualifier ?: ""
            symbols.filter { symbol ->
                val resolved = toPath(symbol.path)
                // Resolved "a.b" with owner "C" matches the qualifier "a.b.C"; an import with no
                // qualifier matches resolved paths that are empty.
                resolved == qualifier || (symbol.owner.isNotBlank() && joinQualifier(resolved, symbol.owner) == qualifier)
            }
        } else {
            // No import for this name: callable or owned symbols pass; others only when their resolved
            // path is the file's package or a qualifier of one of the file's wildcard imports.
            val importedPaths =
                typeRefs
                    .filter { it.name == "*" }
                    .mapNotNullTo(HashSet()) { it.qualifier }
            symbols.filter { symbol ->
                symbol.callable ||
                    symbol.owner.isNotBlank() ||
                    toPath(symbol.path).let { it == filePackage || it in importedPaths }
            }
        }

    /**
     * Scala and Groovy share a family group with Java but don't count here.
     */
    fun isJvmFamily(language: Language): Boolean = language.family in jvmFamilies

    /** Wraps [toPath] so that each path is resolved once; a null result is cached as an empty string. */
    fun cachedPathResolver(toPath: (String) -> String?): (String) -> String {
        // Each call starts a new cache that lasts as long as the returned function.
        val cache = HashMap<String, String>()
        // The null result is stored as "" so `getOrPut` keeps it and doesn't call [toPath] again.
        return { path -> cache.getOrPut(path) { toPath(path) ?: "" } }
    }

    /**
     * An empty prefix gives the bare name, with no leading dot.
     */
    private fun joinQualifier(
        prefix: String,
        name: String,
    ): String = if (prefix.isEmpty()) name else "$prefix.$name"
}
