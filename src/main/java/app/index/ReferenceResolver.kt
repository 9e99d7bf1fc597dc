/*
 * Turns a textual reference into one symbol in steps. It checks the shape with IDENTIFIER_PATTERN,
 * splits off the qualifier and simple name, and looks the name up exactly through the caller's
 * resolveName. It then narrows by owner or by case. When several remain, it ranks them by how many
 * leading directories their file shares with the indexed files.
 */
package app.index

import com.altatix.client.response.SymbolResponse

/**
 * Resolves a reference such as `TypeResolver.render()` or a bare symbol name
 * such as `resolveType` to the indexed [SymbolResponse] it denotes.
 */
object ReferenceResolver {

    /**
     * Accepts names joined by `.`, `::` or `#`, with an optional trailing `()`.
     * `TypeResolver.render()` matches, but `render(x)` and `a..b` do not.
     */
    private val IDENTIFIER_PATTERN = Regex("""^[A-Za-z_$][\w$]*(?:(?:\.|::|#)[A-Za-z_$][\w$]*)*(?:\(\))?$""")

    /**
     * Resolves [text] to the one declaring symbol, or null when it is not an
     * identifier reference, its simple name is too short, or no single
     * candidate remains.
     */
    fun resolveSymbol(text: String, indexedFiles: Collection<String>, resolveName: (String) -> List<SymbolResponse>): SymbolResponse? {
        val normalized = text.trim()
        // Only a bare identifier, optionally qualified and with an empty
        // parameter list, is resolved.
        if (!IDENTIFIER_PATTERN.matches(normalized)) return null
        // `Foo::bar()` and `Foo#bar` both split to `[Foo, bar]`.
        val parts = normalized.removeSuffix("()")
            .split(Regex("""\.|::|#"""))
        val simpleName = parts.last()

        // So `ab` or `X.id()` is never looked up; three characters is the shortest name tried.
        if (simpleName.length < MIN_LOOKUP_NAME_LENGTH) return null

        // Only the qualifier right before the name is used, so `a.b.C.d` has owner `C`. A bare
        // name has no owner.
        val owner = parts.getOrNull(index = parts.size - 2)
        // Only exact, case-sensitive name matches are kept.
        val byName = resolveName(simpleName).filter { it.name == simpleName }

        // Example: `Parser.run` keeps symbols owned by `Parser`, or else non-callables in a file
        // under a `Parser` folder; a bare `Config` that matches a class and a function keeps the
        // class.
        val candidates = if (owner != null) {
            // Members of the named owner first; otherwise the qualifier is
            // taken as a directory holding a non-callable declaration.
            byName.filter { it.owner == owner }
                .ifEmpty { byName.filter { !it.callable && it.file.contains("/$owner/") } }
        } else if (byName.size > 1) {
            // An uppercase name prefers non-callables, a lowercase one callables.
            byName.filter { it.callable != simpleName.first().isUpperCase() }
                .ifEmpty { byName }
        } else {
            byName
        }

        // A lone candidate is returned whichever branch produced it; several go to ranking, which
        // may still give null.
        return when (candidates.size) {
            0 -> null
            1 -> candidates.single()
            else -> pickBestSymbol(candidates, indexedFiles)
        }
    }

    // The minimum simple-name length a reference must have to be resolved.
    private const val MIN_LOOKUP_NAME_LENGTH = 3

    /**
     * Picks the candidate sharing the most leading directories with any of
     * [knownFiles]. A tie, or no shared directory at all, leaves the
     * reference unresolved.
     */
    private fun pickBestSymbol(candidates: List<SymbolResponse>, knownFiles: Collection<String>): SymbolResponse? {
        // With no known files there is nothing to rank by, so an ambiguous reference stays
        // unresolved.
        if (knownFiles.isEmpty()) return null
        // Each candidate scores its best overlap with any known file, so one nearby file is enough
        // to raise it.
        val scored = candidates.map { it to (knownFiles.maxOf { file -> commonPathPrefixLength(it.file, file) }) }
        val best = scored.maxOf { it.second }
        // Example: top scores of 3 and 3 tie and give null; scores of 3, 2 and 1 pick the first.
        val pick = scored.filter { it.second == best }.singleOrNull() ?: return null
        // A best score of 0 means no candidate shares any directory, so nothing is picked.
        return pick.first.takeIf { best > 0 }
    }

    // Number of leading directories both paths share; Int.MAX_VALUE for the same path.
    private fun commonPathPrefixLength(a: String, b: String): Int {
        // A candidate in one of the known files outranks any directory overlap.
        if (a == b) return Int.MAX_VALUE
        // dropLast(1) drops the file name. `a/b/C.kt` and `a/b/D.kt` share 2 directories;
        // `a/x/C.kt` and `a/b/C.kt` share 1.
        val aDirs = a.split('/').dropLast(1)
        val bDirs = b.split('/').dropLast(1)
        // zip stops at the shorter list, so the count never exceeds the shallower file's directory
        // depth.
        return aDirs.zip(bDirs).takeWhile { (x, y) -> x == y }.size
    }
}
