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

    /** The indexed source tree, or null when no folder is open. */
    fun rootPath(): Path?

    /** The whole indexed codebase as a graph. */
    fun loadGraph(): GraphResponse?

    /** The business-flow node with the given id, or null if none. */
    fun findFlowNode(id: String): FlowNode?

    /** Business-flow edges out of ([outgoing] = true) or into a node. */
    fun findFlowEdges(nodeId: String, outgoing: Boolean): List<FlowEdge>

    /**
     * The current id of each persisted node id.
     *
     * Default: empty.
     */
    fun resolveMap(persistedIds: Collection<String>): Map<String, String?> = emptyMap()

    /** Symbols matching [query], at most [limit]. */
    fun search(query: String, limit: Int): SearchResponse

    /** The code of the chunk or symbol [queryOrId] names, at most [context] lines; null when none matches. */
    fun getCodeSpan(queryOrId: String, context: Int): CodeSpanResponse?

    /** Fetch an inclusive line range from an indexed file. */
    fun getCodeSpanRange(filePath: String, startLine: Int, endLine: Int): CodeSpanResponse?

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

    /** At most [limit] symbols matching [query], narrowed to [kinds] when given. */
    fun findSymbols(query: String, limit: Int, kinds: Set<String>?): List<SymbolResponse>

    /** Symbols named [name] inside an owner whose simple name starts with [ownerLeafPrefix]. */
    fun findSymbolsInOwner(name: String, ownerLeafPrefix: String?): List<SymbolResponse>

    /**
     * At most [limit] symbols owned by [name], among files of [path]'s language family.
     *
     * Default: empty.
     */
    fun findSymbolsByOwner(name: String, path: String, limit: Int): List<SymbolResponse> =
        emptyList()

    /**
     * At most [limit] symbols named [name], among files of [path]'s language family.
     *
     * Default: empty.
     */
    fun findSymbolsAt(name: String, path: String, limit: Int): List<SymbolResponse> = emptyList()

    /**
     * Maps a name to the form the index stores it under.
     *
     * Default: null.
     */
    fun normalizeName(name: String): String? = null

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
    fun findTraceTargets(query: TraceTokenQuery, files: Collection<String>): List<TraceTarget> = emptyList()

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
    fun findReferences(name: String): ReferencesResponse?

    /**
     * Call-chain tree around the node [symbolId], or, when it is empty, the node named [label] of
     * [kind] at [line] of [file]; [depth] calls deep toward [direction] ("callers", "callees", else both).
     *
     * Default: null.
     */
    fun getCallChain(
        symbolId: String,
        file: String,
        line: Int,
        label: String,
        kind: UsageKind,
        depth: Int?,
        direction: String,
    ): CallChainResponse? = null

    /** References originating inside [path]. */
    fun getFileUsages(path: String, includeExternal: Boolean): FileUsagesResponse?

    /**
     * The member at [row] of [file] and the `(path, line)` sites of its usages as [place].
     *
     * Default: null.
     */
    fun locateMember(file: String, row: Int, place: MemberPlace): Pair<String, List<Pair<String, Int>>>? = null

    /**
     * The declared subtypes of [typeName].
     *
     * Default: empty.
     */
    fun findSubtypes(typeName: String): List<IndexedSubtype> = emptyList()

    /**
     * Every type link.
     *
     * Default: empty.
     */
    fun listTypeLinks(): List<TypeLink> = emptyList()

    /** Alias names bound to a real type. */
    fun getAliases(): Map<String, String>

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

    /** The blocks of the callable [symbol], with their edges. */
    fun walkStructure(symbol: String): WalkStructureResponse?

    /** The indexed file structure. */
    fun getTree(): TreeResponse

    /** Bytes of the file at [relativePath]; [generated] allows larger and binary files. */
    fun readFileBytes(relativePath: String, generated: Boolean = false): ByteArray

    /**
     * The absolute path of [relativePath] on the indexed source tree; [generated] allows larger files.
     *
     * Default: null.
     */
    fun resolvePath(relativePath: String, generated: Boolean): Path? = null

    /** The flow graph of the code snippet [generatedFlow] written in [language]. */
    fun loadGraphBetween(language: String, generatedFlow: String): GraphResponse?
}
