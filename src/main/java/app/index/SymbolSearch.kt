package app.index

import com.altatix.codeindexer.model.SymbolRow
import com.altatix.sourceparser.Language

/**
 * Symbol search by name over the index's [SymbolRow]s.
 *
 * For a JVM-family resolving file the query is first resolved against
 * the import bindings and type references of [resolvingFile]; matches are
 * narrowed to the language families compatible with it, ranked, and capped
 * at 30 results.
 */
class SymbolSearch(private val index: SourceIndex) {

    fun searchSymbols(query: String, resolvingFile: String?): List<SymbolRow> {
        val trimmed = query.trim()
        // A blank query returns nothing and never touches the index.
        if (trimmed.isEmpty()) return emptyList()
        val language = resolvingFile?.let { Language.detect(it) { "" } }
        // Import/alias resolution applies to the JVM family only.
        val typeRefs = if (resolvingFile != null && language != null && ImportResolver.isJvmFamily(language)) {
            index.getTypeRefs(resolvingFile).filter { it.kind == "import" }
        } else {
            emptyList()
        }
        // Maps the query to the simple name symbols are keyed under, together
        // with the import that brought it into scope.
        val (name, matchedImport) = ImportResolver.resolveAlias(trimmed, typeRefs)

        // The language families a match may belong to; null means no narrowing.
        val compatibleFamilies = language?.let { ImportResolver.familyGroup(it) }

        // Rows are fetched under the lowercased name, so the exact-case check drops `Foo` when
        // `foo` was asked.
        val symbolRows = index.getSymbolsByNames(setOf(name.lowercase())).filter {
            it.name == name && (compatibleFamilies == null || GraphStore.familyOf(it.language) in compatibleFamilies)
        }
        // Wrapped so that repeated key lookups for the same path reuse one result.
        val pathKey = ImportResolver.cachedPathResolver(index::packageOf)
        val narrowed = if (resolvingFile != null && language != null && ImportResolver.isJvmFamily(language)) {
            ImportResolver.filterSymbols(symbolRows, pathKey(resolvingFile), matchedImport, typeRefs, pathKey)
        } else {
            symbolRows
        }
        val resolvingFamily = language?.family
        // In compareBy, false sorts before true, so each selector puts the rows it favours first.
        // Only the first 30 after sorting are returned.
        return narrowed.sortedWith(
            // Rows of the resolving path first, then same-family rows, then by
            // capitalization (an uppercase name prefers non-callables), then
            // path and start line.
            compareBy(
                { it.path != resolvingFile },
                { resolvingFamily != null && GraphStore.familyOf(it.language) != resolvingFamily },
                { if (name.first().isUpperCase()) it.callable else !it.callable },
                { it.path },
                { it.startLine },
            ),
        ).take(30)
    }
}
