package app.index

import com.altatix.client.request.TraceTokenQuery
import com.altatix.client.response.CallChainResponse
import com.altatix.client.response.ClassResponse
import com.altatix.client.response.CodeSpanResponse
import com.altatix.client.response.FileUsagesResponse
import com.altatix.client.response.FlowEdge
import com.altatix.client.response.FlowNode
import com.altatix.client.response.GraphResponse
import com.altatix.client.response.IndexedFileResponse
import com.altatix.client.response.OriginMatch
import com.altatix.client.response.ReferencesResponse
import com.altatix.client.response.SearchResponse
import com.altatix.client.response.SymbolResponse
import com.altatix.client.response.TraceTarget
import com.altatix.client.response.TraceTokenResult
import com.altatix.client.response.TreeResponse
import com.altatix.client.response.TypeLink
import com.altatix.client.response.WalkStructureResponse
import com.altatix.codeindexer.model.ImportedName
import com.altatix.codeindexer.model.SymbolRow
import com.altatix.codeindexer.model.TypeName
import com.altatix.codeindexer.model.TypeRefRow
import com.altatix.logindexer.model.OriginQuery
import com.altatix.sourceparser.usage.MemberPlace
import com.altatix.sourceparser.usage.UsageKind
import com.altatix.testindexer.IndexedTests
import com.altatix.workspace.IndexedSubtype
import java.nio.file.Path

/** Abstraction over the code-index backend. */
interface IndexClient {

    /** The indexed source tree. */
    fun rootPath(): Path

    /** The whole indexed codebase as a graph. */
    fun loadGraph(): GraphResponse

    /** The business-flow node with the given id, or null if none. */
    fun findFlowNode(id: String): FlowNode?

    /** Business-flow edges into ([incoming] = true) or out of a node. */
    fun findFlowEdges(nodeId: String, incoming: Boolean): List<FlowEdge>

    /**
     * The current id of each persisted node id.
     *
     * Default: empty.
     */
    fun resolveMap(persistedIds: Collection<String>): Map<String, String?> = emptyMap()

    /** Symbols matching [query], at most [limit]. */
    fun search(query: String, limit: Int): SearchResponse

    /** Fetch one exact line from an indexed file. */
    fun getCodeSpan(filePath: String, line: Int): CodeSpanResponse

    /** Fetch an inclusive line range from an indexed file. */
    fun getCodeSpanRange(filePath: String, startLine: Int, endLine: Int): CodeSpanResponse

    /** Whether [filePath] is an indexed source file. */
    fun hasFile(filePath: String): Boolean

    /**
     * The classified tests declared in [filePath].
     *
     * Default: null.
     */
    fun loadTests(filePath: String): IndexedTests? = null

    /**
     * Every indexed file.
     *
     * Default: empty.
     */
    fun listIndexedFiles(): List<IndexedFileResponse> = emptyList()

    /**
     * The members of [names] that resolve to at least one symbol in the index.
     *
     * Default: empty.
     */
    fun filterKnownNames(names: Collection<String>): Set<String> = emptySet()

    /** Symbols matching [name] at [line], narrowed to [kinds]. */
    fun findSymbols(name: String, line: Int, kinds: Set<String>): List<SymbolResponse>

    /** Symbols named [member] that live inside an owner with simple name [owner]. */
    fun findSymbolsInOwner(owner: String, member: String): List<SymbolResponse>

    /**
     * Symbols named [member] inside the owner [name] at [line].
     *
     * Default: empty.
     */
    fun findSymbolsByOwner(name: String, member: String, line: Int): List<SymbolResponse> =
        emptyList()

    /**
     * The symbols named [name] at [line] of [path].
     *
     * Default: empty.
     */
    fun findSymbolsAt(path: String, name: String, line: Int): List<SymbolResponse> = emptyList()

    /**
     * Maps a file path to the key the index uses for it.
     *
     * Default: null.
     */
    fun db(path: String): String? = null

    /** The symbol each of [references] resolves to, judged from [indexedFiles]. */
    fun resolveSymbols(references: Collection<String>, indexedFiles: Collection<String>): Map<String, SymbolResponse>

    /**
     * The trace result of each of [queries] within [files].
     *
     * Default: empty.
     */
    fun traceTokens(queries: Collection<TraceTokenQuery>, files: Collection<String>): Map<String, TraceTokenResult> =
        emptyMap()

    /**
     * The trace targets of [query] within [files].
     *
     * Default: empty.
     */
    fun traceTargets(query: TraceTokenQuery, files: Collection<String>): List<TraceTarget> = emptyList()

    /** Declaration symbols whose leaf name equals [name]. */
    fun findDefinitions(name: String): List<SymbolResponse>

    /**
     * The code origins matching [query].
     *
     * Default: empty.
     */
    fun findOrigins(query: OriginQuery): List<OriginMatch> = emptyList()

    /** The class, interface, object, or module declaration for a type name. */
    fun getClassInfo(name: String): ClassResponse?

    /** References to [name]. */
    fun findReferences(name: String): ReferencesResponse

    /**
     * Call-chain tree rooted at the symbol [name] in [file] at [line]; [column]
     * narrows to one identifier when given.
     *
     * Default: null.
     */
    fun getCallChain(
        file: String,
        name: String,
        line: Int,
        owner: String,
        kind: UsageKind,
        column: Int?,
        root: String,
    ): CallChainResponse? = null

    /** References originating inside [path]. */
    fun getFileUsages(path: String, includeExternal: Boolean): FileUsagesResponse

    /**
     * The `(path, line)` sites of a member usage named [name] at [line].
     *
     * Default: null.
     */
    fun locateMember(name: String, line: Int, place: MemberPlace): Pair<String, List<Pair<String, Int>>>? = null

    /**
     * The subtypes declared by [path].
     *
     * Default: empty.
     */
    fun findSubtypes(path: String): List<IndexedSubtype> = emptyList()

    /**
     * Every type link.
     *
     * Default: empty.
     */
    fun listTypeLinks(): List<TypeLink> = emptyList()

    /** Alias names bound to a real type. */
    val aliases: Map<String, String>

    /**
     * Every type declaration as a [TypeName] row.
     *
     * Default: empty.
     */
    fun listTypeNames(): List<TypeName> = emptyList()

    /**
     * Every persisted import binding.
     *
     * Default: empty.
     */
    fun listImports(): List<ImportedName> = emptyList()

    /**
     * Every symbol row.
     *
     * Default: empty.
     */
    fun listSymbols(): List<SymbolRow> = emptyList()

    /**
     * Every type-reference row.
     *
     * Default: empty.
     */
    fun listTypeRefs(): List<TypeRefRow> = emptyList()

    /** The indexed structure reached by walking from [file]. */
    fun walkStructure(file: String): WalkStructureResponse

    /** The indexed file structure. */
    fun getTree(): TreeResponse

    /** Bytes of an indexed file; [resolve] selects how [path] is interpreted. */
    fun readFileBytes(path: String, resolve: Boolean = false): ByteArray

    /**
     * The absolute path of [path] on the indexed source tree.
     *
     * Default: null.
     */
    fun resolvePath(path: String, resolve: Boolean): Path? = null

    /** A graph view between [file] and [direction]. */
    fun loadGraphBetween(file: String, direction: String): GraphResponse?
}
