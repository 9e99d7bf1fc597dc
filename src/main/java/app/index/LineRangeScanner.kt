/*
 * Scans a source text line by line and returns the 1-based numbers of lines using a name. It skips
 * comment, import and declaring lines and, when an owner is given, uses qualified by another type.
 */
package app.index

/** Finds the lines of a source text that use a name. */
object LineRangeScanner {
    /**
     * The 1-based lines of [source] (within [within] when given) where [name] occurs as a whole token
     * outside comments, string literals, imports, package lines and its own declaration. With an [owner], a
     * qualified use `Other.name` counts only when Other is the owner.
     */
    fun scanLines(path: String, source: String, name: String, owner: String?, within: IntRange?): Iterable<Int> {
        val qualified = Regex("""([A-Za-z_$][\w$]*)\s*(?:\.|::)\s*${Regex.escape(name)}\b""")
        return source.lines().withIndex().mapNotNull { (i, raw) ->
            val line = i + 1
            // Blanking string literals to "" keeps a name inside quotes from counting as a use or
            // as a qualifier.
            val code = raw.replace(STRING, "\"\"")
            val text = code.trim()
            if (within != null && line !in within) return@mapNotNull null
            if (text.startsWith("//") || text.startsWith("*") || text.startsWith("/*") || text.startsWith("import ") || text.startsWith("package ")) return@mapNotNull null
            if (!IndexStore.LineMatcher.containsToken(code, name) || IndexStore.LineMatcher.declares(code, name)) return@mapNotNull null
            if (owner != null) {
                val qualifiers = qualified.findAll(code).map { it.groupValues[1] }.toList()
                // The line is dropped only when every qualifier before the name is capitalized and
                // differs from owner, so `Owner.name`, `it.name` or a bare use keep it.
                if (qualifiers.isNotEmpty() && qualifiers.all { it.first().isUpperCase() && it != owner }) return@mapNotNull null
            }
            line
        }
    }

    private val STRING = Regex(""""(?:\\.|[^"\\])*"""")
}
