package com.altatix.workspace

import com.altatix.client.request.TraceTokenQuery
import com.altatix.client.response.CallChainResponse
import com.altatix.client.response.ClassResponse
import com.altatix.client.response.CodeSpanResponse
import com.altatix.client.response.FileUsagesResponse
import com.altatix.client.response.FlowEdge
import com.altatix.client.response.FlowNode
import com.altatix.client.response.GraphResponse
import com.altatix.client.response.IndexStatusResponse
import com.altatix.client.response.IndexedFileResponse
import com.altatix.client.response.OriginMatch
import com.altatix.client.response.ReferencesResponse
import com.altatix.client.response.SearchResponse
import com.altatix.client.response.SymbolResponse
import com.altatix.client.response.TraceTarget
import com.altatix.client.response.TraceTokenResult
import com.altatix.client.response.TreeResponse
import com.altatix.client.response.TypeLink
import com.altatix.client.response.WalkBlock
import com.altatix.client.response.WalkStructureResponse
import com.altatix.codeindexer.model.ImportedName
import com.altatix.codeindexer.model.SymbolRow
import com.altatix.codeindexer.model.TypeName
import com.altatix.codeindexer.model.TypeRefRow
import com.altatix.codeindexer.resolve.CallResolver
import com.altatix.logindexer.model.OriginQuery
import com.altatix.sourceparser.Language
import com.altatix.sourceparser.parse.ParsedCall
import com.altatix.sourceparser.parse.ParsedSymbol
import com.altatix.sourceparser.typeref.ParsedTypeRef
import com.altatix.sourceparser.usage.MemberPlace
import com.altatix.sourceparser.usage.UsageKind
import com.altatix.testindexer.IndexedTests
import com.altatix.workspace.cone.ActiveConeManager
import com.altatix.workspace.watch.WatchMark
import core.AstParser
import app.index.CallChainBuilder
import app.index.ClassResponseBuilder
import app.index.CodeIndex
import app.index.CodeIndexReader
import app.index.CrossingProvider
import app.index.ExcludedNames
import app.index.FileTreeCache
import core.GroovyParser
import core.Hashing
import app.index.IndexClient
import core.LanguageSupport
import core.Notifier
import app.index.ParseCache
import app.index.ParserPlugin
import app.index.ProjectWatcher
import app.index.ReferenceFinder
import app.index.RevisionIndexer
import core.SequenceCollector
import core.SourceParser
import app.index.SymbolResolver2
import app.index.SymbolSearch
import app.index.ToolException
import app.index.TraceResolver
import app.index.UsageFinder
import core.toSymbolResponse
import java.nio.file.Files
import java.nio.file.Path
import java.security.SecureRandom
import java.util.HexFormat
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlin.Pair

class DefaultWorkspaceManager(
    private val projects: ProjectRegistry?,
    private val notifier: Notifier,
    private val releaseAt: () -> String?,
    private val replays: Boolean,
    private val crossingsOf: () -> CrossingProvider,
    private val detailedLog: () -> Boolean,
    private val graphHeapNodeLimit: Int,
    private val activeCone: ActiveConeManager,
    private val indexFile: (Path) -> Path?,
) : AutoCloseable, CodeIndex {
    private class PendingIndex(
        val path: Path,
        val deferred: Deferred<CodeIndexReader>,
    )

    companion object {
        /** An empty graph. */
        private val EMPTY_GRAPH =
            GraphResponse("", emptyList(), emptyList(), 0, 0, 0)

        private val parsers: List<ParserPlugin> = listOf(GroovyParser, AstParser)
    }

    private val requestedNeed = AtomicReference<Need>(Need.NOTHING)

    private val lastWatchMark = AtomicReference<Pair<Path, WatchMark>?>(null)

    /** Cache of parse results. */
    private val parserCache = ParseCache()

    /** The current graph; null until a first load publishes one. */
    @Volatile private var activeGraph: CodeIndexReader? = null

    /** Scope for the background indexing jobs. */
    private val scope =
        CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineName("index-scan"))

    /** The job building the graph currently being (re)loaded, with its base path. */
    @Volatile private var activeJob: PendingIndex? = null

    private val mutex = Mutex()

    /** Current index status. */
    private val statusFlow =
        MutableStateFlow(IndexStatusResponse("idle", ""))

    private val collectionCount = AtomicInteger()

    private val lastRunNanos = AtomicReference<Long?>(null)

    /** Cached directory listings for the file tree. */
    private val cache =
        FileTreeCache(
            maxEntries = 50000,
        )

    /** Random id of this manager instance, hex-encoded. */
    private val claimId =
        ByteArray(32).also { SecureRandom().nextBytes(it) }.let {
            // 32 random bytes give a 64-character hex id.
            HexFormat.of().formatHex(it)
        }

    private val graphBuilder: ProjectWatcher =
        ProjectWatcher(projects, indexFile)

    private val refreshJob = AtomicReference<Job?>(null)

    /** The index client handed to callers; each call reads the graph active
     *  at that moment. */
    private val delegate: IndexClient = object : IndexClient {
        override fun rootPath(): Path? = coneManagerPath()

        override fun loadGraph(): GraphResponse? = getGraph2()

        override fun findFlowNode(id: String): FlowNode? = findNode(id)

        override fun findFlowEdges(id: String, deep: Boolean): List<FlowEdge> =
            getEdges(id, deep)

        override fun resolveMap(ids: Collection<String>): Map<String, String> =
            activeGraph?.store()?.resolveMap(ids) ?: emptyMap()

        override fun search(query: String, limit: Int): SearchResponse {
            // The search is reported even when no graph is loaded and the result is empty.
            notifier.onSearch(query)
            return activeGraph?.codeSearch()?.search(query, limit)
                ?: SearchResponse(query, emptyList(), 0L)
        }

        override fun getCodeSpan(queryOrId: String, context: Int): CodeSpanResponse? {
            // The graph is read once into a local, so a reload that swaps activeGraph mid-call
            // cannot mix two graphs in one answer. The other methods here follow the same pattern.
            val g = activeGraph ?: return null
            // A chunk hit wins; otherwise the symbol's own span is used.
            val chunkHit = g.search().findChunk(queryOrId)
            val (path, start, end, symbol) =
                if (chunkHit != null) {
                    Quad(chunkHit.path, chunkHit.startLine, chunkHit.endLine, chunkHit.symbolName)
                } else {
                    val sym = g.store().findSymbol(queryOrId) ?: return null
                    Quad(sym.path, sym.startLine, sym.endLine, sym.qualified)
                }
            // symbolName is overwritten with the chunk's symbol name or the definition's qualified
            // name, whichever source supplied the span.
            return readCodeSpan(path, start, end, context)?.copy(symbolName = symbol)
        }

        override fun getCodeSpanRange(path: String, startLine: Int, endLine: Int): CodeSpanResponse? =
            readCodeSpan(path, startLine, endLine, 400)

        override fun hasFile(name: String): Boolean =
            activeGraph?.store()?.hasFile(name) == true

        override fun loadTests(name: String): IndexedTests? = activeGraph?.tests()?.load(name)

        override fun listIndexedFiles(): List<IndexedFileResponse> =
            (activeGraph?.store()?.files() ?: emptyMap())
                .values
                .map { IndexedFileResponse(it.path, it.language, it.lines, it.hash, it.skipped) }
                .sortedBy { it.path }

        override fun filterKnownNames(names: Collection<String>): Set<String> {
            val g = activeGraph ?: return emptySet()
            return g.store()
                .filesByPath(names)
                .values
                .filter { it.hash.isNotEmpty() }
                .filter { file ->
                    val bytes = runCatching { java.nio.file.Files.readAllBytes(g.root().resolve(file.path)) }.getOrNull()
                    // Only paths whose file can no longer be read, or whose current bytes hash
                    // differently from the indexed hash, are returned. Rows with an empty hash are
                    // dropped before any disk read.
                    bytes == null || Hashing.hash(bytes) != file.hash
                }
                .map { it.path }
                .toSet()
        }

        override fun findSymbols(query: String, limit: Int, kinds: Set<String>?): List<SymbolResponse> {
            val indexed = activeGraph ?: return emptyList()
            val q = query.trim()
            // A dotted query ("Session.resume") narrows the name match to an
            // owner containing the part before the dot ("Session").
            val ownerHint = q.takeIf { "." in it }?.substringBeforeLast('.')?.substringAfterLast('.')?.lowercase()
            // Only the segment right before the leaf becomes the owner hint. For
            // "pkg.Session.resume" the hint is "session" and the leaf is "resume". For "Session."
            // the leaf is empty, so the result is empty.
            val leaf = q.substringAfterLast('.')
            if (leaf.isEmpty()) return emptyList()
            val lowered = leaf.lowercase()
            // At most 400 name matches are fetched before the kind and owner filters run. The
            // filters can leave fewer results than limit even when more definitions exist.
            return indexed.store()
                .findByName(leaf, 400)
                .filter { kinds == null || it.kind in kinds }
                .filter { ownerHint == null || it.owner.lowercase().contains(ownerHint) }
                .sortedWith(compareBy({
                    // Rank 0 is an exact match, 1 is a case-insensitive match and 2 is a prefix
                    // match. For leaf "Run": "Run" ranks 0, "run" ranks 1, "runAll" ranks 2 and
                    // "doRun" ranks 3. Ties go to the shorter name, then to path and start line.
                    when {
                        it.name == leaf -> 0
                        it.name.lowercase() == lowered -> 1
                        it.name.lowercase().startsWith(lowered) -> 2
                        else -> 3
                    }
                }, { it.name.length }, { it.path }, { it.startLine }))
                .take(limit.coerceIn(1, 200))
                .map { it.toSymbolResponse() }
        }

        /** Definitions of [name], unranked, narrowed by [ownerLeafPrefix]. */
        override fun findSymbolsInOwner(name: String, ownerLeafPrefix: String?): List<SymbolResponse> {
            val indexed = activeGraph ?: return emptyList()
            return SymbolSearch(indexed)
                .searchSymbols(name, ownerLeafPrefix)
                .map { it.toSymbolResponse() }
        }

        /** Definitions of [name] among files of [path]'s language family. */
        override fun findSymbolsByOwner(name: String, path: String, limit: Int): List<SymbolResponse> {
            val indexed = activeGraph ?: return emptyList()
            return indexed.store().findByOwner(name, familyIds(path), limit).map { it.toSymbolResponse() }
        }

        override fun findSymbolsAt(name: String, path: String, limit: Int): List<SymbolResponse> {
            val indexed = activeGraph ?: return emptyList()
            return indexed.store().findAt(name, familyIds(path), limit).map { it.toSymbolResponse() }
        }

        override fun normalizeName(name: String): String? =
            activeGraph?.store()?.normalizeName(name)

        /** Ids of every language in the same family as [path]'s language. */
        private fun familyIds(path: String): List<String> {
            val lang = Language.forPath(path) { "" }
            // A path whose language is not known yields an empty id list.
            return lang?.family?.let { fam ->
                Language.entries.filter { it.family == fam }.map { it.id }
            } ?: emptyList()
        }

        /** Batch symbol resolution over at most 200 distinct codes, with
         *  name lookups cached for the duration of the call. */
        override fun resolveSymbols(
            codes: Collection<String>,
            contextPaths: Collection<String>,
        ): Map<String, SymbolResponse> {
            val indexed = activeGraph ?: return emptyMap()
            val cache = HashMap<String, List<SymbolResponse>>()
            // Duplicate codes are resolved once. Only the first 200 distinct codes are tried, and
            // codes with no pick are left out of the map rather than mapped to null.
            return codes.distinct().take(200).mapNotNull { code ->
                val pick = SymbolResolver2.resolveSymbol(code, contextPaths) { lookupCached(cache, indexed, it) }
                pick?.let { code to it }
            }.toMap()
        }

        /** Resolves a batch of trace tokens against the active graph. */
        override fun traceTokens(
            queries: Collection<TraceTokenQuery>,
            knownPaths: Collection<String>,
        ): Map<String, TraceTokenResult> {
            val indexed = activeGraph ?: return emptyMap()
            return TraceResolver.resolveBatch(queries, knownPaths, indexSource(indexed))
        }

        override fun findTraceTargets(
            query: TraceTokenQuery,
            contextPaths: Collection<String>,
        ): List<TraceTarget> {
            val indexed = activeGraph ?: return emptyList()
            return TraceResolver.traceToken(query, contextPaths, indexSource(indexed))
        }

        private fun indexSource(
            g: CodeIndexReader,
        ): TraceResolver.IndexSource = IndexSourceDelegate(g)

        override fun findDefinitions(path: String): List<SymbolResponse> {
            // The file open is reported before the lookup, even when no graph is loaded.
            notifier.onFileOpened(path)
            return (activeGraph?.store()?.definitionsInFile(path) ?: emptyList()).map { it.toSymbolResponse() }
        }

        override fun findOrigins(query: OriginQuery): List<OriginMatch> =
            activeGraph?.origins()?.findOrigins(query) ?: emptyList()

        override fun getClassInfo(name: String): ClassResponse? {
            val indexed = activeGraph ?: return null
            return ClassResponseBuilder(indexed).describeClass(name)
        }

        override fun findReferences(name: String): ReferencesResponse? {
            val indexed = activeGraph ?: return null
            return ReferenceFinder(indexed).findReferences(name)
        }

        override fun getCallChain(
            method: String,
            className: String,
            maxDepth: Int,
            file: String,
            placeFamily: UsageKind,
            row: Int?,
            ownerLeaf: String,
        ): CallChainResponse? {
            val indexed = activeGraph ?: return null
            return CallChainBuilder(indexed).buildResponse(
                method, className, maxDepth, file, placeFamily, row, ownerLeaf,
            )
        }

        override fun getAliases(): Map<String, String> =
            activeGraph?.store()?.aliases() ?: emptyMap()

        override fun listTypeNames(): List<TypeName> =
            activeGraph?.store()?.typeNames() ?: emptyList()

        override fun listImports(): List<ImportedName> =
            activeGraph?.store()?.imports() ?: emptyList()

        override fun listSymbols(): List<SymbolRow> =
            activeGraph?.store()?.symbols() ?: emptyList()

        override fun listTypeRefs(): List<TypeRefRow> =
            activeGraph?.store()?.typeRefs() ?: emptyList()

        override fun listTypeLinks(): List<TypeLink> =
            activeGraph?.store()?.typeLinks() ?: emptyList()

        override fun getFileUsages(path: String, showAll: Boolean): FileUsagesResponse? {
            val indexed = activeGraph ?: return null
            return UsageFinder(indexed).findUsages(path, showAll)
        }

        override fun locateMember(
            file: String, row: Int, place: MemberPlace,
        ): Pair<String, List<Pair<String, Int>>>? {
            val indexed = activeGraph ?: return null
            return UsageFinder(indexed).findMemberLocations(file, row, place)
        }

        override fun findSubtypes(typeName: String): List<IndexedSubtype> {
            val indexed = activeGraph ?: return emptyList()
            return UsageFinder(indexed).listSubtypes(typeName)
        }

        override fun walkStructure(symbol: String): WalkStructureResponse? {
            val indexed = activeGraph ?: return null
            val def = indexed.store().findSymbol(symbol) ?: return null
            // Only callable symbols have a walkable structure; other kinds return null, as does a
            // symbol without stored blocks.
            if (!def.callable) return null
            val (entries, blocks) = indexed.store().findBlocks(symbol) ?: return null
            val edges = indexed.flowEdges(symbol)
            return WalkStructureResponse(
                1, symbol,
                def.path, def.language,
                def.startLine, def.endLine,
                entries,
                blocks.map { b ->
                    WalkBlock(
                        b.line, b.endLine, b.kind, b.syntax,
                        b.title, b.text,
                        edges.filter { it.line == b.line }.map { it.id },
                    )
                },
            )
        }

        /** The cached tree of the active graph's root folder. */
        override fun getTree(): TreeResponse {
            val ds = activeGraph?.root()
            // With no graph loaded, an empty tree is returned rather than an error.
            return ds?.let { cache.listTree(it) }
                ?: TreeResponse("", emptyList(), false)
        }

        /** A file under the graph's root for the read-only code panel. Opening
         *  a file may widen the active cone; a changed cone invalidates the
         *  graph. */
        override fun resolvePath(relativePath: String, generated: Boolean): Path {
            // Without an active graph there is no root to resolve against, so every path is
            // refused.
            val ds = activeGraph?.root()
                ?: throw ToolException(404, "No folder open")
            notifier.onFileOpened(relativePath)
            // The cone check runs before the path is validated, and invalidate(null) fires
            // whenever setFullWorkspace reports a change.
            if (activeCone.setFullWorkspace(ds, relativePath)) {
                invalidate(null)
            }
            val file: Path = ds.resolve(relativePath).normalize()
            // normalize() folds "../" segments before the prefix test, so a path that climbs out
            // of the root fails here. A blank path would resolve to the root folder itself and is
            // refused too.
            val inRoot = relativePath.isNotBlank() && file.startsWith(ds)
            if (!inRoot ||
                !java.nio.file.Files.isRegularFile(file) ||
                // Symlink guard: a link inside the root pointing outside must
                // not turn into an arbitrary file read.
                !file.toRealPath().startsWith(ds)
            ) {
                throw ToolException(404, "File unavailable")
            }
            // Any segment of the path under the root can match, not just the file name. A file
            // nested anywhere below an excluded folder name is therefore refused as well.
            val excluded =
                ds.relativize(file).any {
                    it.toString() in ExcludedNames.all()
                }
            if (excluded) throw ToolException(404, "File unavailable")
            // Generated files get a 64 MB cap and all others 2 MB. The message divides by a
            // million, so it reads "64 MB" or "2 MB".
            val cap = if (generated) 64_000_000L else 2_000_000L
            if (java.nio.file.Files.size(file) > cap) {
                throw ToolException(413, "File is larger than ${cap / 1_000_000} MB")
            }
            return file
        }

        /** [resolvePath] plus a binary check. */
        override fun readFileBytes(relativePath: String, generated: Boolean): ByteArray {
            val file = resolvePath(relativePath, generated)
            val bytes = java.nio.file.Files.readAllBytes(file)
            // A NUL byte among the first 8000 bytes marks a binary file.
            if (!generated && bytes.take(8_000).any { it == 0.toByte() }) {
                throw ToolException(415, "Binary file")
            }
            return bytes
        }

        /** A flow graph for a bare code snippet, parsed and resolved in memory
         *  without the index. */
        override fun loadGraphBetween(language: String, generatedFlow: String): GraphResponse {
            val lang = Language.forName(language) ?: throw ToolException(400, "Unsupported language")
            if (generatedFlow.isBlank()) throw ToolException(400, "Source is empty")
            // HTML snippets also need the JavaScript parser.
            val required = buildList {
                add(lang.id)
                if (lang == Language.HTML) add("javascript")
            }
            val missingParsers = LanguageSupport.missingDependencies(required)
            if (missingParsers.isNotEmpty()) {
                // Only the first missing dependency's message is reported, though several may be
                // missing.
                throw ToolException(503, missingParsers.values.first())
            }
            val parsedSources = SourceParser.parse(
                "Snippet.${lang.extensions.first()}",
                lang,
                generatedFlow,
            )
            // Only callable symbols become nodes and call targets. Calls to anything else count
            // toward the unresolved total.
            val callables = parsedSources.symbols.filter { it.callable }
            val toCallable: (ParsedSymbol) -> CallResolver.Callable =
                { s: ParsedSymbol ->
                    CallResolver.Callable(s.id, s.name, s.owner, s.kind, lang.family)
                }
            val collectCall: (ParsedCall) -> CallResolver.Call =
                { c: ParsedCall ->
                    CallResolver.Call(
                        c.callerId, c.name, c.receiver, c.receiverType, c.arguments, c.line,
                        c.constructs, c.family,
                    )
                }
            val resolved = CallResolver.resolve(
                callables.map(toCallable),
                parsedSources.calls.map(collectCall),
                typeRefs = SequenceCollector.collect(parsedSources.typeRefs.asSequence().map { toTypeRefRow(it) }),
            )
            val nodes = callables.map { s ->
                FlowNode(s.id, "${s.name}()", s.owner, s.language, s.path, s.startLine, s.endLine, s.snippet)
            }
            return withGridLayout(GraphResponse("", nodes, resolved.edges, 1, 0, resolved.unresolved))
        }

        private fun lookupCached(
            cache: HashMap<String, List<SymbolResponse>>,
            graph: CodeIndexReader,
            name: String,
        ): List<SymbolResponse> =
            cache.getOrPut(name) {
                // The store is queried by the lowercased name, while the cache key keeps the
                // caller's casing.
                graph.store().findByNames(setOf(name.lowercase())).map { it.toSymbolResponse() }
            }

        private fun toTypeRefRow(ref: ParsedTypeRef): TypeRefRow =
            TypeRefRow("", ref.name, ref.line, ref.kind, ref.qualifier, ref.alias, ref.family)
    }

    private val indexer = RevisionIndexer(scope)
}
