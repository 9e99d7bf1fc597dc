package app.index

/**
 * Turn what the agent gives a smart tool into a symbol id.
 *
 * The input is either a symbol name or a `path:line` location; it is trimmed
 * before use. Only a symbol of the requested kind is returned.
 */
object SymbolResolver {
    // Path plus a line or a line range, such as `file.kt:12` or `file.kt:12-20`.
    private val LOCATION_PATTERN = Regex("""^(.+?):(\d+)(?:-\d+)?$""")

    /**
     * Resolve [input] (a symbol name or `path:line`) to a symbol id, or null
     * when no symbol of the requested kind matches.
     *
     * [callable] selects the kind: a match whose callable flag differs is not
     * returned. For a location, the smallest matching symbol that spans the
     * line wins. When [revision] is given, the file is looked up at that revision.
     */
    suspend fun resolve(
        backend: CodeIndex,
        input: String,
        callable: Boolean,
        revision: String? = null,
    ): String? {
        val cleaned = input.trim()

        LOCATION_PATTERN.matchEntire(cleaned)?.let { match ->
            val line = match.groupValues[2].toInt()
            val file = match.groupValues[1]
            val inFile =
                if (revision == null) {
                    backend.findSymbolsInFile(file)
                } else {
                    backend.runInIndex(revision) { api -> api.findSymbolsInFile(file) }
                }
            return inFile
                .filter { it.callable == callable && line in it.startLine..it.endLine }
                .minByOrNull { it.endLine - it.startLine }
                ?.id
        }

        // Exact lookup of the trimmed name. A match of the other kind gives null rather than a
        // fallback.
        val found = backend.lookupSymbols(names = listOf(cleaned), ids = emptyList())[cleaned]
        return found?.takeIf { it.callable == callable }?.id
    }
}
