package com.altatix.workspace

import app.index.CacheRegistry
import app.index.CallChainBuilder
import app.index.ChangeLog
import app.index.ClassResponseBuilder
import app.index.CodeIndex
import app.index.CodeIndexGateway
import app.index.CodeIndexReader
import app.index.CodeQueryApi
import app.index.CompilerStore
import app.index.CrossingProvider
import app.index.ErrorMessages
import app.index.ExcludedNames
import app.index.FileTreeCache
import app.index.FileWatcher
import app.index.GraphPatch
import app.index.GraphQueries
import app.index.GraphStore
import app.index.Hashing
import app.index.IndexClient
import app.index.IndexLockGuard
import app.index.IndexStore
import app.index.Indexer
import app.index.MemoryGuard
import app.index.ParseCache
import app.index.ProjectWatcher
import app.index.ReferenceFinder
import app.index.ReferenceResolver
import app.index.ResolveContext
import app.index.RevisionIndexer
import app.index.RootPath
import app.index.SymbolSearch
import app.index.ToolException
import app.index.TraceResolver
import app.index.UsageFinder
import app.index.WorkspaceWatcher
import app.index.toSymbolResponse
import com.altatix.client.request.TraceTokenQuery
import com.altatix.client.request.WorkspaceConeUpdateRequest
import com.altatix.client.response.CallChainResponse
import com.altatix.client.response.ClassResponse
import com.altatix.client.response.CodeSpanResponse
import com.altatix.client.response.DirsResponse
import com.altatix.client.response.FileUsagesResponse
import com.altatix.client.response.FlowEdge
import com.altatix.client.response.FlowNode
import com.altatix.client.response.GraphResponse
import com.altatix.client.response.GraphSummaryResponse
import com.altatix.client.response.IndexStatusResponse
import com.altatix.client.response.IndexedFileResponse
import com.altatix.client.response.OriginMatch
import com.altatix.client.response.ProjectResponse
import com.altatix.client.response.ReferencesResponse
import com.altatix.client.response.SearchResponse
import com.altatix.client.response.SymbolResponse
import com.altatix.client.response.TraceTarget
import com.altatix.client.response.TraceTokenResult
import com.altatix.client.response.TreeResponse
import com.altatix.client.response.TypeLink
import com.altatix.client.response.WalkBlock
import com.altatix.client.response.WalkStructureResponse
import com.altatix.client.response.WorkspaceConeResponse
import com.altatix.codeindexer.IndexOutcome
import com.altatix.codeindexer.model.ImportedName
import com.altatix.codeindexer.model.SymbolRow
import com.altatix.codeindexer.model.TypeName
import com.altatix.codeindexer.model.TypeRefRow
import com.altatix.codeindexer.resolve.CallResolver
import com.altatix.logindexer.model.OriginQuery
import com.altatix.notification.Work
import com.altatix.sourceparser.Language
import com.altatix.sourceparser.SourceParser
import com.altatix.sourceparser.parse.ParsedCall
import com.altatix.sourceparser.parse.ParsedSymbol
import com.altatix.sourceparser.typeref.ParsedTypeRef
import com.altatix.sourceparser.usage.MemberPlace
import com.altatix.sourceparser.usage.UsageKind
import com.altatix.sqlite.SqliteDatabase
import com.altatix.testindexer.IndexedTests
import com.altatix.workspace.cone.ActiveConeManager
import com.altatix.workspace.cone.flows.FoldExternalIndex
import com.altatix.workspace.watch.WatchMark
import java.io.IOException
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Comparator
import java.util.HexFormat
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.Pair
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.future.asCompletableFuture
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.apache.lucene.store.AlreadyClosedException
import org.apache.lucene.store.LockReleaseFailedException

/**
 * The workspace authority for the app process.
 *
 * Owns the open workspace, the project registry, the active cone and the workspace index
 * lifecycle.
 *
 * Workspace-backed code index that keeps one bound graph, queues invalidations and runs indexing
 * passes on a background scope.
 *
 * Owns the open folder's index reader; replacing it happens under mutex, while close reads it
 * without the lock.
 */
class DefaultWorkspaceManager(
    internal val registry: ProjectRegistry?,
    private val notifier: Notifier,
    private val releaseAt: () -> String?,
    private val eagerLoad: Boolean,
    private val crossingsOf: () -> CrossingProvider,
    private val detailedLog: () -> Boolean,
    private val graphHeapNodeLimit: Int,
    private val coneManager: ActiveConeManager,
    /** Maps a normalised project path to its index.db file on disk. */
    internal val indexFile: (Path) -> Path = { p ->
        val h = MessageDigest.getInstance("SHA-256")
            .digest(p.toAbsolutePath().normalize().toString().toByteArray())
            .take(4).joinToString("") { "%02x".format(it) }
        // Honour $JGFT_CACHE_DIR when it is set.
        val repoCache = System.getenv("JGFT_CACHE_DIR") ?: ".kotlin-graph-cache"
        Path.of(repoCache, h, "index.db")
    },
    /** The native file watcher, or the desktop app's file events, that feeds the watchers. */
    private val watcher: FileWatcher = WorkspaceWatcher(),
) : AutoCloseable, CodeIndex {
    private class PendingIndex(
        val path: Path,
        val deferred: Deferred<CodeIndexReader>,
    )

    companion object {
        /** An empty graph. */
        private val EMPTY_GRAPH =
            GraphResponse("", emptyList(), emptyList(), 0, 0, 0)

        const val HTTP_CONFLICT = 409

        /** True when [error] or one of its first causes shows the index lock is closed, unreleasable or missing. */
        fun isIndexLockError(error: Throwable): Boolean =
            generateSequence(error) { it.cause?.takeIf { cause -> cause !== it } }
                .take(8)
                .any {
                    it is AlreadyClosedException || it is LockReleaseFailedException ||
                        (it is NoSuchFileException && it.file?.endsWith("write.lock") == true)
                }

        /** True when [count] reaches 100 or [amount] reaches 1000. */
        fun isLargeBatch(count: Int, amount: Long): Boolean = count >= 100 || amount >= 1000L

        /** Deletes [path] if it exists. */
        fun deleteFileIfExists(path: Path) {
            Files.deleteIfExists(path)
        }
    }

    /**
     * Work waiting to run with the next indexing pass, updated atomically by [invalidate].
     */
    private val pendingNeed = AtomicReference(Need.NOTHING)

    /**
     * Holds at most one root and mark. A run reads it only when its root matches, and nothing here
     * clears it.
     */
    private val pendingWatch = AtomicReference<Pair<Path, WatchMark>?>(null)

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

    /** The open folder's watchers: the file feed (its change log) and Git ref moves. */
    val projectWatcher: ProjectWatcher =
        ProjectWatcher(indexFile, watcher)

    private val refreshJob = AtomicReference<Job?>(null)

    init {
        // The file tree follows the watcher's change feed and the folder it watches.
        addListener(projectWatcher.changeLog) { projectWatcher.watchedRoot }
    }

    /** Exposes the active graph. */
    internal fun currentGraph(): CodeIndexReader? = activeGraph

    /** The index client handed to callers; each call reads the graph active
     *  at that moment. */
    private val delegate: IndexClient = object : IndexClient {
        override fun rootPath(): Path? = activeRoot

        override fun loadGraph(): GraphResponse? = getGraph()

        override fun findFlowNode(id: String): FlowNode? = findNode(id)

        override fun findFlowEdges(nodeId: String, outgoing: Boolean): List<FlowEdge> =
            getEdges(nodeId, outgoing)

        override fun resolveMap(ids: Collection<String>): Map<String, String?> =
            activeGraph?.symbolStore?.resolveMap(ids) ?: emptyMap()

        override fun search(query: String, limit: Int): SearchResponse {
            // The search is reported even when no graph is loaded and the result is empty.
            notifier.onSearch(query)
            return activeGraph?.codeSearch?.search(query, limit)
                ?: SearchResponse(query, emptyList(), 0L)
        }

        override fun getCodeSpan(queryOrId: String, context: Int): CodeSpanResponse? {
            // The graph is read once into a local, so a reload that swaps activeGraph mid-call
            // cannot mix two graphs in one answer. The other methods here follow the same pattern.
            val g = activeGraph ?: return null
            // A chunk hit wins; otherwise the symbol's own span is used.
            val chunkHit = g.searchIndex.findChunk(queryOrId)
            val (path, start, end, symbol) =
                if (chunkHit != null) {
                    Quad(chunkHit.path, chunkHit.startLine, chunkHit.endLine, chunkHit.symbolName)
                } else {
                    val sym = g.symbolStore.findSymbol(queryOrId) ?: return null
                    Quad(sym.path, sym.startLine, sym.endLine, sym.qualified)
                }
            // symbolName is overwritten with the chunk's symbol name or the definition's qualified
            // name, whichever source supplied the span.
            return readCodeSpan(path, start, end, context)?.copy(symbol = symbol)
        }

        override fun getCodeSpanRange(path: String, startLine: Int, endLine: Int): CodeSpanResponse? =
            readCodeSpan(path, startLine, endLine, 400)

        override fun hasFile(filePath: String): Boolean =
            activeGraph?.symbolStore?.hasFile(filePath) == true

        override fun loadTests(filePath: String): IndexedTests? = activeGraph?.tests()?.load(filePath)

        override fun listIndexedFiles(): List<IndexedFileResponse> =
            (activeGraph?.symbolStore?.files() ?: emptyMap())
                .values
                .map { IndexedFileResponse(it.path, it.language, it.lines, it.hash, it.skipped) }
                .sortedBy { it.path }

        override fun filterKnownNames(names: Collection<String>): Set<String> {
            val g = activeGraph ?: return emptySet()
            return g.symbolStore
                .filesByPath(names)
                .values
                .filter { it.hash.isNotEmpty() }
                .filter { file ->
                    val bytes = runCatching { java.nio.file.Files.readAllBytes(g.rootDir.resolve(file.path)) }.getOrNull()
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
            return indexed.symbolStore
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
            return indexed.symbolStore.findByOwner(name, familyIds(path), limit).map { it.toSymbolResponse() }
        }

        override fun findSymbolsAt(name: String, path: String, limit: Int): List<SymbolResponse> {
            val indexed = activeGraph ?: return emptyList()
            return indexed.symbolStore.findAt(name, familyIds(path), limit).map { it.toSymbolResponse() }
        }

        override fun normalizeName(name: String): String? =
            activeGraph?.symbolStore?.normalizeName(name)

        /** Ids of every language in the same family as [path]'s language. */
        private fun familyIds(path: String): List<String> {
            val lang = Language.detect(path) { "" }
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
                val pick = ReferenceResolver.resolveSymbol(code, contextPaths) { lookupCached(cache, indexed, it) }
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
        ): TraceResolver.Lookup = IndexSourceDelegate(g)

        override fun findDefinitions(path: String): List<SymbolResponse> {
            // The file open is reported before the lookup, even when no graph is loaded.
            notifier.onFileOpened(path)
            return (activeGraph?.symbolStore?.definitionsInFile(path) ?: emptyList()).map { it.toSymbolResponse() }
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
            symbolId: String,
            file: String,
            line: Int,
            label: String,
            kind: UsageKind,
            depth: Int?,
            direction: String,
        ): CallChainResponse? {
            val indexed = activeGraph ?: return null
            return CallChainBuilder(indexed).buildResponse(
                symbolId, file, line, label, kind, depth, direction,
            )
        }

        override fun getAliases(): Map<String, String> =
            activeGraph?.symbolStore?.aliases() ?: emptyMap()

        override fun listTypeNames(): List<TypeName> =
            activeGraph?.symbolStore?.typeNames() ?: emptyList()

        override fun listImports(): List<ImportedName> =
            activeGraph?.symbolStore?.imports() ?: emptyList()

        override fun listSymbols(): List<SymbolRow> =
            activeGraph?.symbolStore?.symbols() ?: emptyList()

        override fun listTypeRefs(): List<TypeRefRow> =
            activeGraph?.symbolStore?.typeRefs() ?: emptyList()

        override fun listTypeLinks(): List<TypeLink> =
            activeGraph?.symbolStore?.typeLinks() ?: emptyList()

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
            val def = indexed.symbolStore.findSymbol(symbol) ?: return null
            // Only callable symbols have a walkable structure; other kinds return null, as does a
            // symbol without stored blocks.
            if (!def.callable) return null
            val (entries, blocks) = indexed.symbolStore.findBlocks(symbol) ?: return null
            val edges = indexed.getCalleesOf(symbol)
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
            val root = activeGraph?.rootDir
            // With no graph loaded, an empty tree is returned rather than an error.
            return root?.let { cache.listTree(it) }
                ?: TreeResponse("", emptyList(), false)
        }

        /** A file under the graph's root for the read-only code panel. Opening
         *  a file may widen the active cone; a changed cone invalidates the
         *  graph. */
        override fun resolvePath(relativePath: String, generated: Boolean): Path {
            // Without an active graph there is no root to resolve against, so every path is
            // refused.
            val root = activeGraph?.rootDir
                ?: throw ToolException(404, "No folder open")
            notifier.onFileOpened(relativePath)
            // The cone check runs before the path is validated, and invalidate(null) fires
            // whenever setFullWorkspace reports a change.
            if (coneManager.activatePartition(root, relativePath)) {
                invalidate(null)
            }
            val file: Path = root.resolve(relativePath).normalize()
            // normalize() folds "../" segments before the prefix test, so a path that climbs out
            // of the root fails here. A blank path would resolve to the root folder itself and is
            // refused too.
            val inRoot = relativePath.isNotBlank() && file.startsWith(root)
            if (!inRoot ||
                !java.nio.file.Files.isRegularFile(file) ||
                // Symlink guard: a link inside the root pointing outside must
                // not turn into an arbitrary file read.
                !file.toRealPath().startsWith(root)
            ) {
                throw ToolException(404, "File unavailable")
            }
            // Any segment of the path under the root can match, not just the file name. A file
            // nested anywhere below an excluded folder name is therefore refused as well.
            val excluded =
                root.relativize(file).any {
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
            val toCall: (ParsedCall) -> CallResolver.Call =
                { c: ParsedCall ->
                    CallResolver.Call(
                        c.callerId, c.name, c.receiver, c.receiverType, c.arguments, c.line,
                        c.constructs, c.family,
                    )
                }
            val resolved = CallResolver.resolve(
                callables.map(toCallable),
                parsedSources.calls.map(toCall),
                typeRefs = parsedSources.typeRefs.map { toTypeRefRow(it) },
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
                graph.symbolStore.findByNames(setOf(name.lowercase())).map { it.toSymbolResponse() }
            }

        private fun toTypeRefRow(ref: ParsedTypeRef): TypeRefRow =
            TypeRefRow("", ref.name, ref.line, ref.kind, ref.qualifier, ref.alias, ref.family)
    }

    private val indexer = RevisionIndexer(scope)

    override fun crossingProvider(): CrossingProvider = crossingsOf()
    override val activeRoot: Path? get() = activeGraph?.rootDir

    fun addListener(key: ChangeLog, listener: () -> RootPath?) = cache.setSource(key, listener)
    fun removeSource(uri: String) = cache.invalidate(uri)
    fun attach(fabric: CacheRegistry) {
        cache.registerDiagnostics(fabric)
        indexer.register(fabric)
        coneManager.registerCache(fabric)
    }
    fun getCacheSize(): Long? = activeGraph?.rootDir?.let { cache.seqFor(it) }
    override fun clearCache() = cache.invalidate()

    override suspend fun fetchGraph(root: Path, verbose: Boolean): GraphResponse {
        return openWorkspace(root, verbose, false)
    }

    override suspend fun refreshGraph(root: Path, verbose: Boolean): GraphResponse {
        return openWorkspace(root, verbose, true)
    }

    /**
     * Gives up the active workspace when [rootPath] matches this instance's claim id:
     * cancels a pending index run, releases the graph and reports that another
     * instance took the folder over. Returns false when the claim id does not match.
     */
    override suspend fun closeIfOwner(rootPath: String): Boolean {
        // Constant-time comparison of the claim id.
        if (!MessageDigest.isEqual(rootPath.toByteArray(), claimId.toByteArray())) return false

        mutex.withLock {
            // With no active graph there is nothing to give up; the id still matched, so this
            // returns true without touching the status.
            val current = activeGraph ?: return true
            // Waits until the run has actually stopped before the claim is released.
            activeJob?.deferred?.cancelAndJoin()
            pendingNeed.set(Need.NOTHING)
            withContext(Dispatchers.IO) { releaseIndexClaim(current) }
            activeGraph = null
            // fileName is null for a filesystem root such as "/", so the full path is shown
            // instead.
            val folder = current.rootDir.fileName?.toString() ?: current.rootDir.toString()
            statusFlow.value = IndexStatusResponse(
                "idle",
                "",
                message = "Another wtfcode took over $folder. Open it again here to take it back.",
            )
        }
        return true
    }


    private fun pathForOpen(path: Path): Path {
        // A missing path also fails here, since isDirectory is false for it.
        if (!Files.isDirectory(path)) throw notADirectory(path)
        return path.toRealPath()
    }

    /** The error for a path that is not a folder: 404 when nothing is there, 400 otherwise. */
    private fun notADirectory(path: Path): ToolException =
        if (Files.exists(path)) ToolException(400, "Not a folder: $path") else ToolException(404, "Folder not found: $path")

    // Reuses the active graph when the requested path is already open.
    private suspend fun openWorkspace(
        path: Path,
        waitForIndex: Boolean,
        takeOverIndex: Boolean,
    ): GraphResponse {
        val requested = withContext(Dispatchers.IO) { pathForOpen(path) }
        val (response, job) =
            mutex.withLock {
                val previous = activeGraph
                val graph: CodeIndexReader
                // Both sides are real paths, so symlinked or relative spellings of the same folder
                // reuse the open graph.
                if (previous != null && previous.rootDir == requested) {
                    graph = previous
                } else {
                    // Cancel the outgoing graph's indexing job before swapping graphs.
                    activeJob?.deferred?.cancelAndJoin()
                    // A need recorded for the old graph must not carry over to the new one.
                    pendingNeed.set(Need.NOTHING)
                    graph =
                        withContext(Dispatchers.IO) {
                            val opened =
                                try {
                                    openGraph(requested, takeOverIndex)
                                } catch (e: Exception) {
                                    // The status tells why the folder could not be opened; the
                                    // previous folder, if any, stays open.
                                    statusFlow.value =
                                        IndexStatusResponse(
                                            status = "failed",
                                            rootHint = requested.toString(),
                                            failMessage = ErrorMessages.describe(e, "This folder could not be opened."),
                                        )
                                    throw e
                                }
                            // Publish the new graph, then close the old one.
                            activeGraph = opened
                            previous?.let { releaseIndexClaim(it) }
                            opened
                        }
                }
                // Only a newly opened graph under eagerLoad reads its stored watch mark. If it gives a
                // non-null need, indexing starts with NOTHING; otherwise, including on reuse, it
                // starts with EVERYTHING.
                val startupNeed =
                    if (eagerLoad && graph !== previous) {
                        runInterruptible(Dispatchers.IO) {
                            findWatchMark(graph.rootDir)
                        }
                    } else {
                        null
                    }
                graph.graphResponse to
                    startIndexing(
                        graph,
                        if (startupNeed != null) Need.NOTHING else Need.EVERYTHING,
                    )
            }
        // Watching starts with the first open and then follows whichever folder is open. Changed
        // paths queue a pass for them; a change of the Git index, or a full refresh, queues everything.
        projectWatcher.start({ activeRoot }, { names -> invalidate(names) }, ::findWatchMark, ::setPendingWatch) { invalidate(null) }
        // Runs after the lock is released, so registry recording and the compiler scan don't block
        // other opens. Scan failures are dropped.
        withContext(Dispatchers.IO) {
            registry?.recordOpened(requested.toString())
            runCatching { activeGraph?.graph?.compilerIndex?.scan(requested) }
        }
        return awaitIndexing(job, waitForIndex, response)
    }

    private fun openGraph(
        root: Path,
        takeOverIndex: Boolean,
    ): CodeIndexReader {
        val file = indexFile(root)
        val layout = Files.createDirectories(file.resolveSibling("search"))
        val store = try {
            IndexStore(layout)
        } catch (e: org.apache.lucene.store.LockObtainFailedException) {
            if (!takeOverIndex) {
                throw ToolException(
                    HTTP_CONFLICT,
                    "Another wtfcode is already using this folder's index. Take it over, or close that one first.",
                    "INDEX_IN_USE",
                )
            }
            // Ask the other holder to let go of the index, then wait for the lock.
            IndexLockGuard().releaseIndexHolders(file.parent)
            // The lock may still be held right after the release request, so this polls instead of
            // opening once.
            acquireIndexLock(layout)
        }
        var sqlite: SqliteDatabase? = null
        try {
            sqlite = SqliteDatabase.open(file)
            val index = GraphStore(sqlite, compilerIndex = CompilerStore(file.resolveSibling("compiler.db")), graphHeapNodeLimit = graphHeapNodeLimit)
            val snapshot = loadGraph(root, index)
            val graph =
                CodeIndexReader(
                    rootDir = root,
                    database = sqlite,
                    store = store,
                    graph = index,
                    graphResponse = snapshot.response,
                    workspaceId = index.getMeta("scan_id"),
                    remote = snapshot.exceeded,
                    nodeCount = snapshot.nodeCount,
                )
            // Record this process as the index holder; failures are ignored.
            runCatching { IndexClaim.forCurrentProcess(releaseAt(), claimId).write(file.parent) }
            return graph
        } catch (error: Exception) {
            // The lock is only freed on close. Closing both here keeps a failed open from holding
            // the folder's index. sqlite is still null if opening it threw.
            sqlite?.close()
            store.close()
            throw error
        }
    }

    // Retries for up to 15 seconds while another instance releases the search index lock.
    private fun acquireIndexLock(layout: Path): IndexStore {
        // 15_000_000_000 ns is 15 s. With a 200 ms sleep between tries, that is about 75 attempts
        // before giving up with INDEX_IN_USE.
        val deadline = System.nanoTime() + 15_000_000_000L
        while (true) {
            try {
                return IndexStore(layout)
            } catch (e: org.apache.lucene.store.LockObtainFailedException) {
                if (System.nanoTime() > deadline) {
                    throw ToolException(
                        HTTP_CONFLICT,
                        "The other wtfcode did not let go of this folder. Close it, then open the folder again.",
                        "INDEX_IN_USE",
                    )
                }
                // Blocks the thread; callers reach this on Dispatchers.IO.
                Thread.sleep(200)
            }
        }
    }

    /**
     * Close the reader, then release this manager's claim on the folder that holds its index.
     */
    private fun releaseIndexClaim(index: CodeIndexReader) {
        // The reader is closed before the claim on its index folder is released.
        index.close()
        IndexClaim.release(indexFile(index.rootDir).parent, claimId)
    }

    override fun close() {
        // Failures are logged rather than thrown, so the fields below are always cleared.
        runCatching { projectWatcher.close() }
            .onFailure { System.err.println("[jgft] stopWatching error: ${it::class.simpleName}: ${it.message}") }
        cache.close()
        // Cancelling first makes the join below wait only for the pass to wind down.
        scope.cancel()
        // Wait for the indexing pass to settle; its outcome does not matter here.
        activeJob?.deferred?.asCompletableFuture()?.let { future -> runCatching { future.join() } }
        // Settled: nothing is pending and no indexing pass is running or was cancelled.
        var settled = false
        // Settled means nothing is pending and the last pass completed normally; isCancelled is
        // also true for a failed pass, so a failed or cancelled pass is never settled.
        if (pendingNeed.get() == Need.NOTHING) {
            val job = activeJob?.deferred
            settled = job == null || (job.isCompleted && !job.isCancelled)
        }
        // A buffered watch mark for the open folder is recorded only once its index is settled.
        val buffered = pendingWatch.get()
        val live = activeGraph
        // A mark is recorded only for the folder it was buffered for, never for another open
        // folder.
        if (settled && buffered != null && live != null && live.rootDir == buffered.first) {
            // A failure to record the mark must not stop the claim release below.
            runCatching {
                live.graph.writeMeta(
                    mapOf("watch_event_id" to buffered.second.id.toString(), "watch_device" to buffered.second.device),
                )
            }
        }
        activeGraph?.let(::releaseIndexClaim)
        activeGraph = null
        activeJob = null
        statusFlow.value = IndexStatusResponse(status = "idle", rootHint = "")
    }

    override suspend fun fetchGraph(
        refresh: Boolean,
        wait: Boolean,
    ): GraphResponse {
        val (response, pending) =
            mutex.withLock {
                val graph =
                    activeGraph
                        ?: return EMPTY_GRAPH
                graph.graphResponse to startIndexing(graph, Need(true, refresh, emptySet()))
            }
        // Waiting for the indexing happens outside the lock.
        return awaitIndexing(pending, wait, response)
    }

    override suspend fun rebuildGraph(wait: Boolean): GraphResponse {
        // The whole rebuild runs under the lock: cancel the in-flight indexing, drop the old
        // index, open a fresh one and start indexing it.
        val (response, pending) =
            mutex.withLock {
                val graph =
                    activeGraph
                        ?: return EMPTY_GRAPH
                // Joining makes sure the old pass has finished before its index is deleted.
                activeJob?.deferred?.cancelAndJoin()
                // The rebuild starts its own full pass below, so any queued request is dropped.
                pendingNeed.set(Need.NOTHING)
                val rebuilt =
                    withContext(Dispatchers.IO) {
                        // Cleared before the reader is closed so close never sees a closed reader.
                        activeGraph = null
                        releaseIndexClaim(graph)
                        try {
                            deleteIndexFiles(graph.rootDir)
                            openGraph(graph.rootDir, false)
                        } catch (e: Exception) {
                            // Report the failure before rethrowing it to the caller.
                            statusFlow.value =
                                IndexStatusResponse(
                                    status = "failed",
                                    rootHint = graph.rootDir.toString(),
                                    failMessage =
                                        ErrorMessages.describe(
                                            e,
                                            "This folder's index could not be rebuilt. Open the folder again to retry.",
                                        ),
                                )
                            // activeGraph stays null after a failure, so later calls return
                            // EMPTY_GRAPH until the folder is opened again.
                            throw e
                        }
                    }
                activeGraph = rebuilt
                rebuilt.graphResponse to startIndexing(rebuilt, Need(true, true, emptySet()))
            }
        return awaitIndexing(pending, wait, response)
    }

    /**
     * Rebuilds the graph of [graphEngine]'s workspace while it is still the active one.
     * Runs at most once every five minutes and leaves the index alone while another
     * live process holds its claim.
     */
    internal suspend fun refreshIndex(graphEngine: CodeIndexReader) {
        val now = System.nanoTime()
        // A null timestamp means no attempt has been made yet, so the first call always passes the
        // 300 s (300_000_000_000 ns) gate.
        val last = lastRunNanos.get()
        // five minutes
        if (last != null && now - last < 300_000_000_000L) return
        // Only the caller that wins this swap goes on; concurrent callers return without
        // refreshing.
        if (!lastRunNanos.compareAndSet(last, now)) return
        val currentPath = graphEngine.rootDir
        mutex.withLock {
            val liveEngine = activeGraph
            // Compares the store by identity as well, so a reader rebound to the same root also
            // aborts this refresh.
            if (liveEngine == null ||
                liveEngine.rootDir != currentPath ||
                liveEngine.store !== graphEngine.store
            ) {
                return // workspace changed / rebound while acquiring the lock
            }

            // Wait for a running pass to finish first.
            activeJob?.deferred?.join()

            // If another live process holds the index claim, leave the index alone.
            val indexDir = indexFile(currentPath).parent
            // A claim held by this same process, or one that is no longer live, does not block the
            // refresh.
            val live = withContext(Dispatchers.IO) { DefaultWorkspaceManagerReadClaim(indexDir).runSuspend(this) }?.takeIf { it.live() && it.pid != ProcessHandle.current().pid() }
            if (live != null) {

                return
            }

            val newEngine = withContext(Dispatchers.IO) {
                // Detach the active graph first so no caller uses it while it is released.
                activeGraph = null
                releaseIndexClaim(liveEngine)
                // A ToolException propagates without cleanup; any other failure clears the search
                // directory and retries once, and a second failure propagates with no graph bound.
                try { openGraph(currentPath, false) } catch (e: ToolException) {
                    throw e
                } catch (e: Exception) {
                    // Loading failed: clear the search directory and load again.
                    val searchDir = indexDir.resolve("search")
                    if (Files.isDirectory(searchDir)) {
                        // Reverse order deletes children before their directories; `use` closes
                        // the walk stream.
                        Files.walk(searchDir).use { walk ->
                            walk.sorted(Comparator.reverseOrder())
                                .forEach { Files.deleteIfExists(it) }
                        }
                    }
                    openGraph(currentPath, false)
                }
            }

            activeGraph = newEngine
            // A reload always gets a full symbol pass with no specific roots.
            startIndexing(newEngine, Need(true, true, emptySet()))
        }
    }

    /**
     * Deletes the index file of the workspace at [path], its `-wal` and `-shm` sidecars
     * and the `search` directory next to it.
     */
    private fun deleteIndexFiles(path: Path) {
        val indexFile = indexFile(path)
        listOf(
            indexFile,
            indexFile.resolveSibling("${indexFile.fileName}-wal"),
            indexFile.resolveSibling("${indexFile.fileName}-shm"),
        ).forEach { Files.deleteIfExists(it) }
        val searchDir = indexFile.resolveSibling("search")
        if (Files.isDirectory(searchDir)) {
            Files.walk(searchDir).use { walk ->
                walk.sorted(Comparator.reverseOrder()).forEach { Files.deleteIfExists(it) }
            }
        }
    }

    /**
     * Queues work for [names], or for everything when [names] is null, and schedules
     * a run of the queued work.
     */
    override fun invalidate(names: Collection<String>?) {
        if (names != null && names.isEmpty()) return   // an empty collection marks nothing
        val need =
            if (names == null) {
                Need.EVERYTHING
            } else {
                // Named invalidations mark only their roots, not the symbol flags.
                Need(false, false, names.toSet())
            }
        // Merges atomically with whatever is already queued, so concurrent invalidations are not
        // lost.
        pendingNeed.updateAndGet { need + it }
        scheduleNeedReset()
    }

    /**
     * If a graph is bound, no indexing pass is running and the pending need carries work,
     * starts the next pass. Without a bound graph the need stays queued.
     */
    private fun scheduleNeedReset() {
        // Runs asynchronously; invalidate returns before the check, which the mutex serializes
        // with refreshIndex.
        scope.launch {
            mutex.withLock {
                val engine = activeGraph ?: return@launch // nothing bound: the need stays queued
                // A missing or finished job counts as not running.
                val running = activeJob?.deferred?.isActive ?: false
                if (running) {
                    return@launch
                }
                val currentNeed = pendingNeed.get()
                if (currentNeed == Need.NOTHING) {
                    return@launch
                }
                // Start the next run immediately so the caller sees fresh results without
                // waiting for a workspace re-bind.
                startIndexing(engine, Need.NOTHING)
            }
        }
    }

    private fun startIndexing(
        index: CodeIndexReader,
        need: Need,
    ): PendingIndex {
        // Merge this open's need into the single pending slot.
        pendingNeed.updateAndGet { active -> need + active }

        /**
         * Captured before cancelling so the new run can wait for the old one to wind down. Two
         * runs must never index at once.
         */
        val previous = activeJob?.deferred
        previous?.cancel() // stop a run already in flight

        statusFlow.value =
            IndexStatusResponse(
                status = "indexing",
                rootHint = index.rootDir.toString(),
                phase = "Starting",
            )

        val deferred: Deferred<CodeIndexReader> =
            scope.async {
                // Wait for the superseded run to wind down, even if this run is cancelled
                // meanwhile; then stop here if it was.
                withContext(NonCancellable) { DefaultWorkspaceManagerJoin(previous).runSuspend(this) }
                // The wait above ignores cancellation, so this is where a run cancelled while
                // waiting stops, before it takes any pending need.
                ensureActive()

                // Read the watch mark for this root and take the pending need, so a failure
                // below can restore what this run took.
                val watchMark = pendingWatch.get()?.takeIf { it.first == index.rootDir }?.second
                // The need is taken atomically. Opens arriving after this point merge into a fresh
                // slot for the next run instead of being lost.
                val consumedNeed = pendingNeed.getAndSet(Need.NOTHING)
                try {
                    // Build on the active reader when it is for the same root, otherwise on the given one.
                    val previousReader =
                        activeGraph?.takeIf { it.rootDir == index.rootDir } ?: index
                    indexFolder(previousReader, consumedNeed, watchMark)
                } catch (c: CancellationException) {
                    // Cancellation is rethrown as is.
                    throw c
                } catch (e: Throwable) {
                    // Re-queue the consumed work as pending need so whichever run runs next
                    // carries it. pendingWatch was never cleared, so it's already intact.
                    pendingNeed.updateAndGet { current -> current + consumedNeed }
                    throw e
                }
            }
        // Runs on the thread completing the job, or inline here if it has already completed.
        deferred.invokeOnCompletion { maybeRescheduleNeed(it) }
        /**
         * awaitIndexing compares against activeJob to find a replacement, so the newest run must
         * be stored here.
         */
        val pending = PendingIndex(index.rootDir, deferred)
        activeJob = pending
        return pending
    }

    internal fun setPendingWatch(path: Path, mark: WatchMark) {
        pendingWatch.set(path to mark)
    }

    /**
     * Returns null unless the active graph is for this root and both meta values are present and
     * readable. The event id must also parse as a Long.
     */
    internal fun findWatchMark(path: Path): WatchMark? {
        val store = (activeGraph?.takeIf { it.rootDir == path }) ?: return null
        val db = store.graph ?: return null
        val id = runCatching { db.getMeta("watch_event_id")?.toLongOrNull() }.getOrNull() ?: return null
        val device = runCatching { db.getMeta("watch_device") }.getOrNull() ?: return null
        return WatchMark(id, device)
    }

    private suspend fun persistWatchMark(index: CodeIndexReader, watchMark: WatchMark): Result<Unit> =
        withContext(Dispatchers.IO) {
            DefaultWorkspaceManagerWatchEvent(index, watchMark).runSuspend(this)
        }

    private suspend fun awaitIndexing(job: PendingIndex, waitForIndex: Boolean, response: GraphResponse):
        GraphResponse {
        // Returns the caller's response at once and leaves indexing running in the background.
        if (!waitForIndex) return response

        var pending = job
        while (true) {
            try {
                return pending.deferred.await().graphResponse
            } catch (e: CancellationException) {
                // Rethrows if the caller itself was cancelled. Only a cancelled indexing job goes
                // on to the replacement check.
                currentCoroutineContext().ensureActive()
                val replacement = activeJob
                // A newer job for the same root supersedes this one, so its result is awaited
                // instead. A job for another root, or no job, ends in a 409.
                if (replacement != null && replacement !== pending && replacement.path == pending.path) {
                    pending = replacement
                    continue
                }
                throw ToolException(
                    status = HTTP_CONFLICT,
                    message =
                        "Indexing ${pending.path} was stopped: another folder was opened, or the " +
                            "app is closing.",
                )
            }
        }
    }

    private fun loadGraph(
        path: Path,
        store: GraphStore,
    ): LoadedGraph =
        try {
            // Without a scan_id the store has never been scanned, so an empty graph for this root
            // is returned.
            if (store.getMeta("scan_id") == null) {
                LoadedGraph(response = EMPTY_GRAPH.copy(root = path.toString()), exceeded = false, nodeCount = 0)
            } else {
                val fileCounts = store.fileCounts()
                val unresolvedCalls = store.getMeta("unresolved_calls")?.toIntOrNull() ?: 0
                val nodeCount = store.nodeCount()
                // Strictly greater: with graphHeapNodeLimit 500, a store of 500 nodes loads in full, while
                // one of 501 returns only counts with exceeded set.
                if (nodeCount > graphHeapNodeLimit) {
                    val response =
                        GraphResponse(
                            root = path.toString(),
                            nodes = emptyList(),
                            edges = emptyList(),
                            files = fileCounts.getValue("files").toInt(),
                            skippedFiles = fileCounts.getValue("skipped").toInt(),
                            unresolvedCalls = unresolvedCalls,
                        )
                    // nodeCount reports the store's count even though no nodes are sent.
                    LoadedGraph(response = response, exceeded = true, nodeCount = nodeCount)
                } else {
                    val context = ResolveContext()
                    val response =
                        withGridLayout(
                            GraphResponse(
                                root = path.toString(),
                                nodes = store.nodes(context),
                                edges = store.edges(context),
                                files = fileCounts.getValue("files").toInt(),
                                skippedFiles = fileCounts.getValue("skipped").toInt(),
                                unresolvedCalls = unresolvedCalls,
                            ),
                        )
                    LoadedGraph(response = response, exceeded = false, nodeCount = response.nodes.size)
                }
            }
        } catch (e: Exception) {
            // Any failure while reading yields the same empty graph as an unscanned store.
            LoadedGraph(response = EMPTY_GRAPH.copy(root = path.toString()), exceeded = false, nodeCount = 0)
        }

    private suspend fun indexFolder(index: CodeIndexReader, need: Need, watchMark: WatchMark?): CodeIndexReader {
        val folder = index.rootDir
        val job = currentCoroutineContext().job
        val handle = notifier.begin(
            Work(kind = "index", label = "Indexing ${folder.fileName ?: folder}", detail = folder.toString()),
        )
        // This sets the failed status, reports it, may schedule a retry, then rethrows. It never
        // returns.
        fun fail(e: Exception): Nothing {
            val message = ErrorMessages.describe(e, "This folder could not be indexed. Open it again to retry.")
            statusFlow.value = IndexStatusResponse(status = "failed", rootHint = folder.toString(), failMessage = message)
            handle.fail(message)
            if (isIndexLockError(e)) {
                scope.launch { DefaultWorkspaceManagerReopen(this@DefaultWorkspaceManager, index, folder).runSuspend(this) }
            }
            throw e
        }
        val outcome = try {
            val indexer = Indexer(
                index.graph, index.store,
                cache = parserCache,
                onInventory = InventorySourceFunction(coneManager),
            )
            // A file list is passed only for a partial pass. Null means the whole folder is
            // scanned.
            val files = need.paths.takeIf { !need.everything && !need.reparse }
            indexer.run(folder, resetCheckpoint = need.reparse, files) { phase, done, total ->
                publishProgress(job, this, folder, index, phase, done, total)
            }
        } catch (e: CancellationException) {
            handle.cancel()
            throw e
        } catch (e: Exception) {
            fail(e)
        }
        val updated = when {
            // With no change and the same scan id, the existing reader is reused and no response
            // is rebuilt.
            !outcome.changed && index.workspaceId == outcome.scanId -> index // unchanged workspace
            index.graph.nodeCount() > graphHeapNodeLimit -> {
                // Too deep to serve: keep the counts but send no nodes or links.
                val unloaded = index.graph.nodeCount()
                val empty = GraphResponse(
                    root = folder.toString(),
                    nodes = emptyList(),
                    edges = emptyList(),
                    files = outcome.stats.files,
                    skippedFiles = outcome.stats.skipped,
                    unresolvedCalls = outcome.unresolved,
                )
                CodeIndexReader(folder, index.database, index.store, index.graph, empty, outcome.scanId, remote = true, nodeCount = unloaded)
            }
            else -> {
                val patch = outcome.graph
                // The new scan is merged into the old response only when this index is local and
                // its workspace id matches the scan this pass built on. Any mismatch rebuilds the
                // response from the whole graph.
                val merged = when {
                    patch == null -> null
                    index.remote || index.workspaceId == null -> null
                    index.workspaceId != outcome.previous -> null
                    else -> patch
                }
                val response = if (merged != null) {
                    applyPatch(index.graphResponse, merged, outcome)
                } else {
                    // Without a matching previous scan, the response is rebuilt from the whole graph.
                    val context = ResolveContext()
                    withGridLayout(
                        GraphResponse(
                            root = folder.toString(),
                            nodes = index.graph.nodes(context),
                            edges = index.graph.edges(context),
                            files = outcome.stats.files,
                            skippedFiles = outcome.stats.skipped,
                            unresolvedCalls = outcome.unresolved,
                        ),
                    )
                }
                CodeIndexReader(folder, index.database, index.store, index.graph, response, outcome.scanId)
            }
        }
        // The new reader is active before the watch mark is saved and the status is published.
        activeGraph = updated
        val candidateWatch = pendingWatch.get()?.takeIf { it.first == folder }?.second
        // A pending watch mark is used only for this folder and only when no further work is
        // queued. Otherwise the mark passed in is kept.
        val nextWatch = if (candidateWatch != null && pendingNeed.get() == Need.NOTHING) candidateWatch else watchMark
        if (nextWatch != null) persistWatchMark(updated, nextWatch)
        // The revision rises on every completed pass, including unchanged ones.
        val rev = collectionCount.incrementAndGet()
        val note = if (outcome.truncated) {
            "Indexed ${"%,d".format(Locale.ROOT, 50_000)} source files, those Git tracks first; open a subfolder for the rest."
        } else {
            null
        }
        // Repeated messages appear once. A blank result becomes null so that listOfNotNull drops
        // it.
        val clipped = outcome.unavailable.values.distinct().joinToString(" ").takeIf { it.isNotBlank() }
        val notes = listOfNotNull(note, clipped)
        val stats = outcome.stats.copy(storeBytes = folderSize(indexFile(folder)))
        // A cancelled pass leaves the status alone. The registry and the work handle below are
        // still updated.
        if (job.isActive) {
            val message = notes.joinToString(" ").takeIf { it.isNotBlank() }
            statusFlow.value = IndexStatusResponse(
                status = "ready", rootHint = folder.toString(), message = "Ready",
                convos = stats.files, convosScanned = stats.files, failMessage = message,
                stats = stats, workspaceId = outcome.scanId, collectionCount = rev,
            )
        }
        registry?.recordOpened(folder.toString(), stats.files, stats.symbols)
        handle.finish("${stats.files} files, ${stats.parsed} read again.")
        val timing = outcome.phases.entries.joinToString(", ") { (name, elapsed) -> "$name ${elapsed} ms" }
        if (detailedLog() || isLargeBatch(stats.parsed, stats.durationMs)) {
            // Per-phase timing, printed when detail is asked for or the pass qualifies on its own.
            println("Indexed $folder: ${stats.files} files (${stats.parsed} parsed, ${stats.unchanged} unchanged, ${stats.removed} removed) in ${stats.durationMs} ms ($timing)")
        }
        // Large passes are followed by a memory release.
        if (stats.parsed >= 1000) releaseMemoryAfterDelay(stats.parsed)
        if (outcome.searchPending) scheduleCheck(index.store)
        return updated
    }

    /** Checks [store] after a quiet period, unless an index is being opened. */
    private fun scheduleCheck(store: IndexStore) {
        // Restarting the job on each call debounces a burst of calls into one check.
        val next = scope.launch(start = CoroutineStart.LAZY) {
            delay(3_000.milliseconds)
            // An open in progress skips this check without rescheduling it.
            if (activeJob?.deferred?.isActive == true) return@launch
            // A failed check is ignored.
            runCatching { store.refresh() }
        }
        // The new job is stored and the previous one cancelled before it starts, so only the
        // latest call's check can run. For example, three calls one second apart give one refresh
        // three seconds after the last.
        refreshJob.getAndSet(next)?.cancel()
        next.start()
    }

    /**
     * Hands memory back to the operating system once indexing has settled, unless another index
     * has started in the meantime.
     */
    private fun releaseMemoryAfterDelay(parsedFiles: Int) {
        scope.launch {
            // Let indexing settle first.
            delay(2_000.milliseconds)
            // Another index has started; leave memory to it.
            if (activeJob?.deferred?.isActive == true) return@launch
            // A null result means no collection ran, so nothing is logged.
            MemoryGuard.collectIfNeeded(parsedFiles)?.let { millis ->
                println("Gave back the memory indexing used: one collection, $millis ms")
            }
        }
    }

    /**
     * Replaces the nodes of the patch's files and the edges leaving its nodes with the patch's
     * own, then rebuilds the response with the outcome's counts.
     */
    private fun applyPatch(graph: GraphResponse, patch: GraphPatch, outcome: IndexOutcome): GraphResponse {
        // Nodes from the patch's files are dropped and replaced, then sorted by file and name so
        // the result has the same order whatever order the patch lists them in.
        val nodes = (graph.nodes.filter { it.file !in patch.removedFiles } + patch.nodes)
            .sortedWith(compareBy({ it.file }, { it.label }))
        // Only edges whose source the patch removes are dropped; edges from other nodes into a
        // patched file are kept.
        val edges = graph.edges.filter { it.from !in patch.removedSources } + patch.edges
        return withGridLayout(
            GraphResponse(
                graph.root,
                nodes,
                edges,
                outcome.stats.files,
                outcome.stats.skipped,
                outcome.unresolved,
            )
        )
    }

    /** Total size of the files in the folder holding [file], or 0 when it cannot be walked. */
    private fun folderSize(file: Path): Long {
        // Any failure gives 0, including a path with no parent folder.
        return runCatching {
            Files.walk(file.parent).use { stream ->
                stream.filter { Files.isRegularFile(it) }.mapToLong { Files.size(it) }.sum()
            }
        }.getOrDefault(0L)
    }

    override fun getListener(): IndexClient {
        return delegate
    }

    override fun getCone(): WorkspaceConeResponse? {
        val root = activeGraph?.rootDir ?: return null
        return coneManager.computeCone(root)
    }

    override fun applyConeUpdate(request: WorkspaceConeUpdateRequest): WorkspaceConeResponse? {
        val root = activeGraph?.rootDir ?: return null

        // The action is matched after trimming and lowercasing, so " Pin " works; any other word
        // is rejected with a 400.
        val response = when (request.action.trim().lowercase()) {
            "narrow" -> coneManager.setFullWorkspace(root, false)
            "pin" -> coneManager.includePartition(root, request.partition ?: "")
            "reset" -> coneManager.invalidate(root)
            "unpin" -> coneManager.removePartition(root, request.partition ?: "")
            "widen" -> coneManager.setFullWorkspace(root, true)
            else -> throw ToolException(400, "Unknown cone action: ${request.action}")
        }

        // Every accepted action invalidates the index, even one that leaves the cone as it was.
        invalidate(null)
        return response
    }

    override fun getIndexStatus(): IndexStatusResponse {
        return withMemoryStats(statusFlow.value)
    }

    /**
     * The count is read at each emission, so equal results after mapping are emitted only once.
     */
    override fun observeIndexStatus(): Flow<IndexStatusResponse> {
        return statusFlow
            .map(::withMemoryStats)
            .distinctUntilChanged()
    }

    internal fun withMemoryStats(status: IndexStatusResponse): IndexStatusResponse {
        // The workspace id is filled in from the open graph only when the status carries no
        // workspace id. The collection count is always replaced with the current value.
        return if (status.workspaceId == null) {
            status.copy(workspaceId = activeGraph?.workspaceId)
        } else {
            status
        }.copy(collectionCount = collectionCount.get())
    }

    override fun getGraph(): GraphResponse = activeGraph?.graphResponse ?: EMPTY_GRAPH

    override fun getGraphSummary(): GraphSummaryResponse {
        val graph = activeGraph ?: return GraphQueries.fromResponse(EMPTY_GRAPH)
        // Remote graphs take edge and kind counts from their store; local graphs derive the
        // summary from the response itself.
        if (graph.remote) {
            val (edgeCount, kindCount) = graph.graph.counts()
            return GraphSummaryResponse(
                graph.graphResponse.root,
                graph.nodeCount,
                edgeCount,
                graph.graphResponse.files,
                graph.graphResponse.skippedFiles,
                kindCount,
                graph.graphResponse.generatedAt,
            )
        }
        return GraphQueries.fromResponse(graph.graphResponse)
    }

    override fun getKindCounts(): Map<String, Int>? {
        val graph = activeGraph ?: return null
        // Kind counts exist only for remote graphs; a local graph gives null, as no open folder
        // does.
        return if (graph.remote) graph.graph.kindCounts() else null
    }

    override fun findNodes(file: String, exterior: Boolean): List<FlowNode>? {
        val graph = activeGraph ?: return null
        return if (graph.remote) graph.findNodesInFile(file, exterior) else null
    }

    override suspend fun <T> runInIndex(
        revision: String?,
        block: (CodeQueryApi) -> T,
    ): T {
        val graph = activeGraph ?: throw ToolException(404, "No folder is open.", "REVISION")
        // A null or blank revision, or "WORKTREE", queries the open graph; any other revision is
        // indexed as an overlay first.
        val overlay = revision
            ?.takeUnless { it.isBlank() || it == "WORKTREE" }
            ?.let { indexer.indexRevision(graph, it) }
        // The block runs on the IO dispatcher and is interrupted if the caller is cancelled.
        return runInterruptible(Dispatchers.IO) { block(CodeIndexGateway(overlay ?: graph, graph.rootDir.toString())) }
    }

    override suspend fun readIndexMap(): Map<String, String> = runInterruptible(Dispatchers.IO) {
        activeGraph?.graph?.readMeta().orEmpty()
    }

    override suspend fun findCompilerRun(
        indexerName: String,
        paths: Map<Path, Path>,
        options: Map<String, String>,
    ): CompilerIndexRun {
        val graph = activeGraph ?: throw ToolException(404, "No folder is open.")
        val index = graph.graph.compilerIndex ?: throw ToolException(404, "No folder is open.")
        // Folding an external compiler index blocks, so it runs on the IO dispatcher.
        runInterruptible(Dispatchers.IO) {
            FoldExternalIndex.execute(graph, index, paths, indexerName, options)
        }
        invalidate(null)
        // first() throws if no listed run has this indexer name.
        return listCompilerRuns().first { it.indexer == indexerName }
    }

    // Runs when an index pass ends: starts another pass if work was requested meanwhile.
    private fun maybeRescheduleNeed(err: Throwable?) {
        // A failed pass never reschedules, so a pass that keeps failing cannot restart itself in a
        // loop; with nothing pending there is no work to start.
        if (err != null || pendingNeed.get() == Need.NOTHING) return
        scheduleNeedReset()
    }

    /**
     * Index-store reads block, so they run on IO, and cancellation interrupts the thread.
     */
    override suspend fun listCompilerRuns(): List<CompilerIndexRun> = runInterruptible(Dispatchers.IO) {
        (activeGraph?.graph?.compilerIndex?.compilerRuns() ?: emptyList()).map { run ->
            CompilerIndexRun(
                run.indexer, run.tool, run.ranAt, run.files,
                run.linked, run.external, run.ambiguous, run.unmatched, run.stale,
            )
        }
    }

    override suspend fun refreshFile(path: String) {
        // Without an active graph there is nothing to refresh, and invalidation is skipped too.
        val store = activeGraph?.graph?.compilerIndex ?: return
        runInterruptible(Dispatchers.IO) { store.refreshFile(path) }
        // Runs only after the store refresh has finished, so the invalidation sees the refreshed
        // file.
        invalidate(null)
    }

    override fun findNode(id: String): FlowNode? = activeGraph?.getFlowNode(id)

    override fun getEdges(nodeId: String, outgoing: Boolean): List<FlowEdge> =
        activeGraph?.let { if (outgoing) it.getCalleesOf(nodeId) else it.getCallersOf(nodeId) } ?: emptyList()

    private fun readCodeSpan(file: String, line: Int, lineEnd: Int, context: Int): CodeSpanResponse? =
        activeGraph?.getLines(file, line, lineEnd, context)

    override suspend fun listProjects(): List<ProjectResponse> = runInterruptible(Dispatchers.IO) {
        listProjects(this)
    }

    override suspend fun reindexPath(path: String, local: Boolean) {
        withContext(Dispatchers.IO) { DefaultWorkspaceManagerForgetProject(path, this@DefaultWorkspaceManager, local).runSuspend(this) }
    }

    override suspend fun listDirs(path: String): DirsResponse = runInterruptible(Dispatchers.IO) {
        listDirs(path, this)
    }

    /** Lay nodes out in a fixed grid of five columns. */
    private fun withGridLayout(graph: GraphResponse): GraphResponse {
        val laid = graph.nodes.mapIndexed { i, node ->
            val col = i % 5
            val row = i / 5
            // Index 7 gives column 2, row 1, so x = 720 and y = 240.
            node.copy(x = 80 + col * 320, y = 80 + row * 160)
        }
        return graph.copy(nodes = laid)
    }

    /** Expands a leading `~` to the user's home directory. */
    private fun expandHome(path: String): String = when {
        // Only a bare "~" or "~/…" is expanded: "~/a" becomes home + "/a", while "~other" stays as
        // written.
        path == "~" || path.startsWith("~/") -> System.getProperty("user.home") + path.removePrefix("~")
        else -> path
    }

    /** A built graph response, how it was loaded and its callable count. */
    private data class LoadedGraph(val response: GraphResponse, val exceeded: Boolean, val nodeCount: Int)

    private data class Quad(val file: String, val start: Int, val end: Int, val label: String?)

    /** Pending re-index need from watch-event callbacks: everything, a reparse, or the changed [paths]. */
    private data class Need(val everything: Boolean, val reparse: Boolean, val paths: Set<String>) {
        operator fun plus(other: Need): Need {
            val mergedEverything = everything || other.everything
            val mergedReparse = reparse || other.reparse
            // Once any side needs everything, the paths are dropped, because a full re-index
            // covers them. For example, {a} plus {b} gives {a, b}, and either plus EVERYTHING
            // gives an empty set with everything true.
            return Need(mergedEverything, mergedReparse, if (mergedEverything) emptySet() else paths + other.paths)
        }
        companion object {
            /** Nothing needed. */
            val NOTHING = Need(false, false, emptySet())
            /** Everything needs re-indexing. */
            val EVERYTHING = Need(true, false, emptySet())
        }
    }

    /** Recently-opened projects, marking the one that is currently loaded. */
    private fun listProjects(manager: DefaultWorkspaceManager): List<ProjectResponse> {
        val current = manager.activeGraph?.rootDir?.toString()
        return (manager.registry?.readEntries() ?: emptyList()).map { entry ->
            val projectDir = Path.of(entry.path)
            val indexDir = manager.indexFile(projectDir).parent
            ProjectResponse(
                entry.path,
                projectDir.fileName?.toString() ?: entry.path,
                entry.lastOpenedAt,
                entry.files,
                entry.symbols,
                if (Files.isDirectory(indexDir)) manager.folderSize(indexDir.resolve("index.db")) else 0L,
                Files.isDirectory(projectDir),
                entry.path == current,
            )
        }
    }

    /** Directory listing for the folder picker. */
    private fun listDirs(path: String?, manager: DefaultWorkspaceManager): DirsResponse {
        // Resolve + canonicalize first so the picker shows (and returns) the real path a window
        // would open.
        val raw = path?.takeIf { it.isNotBlank() }
            ?: manager.activeGraph?.rootDir?.toString()
            ?: System.getProperty("user.home")
        val dir = try {
            // Any failure here, including a missing path or a bad path string, becomes a 404.
            Path.of(manager.expandHome(raw)).toAbsolutePath().normalize().toRealPath()
        } catch (e: Exception) {
            throw ToolException(404, "Folder not found")
        }
        // A path that resolves to a regular file is also reported as a 404.
        if (!java.nio.file.Files.isDirectory(dir)) throw ToolException(404, "Folder not found")
        // Capped + hidden and ignored entries skipped: a huge directory or dotdir shouldn't balloon the picker.
        val children = try {
            // use() closes the directory stream. The 500 cap is applied after sorting, so the
            // first 500 names in case-insensitive order are kept.
            java.nio.file.Files.list(dir).use { s ->
                s.filter { java.nio.file.Files.isDirectory(it) && !it.fileName.toString().startsWith('.') && it.fileName.toString() !in ExcludedNames.names() }
                    .map { it.fileName.toString() }
                    .sorted(String.CASE_INSENSITIVE_ORDER)
                    .limit(500)
                    .toList()
            }
        } catch (e: IOException) {
            System.err.println("Open folder: could not list $dir: ${e::class.simpleName}: ${e.message}")
            // A listing IOException is reported as a permission problem (403).
            throw ToolException(403, "The app isn't allowed to read this folder.")
        }
        val markers = listOf(
            ".git", "settings.gradle.kts", "settings.gradle", "pom.xml", "package.json",
            "go.mod", "pyproject.toml", "composer.json", "Gemfile", "Package.swift",
            "CMakeLists.txt", "Makefile", "Cargo.toml",
        )
        return DirsResponse(
            path = dir.toString(),
            parent = dir.parent?.toString(),
            home = System.getProperty("user.home"),
            children = children,
            looksLikeProject = markers.any { java.nio.file.Files.exists(dir.resolve(it)) },
        )
    }

    /**
     * Publishes an "indexing" status for [folder] with the pass's [phase] and its [done] and [total]
     * counts, only while [job] still runs and no other folder has been opened meanwhile.
     */
    private fun publishProgress(
        job: Job,
        manager: DefaultWorkspaceManager,
        folder: Path,
        index: CodeIndexReader,
        phase: String,
        done: Int,
        total: Int,
    ) {
        if (!job.isActive) return
        if (manager.activeGraph.let { it != null && it.rootDir != index.rootDir }) return
        manager.statusFlow.value =
            IndexStatusResponse(
                status = "indexing",
                rootHint = folder.toString(),
                phase = phase,
                convos = total,
                convosScanned = done,
            )
    }

    /**
     * Cancels the running indexing pass and drops the queued work, unless the pass is indexing
     * [keepSession]'s folder.
     */
    internal suspend fun resetPendingIndex(keepSession: CodeIndexReader?) {
        val job = activeJob ?: return
        if (keepSession != null && job.path == keepSession.rootDir) return
        job.deferred.cancelAndJoin()
        pendingNeed.set(Need.NOTHING)
    }

    /** Runs a full indexing pass over [index] and waits for it. */
    internal suspend fun finishIndexing(index: CodeIndexReader) {
        val pending = mutex.withLock { startIndexing(index, Need.EVERYTHING) }
        awaitIndexing(pending, true, index.graphResponse)
    }

    // The CodeIndex queries below answer from the graph active at the moment of the call, as the
    // index client does.

    override fun search(query: String, limit: Int): SearchResponse = delegate.search(query, limit)

    override fun findSymbols(name: String, limit: Int, kinds: Set<String>?): List<SymbolResponse> =
        delegate.findSymbols(name, limit, kinds)

    override fun findSymbolsInFile(file: String): List<SymbolResponse> =
        (activeGraph?.symbolStore?.definitionsInFile(file) ?: emptyList()).map { it.toSymbolResponse() }

    /** Each name matches a symbol's name or qualified name exactly; each id a symbol id. */
    override fun lookupSymbols(names: Collection<String>, ids: Collection<String>): Map<String, SymbolResponse> {
        val indexed = activeGraph ?: return emptyMap()
        val byName = names.mapNotNull { name ->
            indexed.symbolStore.findByNames(setOf(name.substringAfterLast('.').lowercase()))
                .firstOrNull { it.name == name || it.qualified == name }
                ?.let { name to it.toSymbolResponse() }
        }
        val byId = ids.mapNotNull { id -> indexed.getSymbol(id)?.let { id to it.toSymbolResponse() } }
        return (byName + byId).toMap()
    }

    override fun classOf(symbolId: String): ClassResponse? =
        activeGraph?.let { ClassResponseBuilder(it).describeClass(symbolId) }

    override fun fetchTree(): TreeResponse = delegate.getTree()

    override fun isIndexedFile(path: String): Boolean = delegate.hasFile(path)

    override fun getCodeSpan(id: String, maxLines: Int): CodeSpanResponse? = delegate.getCodeSpan(id, maxLines)

    override fun readSpan(file: String, startLine: Int, endLine: Int): CodeSpanResponse? =
        delegate.getCodeSpanRange(file, startLine, endLine)

    override fun walkStructure(nodeId: String): WalkStructureResponse? = delegate.walkStructure(nodeId)

    /** The qualified name of each id's symbol; ids without a symbol are left out. */
    override suspend fun enrichLabels(ids: Collection<String>): Map<String, String> =
        runInterruptible(Dispatchers.IO) {
            val indexed = activeGraph ?: return@runInterruptible emptyMap()
            ids.mapNotNull { id -> indexed.getSymbol(id)?.qualified?.takeIf { it.isNotBlank() }?.let { id to it } }.toMap()
        }
}
