package app.index

import com.altatix.client.response.CodeSpanResponse
import com.altatix.client.response.FlowEdge
import com.altatix.client.response.FlowNode
import com.altatix.client.response.GraphResponse
import com.altatix.codeindexer.model.SymbolRow
import com.altatix.codeindexer.model.TypeRefRow
import com.altatix.codeindexer.search.CodeSearch
import com.altatix.sourceparser.Language
import com.altatix.sourceparser.parse.ParsedBlock
import com.altatix.sqlite.SqliteDatabase
import java.nio.file.Files
import java.nio.file.Path

/**
 * A single repository's read surface: file source under [rootDir] plus the flow graph, held in
 * memory from [graphResponse] or, when [remote], read through [graph].
 */
class CodeIndexReader(
  val rootDir: Path,
  val database: SqliteDatabase,
  val store: IndexStore,
  val graph: GraphStore,
  val graphResponse: GraphResponse,
  val workspaceId: String? = null,
  /** True when graph reads go through [graph] instead of the in-memory maps. */
  val remote: Boolean = false,
  /** Node count; defaults to the number of nodes in [graphResponse]. */
  val nodeCount: Int = graphResponse.nodes.size,
) : SourceIndex, SymbolIndex {
  private val nodesById: Map<String, FlowNode> =
    if (remote) {
      emptyMap()
    } else {
      // Sized for the default 0.75 load factor so filling it never rehashes, e.g. 300 nodes give
      // capacity 401. A repeated node id keeps the last node.
      HashMap<String, FlowNode>(graphResponse.nodes.size * 4 / 3 + 1).apply {
        for (node in graphResponse.nodes) put(node.id, node)
      }
    }
  private val outgoingEdges: Map<String, List<FlowEdge>> =
    if (remote) emptyMap() else indexEdges(graphResponse.edges) { it.from }
  private val incomingEdges: Map<String, List<FlowEdge>> =
    if (remote) emptyMap() else indexEdges(graphResponse.edges) { it.to }

  val codeSearch: CodeSearch = CodeSearch(graph, store)

  val searchIndex: SearchIndex = SearchIndex(IndexRowSource(database), rootDir)

  val symbolStore: SymbolStore = SymbolStore(database)

  private fun indexEdges(edges: List<FlowEdge>, keyOf: (FlowEdge) -> String): Map<String, List<FlowEdge>> {
    val byKey = HashMap<String, ArrayList<FlowEdge>>()
    for (edge in edges) {
      byKey.computeIfAbsent(keyOf(edge)) { ArrayList(2) }.add(edge)
    }
    return HashMap<String, List<FlowEdge>>(byKey.size * 4 / 3 + 1).apply {
      for ((key, builder) in byKey) {
        // Single-edge keys get an immutable one-element list and larger lists are trimmed, so no
        // list keeps spare capacity.
        val list = if (builder.size == 1) listOf(builder[0]) else builder.also { it.trimToSize() }
        put(key, list)
      }
    }
  }

  override fun getLines(path: String, line: Int, endLine: Int, maxLines: Int): CodeSpanResponse? {
    val lines = readFileLines(path) ?: return null
    // An empty file has to stop here, because coerceIn(1, 0) below would throw.
    if (lines.isEmpty()) return null
    val start = line.coerceIn(1, lines.size)
    val rawEnd = endLine.coerceIn(start, lines.size)
    val capped = rawEnd.coerceAtMost(start + maxLines.coerceIn(1, 400) - 1)
    val language = Language.detect(path) { "" }?.id ?: "text"
    return CodeSpanResponse(
      file = path,
      language = language,
      startLine = start,
      endLine = capped,
      text = lines.subList(start - 1, capped).joinToString("\n"),
      truncated = capped < rawEnd,
    )
  }

  /**
   * The file's lines, or null when the graph doesn't know the file, it resolves outside
   * [rootDir], isn't a regular file, or can't be read.
   */
  private fun readFileLines(path: String): List<String>? {
    if (!graph.hasFile(path)) return null
    val file = rootDir.resolve(path).normalize()
    // Normalizing first means a path with ".." that climbs out of rootDir fails this element-wise
    // prefix check.
    if (!file.startsWith(rootDir)) return null
    if (!Files.isRegularFile(file)) return null
    // Files.readAllLines decodes as UTF-8, so bytes that aren't valid UTF-8 give null here, the
    // same as an I/O error.
    return runCatching { Files.readAllLines(file) }.getOrNull()
  }

  override fun getFlowNode(id: String): FlowNode? =
    if (remote) graph.getNode(id) else nodesById[id]

  override fun getCallersOf(nodeId: String): List<FlowEdge> =
    if (remote) graph.getCallersOf(nodeId) else incomingEdges[nodeId] ?: emptyList()

  override fun getCalleesOf(nodeId: String): List<FlowEdge> =
    if (remote) graph.getCalleesOf(nodeId) else outgoingEdges[nodeId] ?: emptyList()

  /**
   * Flow nodes whose file is [path] — or, with [includeChildren], falls under it as a folder.
   * Local mode filters the in-memory node map; remote mode asks [graph].
   */
  fun findNodesInFile(path: String, includeChildren: Boolean): List<FlowNode> {
    if (remote) return graph.findNodesInFile(path, includeChildren)
    // Slashes are trimmed so "/src/" and "src" match alike. The "$target/" prefix keeps "src" from
    // matching "src2". An empty target with includeChildren matches every node.
    val target = path.trim('/')
    return nodesById.values.filter { node ->
      if (includeChildren) {
        target.isEmpty() || node.file == target || node.file.startsWith("$target/")
      } else {
        node.file == target
      }
    }
  }

  override fun getSymbol(nodeId: String): SymbolRow? = graph.getSymbol(nodeId)

  override fun parseBlocks(symbolId: String): List<ParsedBlock> = graph.findBlocks(symbolId)?.second ?: emptyList()

  override fun getSymbolsInFile(file: String): List<SymbolRow> = graph.getSymbolsInFile(file)

  override fun getSymbolsByNames(names: Set<String>): List<SymbolRow> = graph.getSymbolsByNames(names)

  override fun getTypeRefs(file: String): List<TypeRefRow> = graph.getTypeRefs(file)

  override fun packageOf(path: String): String? = graph.packageOf(path)

  override fun hasFile(path: String): Boolean = graph.hasFile(path)

  override fun readSource(path: String): String? = readFileLines(path)?.joinToString("\n")

  /** The tests declared in indexed test files. */
  fun tests(): TestIndex = TestIndex(graph, rootDir)

  /** The code that may have printed a log line. */
  fun origins(): OriginFinder = OriginFinder(store)

  fun close() {
    // Each close runs on its own so a failure in the store still lets the database close.
    runCatching { store.close() }
    runCatching { database.close() }
  }
}
