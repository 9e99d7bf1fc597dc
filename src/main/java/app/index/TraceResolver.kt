/*
 * Resolves trace tokens through three stages, and each stage runs only when the one before found
 * nothing: compiler definitions for owner chains, index rows named like the token and narrowed by
 * its qualifier, and a scan of the qualifier type's own lines. resolveBatch normalizes and
 * deduplicates queries, makes one findSymbols, dependenciesOf and definitionsAt call per batch,
 * shares a line cache across tokens, and ends with one filesMatching call. traceToken runs the
 * same stages for one query and then falls back to searchLines. The comparator classes call back
 * into commonPathDepth, isTestPath and matchScore.
 */
package app.index

import com.altatix.client.request.TraceTokenQuery
import com.altatix.client.response.TraceTarget
import com.altatix.client.response.TraceTokenResult
import com.altatix.codeindexer.compiler.CompilerDefinition
import com.altatix.codeindexer.model.SymbolRow
import com.altatix.codeindexer.search.ChunkLineMatch

import java.util.HashSet
import java.util.LinkedHashMap

/**
 * Maps trace tokens to the places they are declared, using the symbol index, compiler
 * definitions and, as a last resort, a line search.
 *
 * In a batch a token is `resolved` when targets were found, or `occurrences` when it only
 * appears in the requested files; tokens with neither are left out of the result.
 */
object TraceResolver {
    /**
     * Only findSymbols has no default; with the defaults, definitions, dependencies, source lines,
     * occurrences and the line search all come back empty.
     */
    interface Lookup {
        fun findSymbols(names: Collection<String>): List<SymbolRow>

        /** Compiler definitions for each owner chain that ends in the token. */
        fun definitionsAt(chains: Collection<List<String>>): Map<List<String>, List<CompilerDefinition>> =
            emptyMap()

        /** Dependency paths of each given path. */
        fun dependenciesOf(paths: Collection<String>): Map<String, Set<String>> = emptyMap()

        /** File content at a path, or null when it cannot be read. */
        fun readSource(path: String): String? = null

        /** Of the token texts, the ones that appear in the given files. */
        fun filesMatching(texts: Collection<String>, files: Collection<String>): Set<String> =
            emptySet()

        /** Lines of `files` that carry `text`. */
        fun searchLines(text: String, files: Collection<String>, limit: Int): List<ChunkLineMatch> =
            emptyList()
    }

    /**
     * Joins the owners, or else the qualifier, and then the trimmed text with dots: owners [Outer,
     * Inner] and text " run " give Outer.Inner.run; with neither, the result is the bare text.
     */
    fun qualifiedKey(query: TraceTokenQuery): String =
        (ownerCandidates(query) + query.text.trim()).joinToString(".")

    /**
     * Trimmed non-blank owners win; the qualifier counts only when no owner is left.
     */
    private fun ownerCandidates(query: TraceTokenQuery): List<String> {
        val owners = query.owners.orEmpty().map(String::trim).filter(String::isNotEmpty)
        if (owners.isNotEmpty()) return owners
        return listOfNotNull(query.qualifier?.trim()?.takeIf(String::isNotEmpty))
    }

    /**
     * Afterwards qualifier is non-null exactly when owners is non-empty, because each fills in the
     * other: owners [A, B] alone get qualifier B, and qualifier List alone gets owners [List].
     */
    private fun normalizeQuery(query: TraceTokenQuery): TraceTokenQuery {
        val owners = ownerCandidates(query)
        val text = query.text.trim()
        val qualifier = query.qualifier?.trim()?.takeIf(String::isNotEmpty)
            ?: owners.lastOrNull()
        return query.copy(text = text, qualifier = qualifier, owners = owners)
    }

    /** Owner chains for the compiler lookup: `Owner.text` and `Owner.Companion.text`. */
    private fun companionOwnerChains(query: TraceTokenQuery): List<List<String>> {
        val owners = query.owners.orEmpty()
        // Owners [Config] with text DEFAULT give [Config, DEFAULT] and [Config, Companion,
        // DEFAULT]; a text or owner that is not an identifier gives no chains.
        if (owners.isEmpty() || !isIdentifier(query.text)) return emptyList()
        if (owners.any { !isIdentifier(it) }) return emptyList()
        return listOf(owners + query.text, owners + "Companion" + query.text)
    }

    /**
     * Result keys are qualifiedKey values; resolved keys are inserted in first-seen order, and
     * occurrence keys follow them.
     */
    fun resolveBatch(
        queries: Collection<TraceTokenQuery>,
        files: Collection<String>,
        lookup: Lookup,
    ): Map<String, TraceTokenResult> {
        // The first query for each key wins, and collection stops at 500 unique keys, so later
        // queries get no entry.
        val unique = LinkedHashMap<String, TraceTokenQuery>()
        for (raw in queries) {
            val query = normalizeQuery(raw)
            // Untraceable tokens are skipped before the key check, so they never count toward the
            // cap.
            if (!isTraceableToken(query.text)) continue
            val key = qualifiedKey(query)
            if (unique.containsKey(key)) continue
            unique[key] = query
            if (unique.size >= 500) break
        }
        if (unique.isEmpty()) return emptyMap()

        // One symbol lookup for the whole batch, qualifiers included.
        val wanted = buildSet {
            // Names are lowercased so the lookup and the grouping ignore case, and each stage
            // filters again by exact case later. Qualifiers are included so their type rows are at
            // hand.
            unique.values.forEach { query ->
                if (isIdentifier(query.text)) add(query.text.lowercase())
                query.qualifier?.takeIf(::isIdentifier)?.let { add(it.lowercase()) }
            }
        }
        val rows = if (wanted.isEmpty()) emptyList() else lookup.findSymbols(wanted)
        val byName = rows.groupBy { it.name.lowercase() }

        // Paths of the non-callable rows named like a qualifier, whose dependencies are fetched.
        val memberTypes = unique.values.mapNotNull { it.qualifier }.distinct()
        val memberPaths = buildList {
            memberTypes.forEach { type ->
                byName[type.lowercase()].orEmpty()
                    .filterNot { it.callable }
                    .mapTo(this) { it.path }
            }
        }.distinct()
        val dependencies = if (memberPaths.isEmpty()) emptyMap() else lookup.dependenciesOf(memberPaths)
        // The cache is shared by all tokens and by both line-reading stages, so a readable file is
        // split once per batch.
        val fileLines = HashMap<String, List<String>?>()
        val ownerChains = unique.values
            .flatMap(::companionOwnerChains)
            .distinct()
        val definitionsByChain = if (ownerChains.isEmpty()) {
            emptyMap()
        } else {
            lookup.definitionsAt(ownerChains)
        }

        val results = LinkedHashMap<String, TraceTokenResult>()
        val occurrenceCandidates = mutableListOf<Pair<String, TraceTokenQuery>>()
        unique.forEach { (key, query) ->
            val found = matchDefinitions(query, files, definitionsByChain, byName) { path ->
                fileLines.getOrPut(path) { lookup.readSource(path)?.split('\n') }
            }
                .ifEmpty { matchRowsByName(query, files, byName, dependencies) }
                .ifEmpty {
                    matchQualifierLines(query, files, byName) { path ->
                        fileLines.getOrPut(path) { lookup.readSource(path)?.split('\n') }
                    }
                }
            if (found.isNotEmpty()) {
                results[key] = TraceTokenResult(status = "resolved", targets = found)
            } else {
                occurrenceCandidates.add(key to query)
            }
        }

        if (occurrenceCandidates.isNotEmpty()) {
            // All unresolved keys are checked in one call; keys that share a text share its
            // answer, and a key whose text is absent gets no entry.
            val textsByKey = occurrenceCandidates.map { (key, query) -> key to query.text }
            val present = lookup.filesMatching(textsByKey.map { it.second }.distinct(), files)
            textsByKey.forEach { (key, text) ->
                if (text in present) {
                    results[key] = TraceTokenResult(status = "occurrences", targets = emptyList())
                }
            }
        }

        return results
    }

    /**
     * Each stage returns at most 8 targets, and the fallback asks searchLines for 8 matches.
     */
    fun traceToken(
        input: TraceTokenQuery,
        files: Collection<String>,
        lookup: Lookup,
    ): List<TraceTarget> {
        val query = normalizeQuery(input)
        if (!isTraceableToken(query.text)) return emptyList()

        val wanted = buildSet {
            if (isIdentifier(query.text)) add(query.text.lowercase())
            query.qualifier?.takeIf(::isIdentifier)?.let { add(it.lowercase()) }
        }
        // When neither the text nor the qualifier is an identifier, the index stages are skipped
        // and only the line search runs.
        if (wanted.isNotEmpty()) {
            val byName = lookup.findSymbols(wanted).groupBy { it.name.lowercase() }
            val memberPaths = query.qualifier
                ?.let { type ->
                    byName[type.lowercase()].orEmpty()
                        .filterNot { it.callable }
                        .map { it.path }
                        .distinct()
                }
                .orEmpty()
            val dependencies = if (memberPaths.isEmpty()) emptyMap() else lookup.dependenciesOf(memberPaths)
            val fileLines = HashMap<String, List<String>?>()
            val readLines: (String) -> List<String>? = { path ->
                fileLines.getOrPut(path) { lookup.readSource(path)?.split('\n') }
            }
            val ownerChains = companionOwnerChains(query)
            val definitionsByChain = if (ownerChains.isEmpty()) {
                emptyMap()
            } else {
                lookup.definitionsAt(ownerChains)
            }

            // The return leaves traceToken with the result of the first non-empty stage; empty
            // results fall through to the line search.
            matchDefinitions(query, files, definitionsByChain, byName, readLines)
                .ifEmpty { matchRowsByName(query, files, byName, dependencies) }
                .ifEmpty { matchQualifierLines(query, files, byName, readLines) }
                .takeIf(List<TraceTarget>::isNotEmpty)
                ?.let { return it }
        }

        // Fall back to a line search in the qualifier's files and the requested files.
        val qualifierPaths = query.qualifier
            ?.let { type ->
                lookup.findSymbols(setOf(type.lowercase()))
                    .filterNot { it.callable }
                    .map { it.path }
            }
            .orEmpty()
        // Files that declare the qualifier type are searched before the requested ones, without
        // duplicates.
        val searchFiles = if (qualifierPaths.isEmpty()) {
            files
        } else {
            (qualifierPaths + files).distinct()
        }
        // Each match becomes a one-line target: kind follows declarationLike, a null symbol gives
        // an empty owner, and qualified is the bare text.
        return lookup.searchLines(query.text, searchFiles, limit = 8).map { match ->
            TraceTarget(
                path = match.path,
                startLine = match.line,
                endLine = match.line,
                kind = if (match.declarationLike) "declaration" else "occurrence",
                owner = match.symbol ?: "",
                qualified = query.text,
                signature = match.preview,
            )
        }
    }

    // Resolves the token through the compiler definitions of its owner chains.
    private fun matchDefinitions(
        query: TraceTokenQuery,
        files: Collection<String>,
        definitionsByChain: Map<List<String>, List<CompilerDefinition>>,
        byName: Map<String, List<SymbolRow>>,
        rawLines: (String) -> List<String>?,
    ): List<TraceTarget> {
        // Owner.text is tried before Owner.Companion.text; the first chain with definitions wins,
        // and if no chain has any, the stage returns nothing.
        val definitions = companionOwnerChains(query).asSequence()
            .mapNotNull(definitionsByChain::get)
            .firstOrNull(List<CompilerDefinition>::isNotEmpty)
            ?: return emptyList()
        val exactRows = byName[query.text.lowercase()].orEmpty().filter { it.name == query.text }

        // Closest to the requested files first, test files last, then by path and line.
        val ordered = definitions
            .sortedWith(
                DefinitionProximityComparator(files)
                    .then(DefinitionTestPathComparator())
                    .then(DefinitionPathComparator())
                    .then(DefinitionLineComparator()),
            )
            .distinctBy { "${it.path}:${it.line}" }
            .take(8)

        return ordered.map { definition ->
            val row = exactRows.filter { it.path == definition.path && it.startLine <= definition.line && definition.line <= it.endLine }
                .minByOrNull { it.endLine - it.startLine }
            // owners is non-empty here because chains exist only when there are owners, so last()
            // has an element. The fallback signature is definition line n, read as index n - 1, or
            // empty when the file or line is unavailable.
            TraceTarget(
                path = definition.path,
                startLine = row?.startLine ?: definition.line,
                endLine = row?.endLine ?: definition.line,
                kind = row?.kind ?: definition.kind.let { if (it == "term") "member" else it },
                owner = row?.owner ?: query.owners.orEmpty().last(),
                qualified = row?.qualified ?: "${query.owners.orEmpty().last()}.${definition.name}",
                signature = (
                    row?.signature
                        ?: rawLines(definition.path)?.getOrNull(definition.line - 1)?.trim().orEmpty()
                    ).take(140),
                true, // backed by a compiler definition
            )
        }
    }

    private fun matchRowsByName(
        query: TraceTokenQuery,
        files: Collection<String>,
        byName: Map<String, List<SymbolRow>>,
        dependencies: Map<String, Set<String>>,
    ): List<TraceTarget> {
        if (!isIdentifier(query.text)) return emptyList()
        val named = byName[query.text.lowercase()].orEmpty().filter { it.name == query.text }
        if (named.isEmpty()) return emptyList()

        // Scopes are tried until one is non-empty: exact owner, non-callable rows under a
        // directory named like the qualifier, rows in the qualifier type's files or their
        // dependencies, owner equal ignoring case, and finally all rows for a lowercase qualifier.
        // Normalization leaves the qualifier non-empty, so first() has a character.
        val scoped = query.qualifier?.let { qualifier ->
            named.filter { it.owner == qualifier }
                .ifEmpty { named.filter { !it.callable && it.path.contains("/$qualifier/") } }
                // Rows in the files of the qualifier's declarations or in their dependencies.
                .ifEmpty {
                    val members = byName[qualifier.lowercase()].orEmpty().filterNot { it.callable }
                    // Takes the declaring files of the qualifier's non-callable rows in any case,
                    // plus their dependencies from the map fetched up front.
                    val paths = members.flatMap { row -> listOf(row.path) + dependencies[row.path].orEmpty() }.toSet()
                    named.filter { paths.isNotEmpty() && it.path in paths }
                }
                .ifEmpty {
                    named.filter { it.owner.equals(qualifier, ignoreCase = true) }
                }
                .ifEmpty {
                    // A lowercase qualifier falls back to every row with the name.
                    if (qualifier.first().isLowerCase()) named else emptyList()
                }
        } ?: run {
            // Without a qualifier, prefer rows whose kind fits the token.
            val shaped = filterByKind(named, query.text, query.kind)
            // If no row fits the kind, all exact-name rows are kept.
            shaped.ifEmpty { named }
        }

        // Ranking order is deepest shared directory with the requested files, then non-test first,
        // then kind fit, path and start line; distinctBy keeps the best row for each path and
        // start line.
        return scoped
            .sortedWith(
                OwnerProximityComparator(files)
                    .then(TestPathLastComparator())
                    .then(ScoreComparator(query))
                    .then(FilePathComparator())
                    .then(StartLineComparator()),
            )
            .distinctBy { "${it.path}:${it.startLine}" }
            .take(8)
            .map { row ->
                TraceTarget(
                    path = row.path,
                    startLine = row.startLine,
                    endLine = row.endLine,
                    kind = row.kind,
                    owner = row.owner,
                    qualified = if (row.owner.isBlank()) row.name else "${row.owner}.${row.name}",
                    signature = row.signature.take(140),
                )
            }
    }

    /**
     * Scans the source lines of up to 3 declarations of the qualifier type for the token, giving
     * at most one target per declaration.
     */
    private fun matchQualifierLines(
        query: TraceTokenQuery,
        files: Collection<String>,
        byName: Map<String, List<SymbolRow>>,
        rawLines: (String) -> List<String>?,
    ): List<TraceTarget> {
        val typeName = query.qualifier ?: return emptyList()
        if (!isIdentifier(query.text) || !isIdentifier(typeName)) return emptyList()
        // Exact-name rows qualify, or rows in any case when the qualifier starts lowercase. Exact
        // names come first, then rows nearest the requested files, then non-test rows, then path.
        val owners = byName[typeName.lowercase()].orEmpty()
            .filter { !it.callable && (it.name == typeName || typeName.first().isLowerCase()) }
            .sortedWith(
                NameMatchComparator(typeName)
                    .then(PathProximityComparator(files))
                    .then(TestPathTieComparator())
                    .then(FilePathSortComparator()),
            )
            .take(3)
        if (owners.isEmpty()) return emptyList()

        val targets = mutableListOf<TraceTarget>()
        val seen = HashSet<String>()
        owners.forEach { owner ->
            val lines = rawLines(owner.path) ?: return@forEach
            // Turns the 1-based inclusive range into a 0-based half-open range clamped to the
            // file: startLine 5 and endLine 9 in a 7-line file scan indices 4 to 6, and a start
            // past the end scans nothing.
            val start = (owner.startLine - 1).coerceIn(0, lines.size)
            val end = owner.endLine.coerceIn(start, lines.size)
            val line = findMatchingLine(lines, start, end, query.text) ?: return@forEach
            // When overlapping owners hit the same line, it is reported once.
            if (!seen.add("${owner.path}:$line")) return@forEach
            targets.add(
                TraceTarget(
                    path = owner.path,
                    startLine = line,
                    endLine = line,
                    kind = if (owner.kind == "enum") "enum_entry" else "member",
                    owner = owner.name,
                    qualified = "${owner.name}.${query.text}",
                    signature = lines[line - 1].trim().take(140),
                ),
            )
            if (targets.size >= 8) return targets
        }
        return targets
    }

    /** 1-based line of the first definition-like use of `identifier`, else of its first use. */
    private fun findMatchingLine(lines: List<String>, start: Int, end: Int, identifier: String): Int? {
        var fallback: Int? = null
        for (index in start until end) {
            val line = lines[index]
            if (!IndexStore.LineMatcher.containsToken(line, identifier)) continue
            val trimmed = line.trim()
            // Comment-like lines are skipped, and they are not used for the fallback either.
            if (trimmed.startsWith("//") || trimmed.startsWith("*") || trimmed.startsWith("#")) continue
            // A line counts as a declaration when it starts with the identifier followed by '(',
            // ',' or a space, or is the identifier alone, as enum entries are written. It also
            // counts when it is a val, var or any const line, or has a space before the identifier
            // and ':' or ' =' after it. For RED, "RED," matches, while "println(RED)" only becomes
            // the fallback.
            val definitionLike = trimmed.startsWith("$identifier(") ||
                trimmed.startsWith("$identifier,") ||
                trimmed.startsWith("$identifier ") ||
                trimmed == identifier ||
                trimmed.startsWith("val $identifier") ||
                trimmed.startsWith("var $identifier") ||
                trimmed.startsWith("const ") ||
                trimmed.contains(" $identifier:") ||
                trimmed.contains(" $identifier =") ||
                trimmed.contains("val $identifier") ||
                trimmed.contains("var $identifier")
            if (definitionLike) return index + 1
            if (fallback == null) fallback = index + 1
        }
        return fallback
    }

    /**
     * Fewer than two rows, or a kind that names neither type nor function, leave the rows
     * unchanged. Without a kind, capitalized text keeps non-callable rows and lowercase text keeps
     * callable ones.
     */
    private fun filterByKind(rows: List<SymbolRow>, text: String, kind: String?): List<SymbolRow> {
        if (rows.size <= 1) return rows
        val preferType = kind?.startsWith("type") == true || (kind == null && text.first().isUpperCase())
        val preferFunction = kind?.startsWith("function") == true || (kind == null && text.first().isLowerCase())
        return when {
            preferType -> rows.filterNot { it.callable }
            preferFunction -> rows.filter { it.callable }
            else -> rows
        }
    }

    /**
     * Returns 2 when the row's callability fits the preferred kind, else 0: text Parser with no
     * kind scores a non-callable row 2 and a callable row 0.
     */
    internal fun matchScore(row: SymbolRow, text: String, kind: String?): Int {
        val preferType = kind?.startsWith("type") == true || (kind == null && text.first().isUpperCase())
        val preferFunction = kind?.startsWith("function") == true || (kind == null && text.first().isLowerCase())
        return when {
            preferType && !row.callable -> 2
            preferFunction && row.callable -> 2
            else -> 0
        }
    }

    /**
     * Accepts 2 to 200 characters that include a letter, but accepts 2 characters only when one is
     * '/': x, id and 123 fail, while a/ passes.
     */
    private fun isTraceableToken(text: String): Boolean {
        if (text.length !in 2..200) return false
        if (text.length == 2 && !text.contains('/')) return false
        return text.any(Char::isLetter)
    }

    /**
     * Allows letters and digits in Char's Unicode sense plus '_' and '$', with no leading digit:
     * _x1 passes, while foo.bar and 1x fail.
     */
    private fun isIdentifier(text: String): Boolean =
        text.isNotEmpty() &&
            (text.first().isLetter() || text.first() == '_' || text.first() == '$') &&
            text.all { it.isLetterOrDigit() || it == '_' || it == '$' }

    /** Whether the path looks like a test file or lies in a test directory. */
    internal fun isTestPath(path: String): Boolean {
        val lower = path.lowercase()
        return lower.contains("/test/") ||
            lower.contains("/tests/") ||
            lower.contains("/__tests__/") ||
            lower.endsWith("test.kt") ||
            lower.endsWith("test.java") ||
            lower.endsWith(".test.ts") ||
            lower.endsWith(".test.tsx") ||
            lower.endsWith(".spec.ts") ||
            lower.endsWith("_test.go") ||
            lower.endsWith("_test.py")
    }

    /** Deepest shared directory prefix with any of `peers`; 0 when `peers` is empty. */
    internal fun commonPathDepth(path: String, peers: Collection<String>): Int {
        if (peers.isEmpty()) return 0
        val parts = path.split('/').dropLast(1)
        // An exact path match scores Int.MAX_VALUE, which ranks it ahead of any shared prefix.
        return peers.maxOf { peer ->
            if (peer == path) return@maxOf Int.MAX_VALUE
            // File names are dropped and leading equal directories are counted: a/b/c.kt against
            // a/b/d/e.kt gives 2, and the maximum over all peers is returned.
            parts.zip(peer.split('/').dropLast(1)).takeWhile { it.first == it.second }.size
        }
    }
}
