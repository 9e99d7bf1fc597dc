package app.index

import com.altatix.client.response.CallChainResponse
import com.altatix.client.response.CodeSpanResponse
import com.altatix.client.response.FlowEdge
import com.altatix.client.response.FlowNode
import com.altatix.client.response.ReferencesResponse
import com.altatix.client.response.SymbolResponse
import com.altatix.sourceparser.usage.UsageKind

/** A [CodeQueryApi] that answers straight from a [SourceIndex]. */
class CodeIndexGateway(private val index: SourceIndex, private val root: String)
    : CodeQueryApi {

  /**
   * Returns null when the index has no node with this id.
   */
  override fun getFlowNode(id: String): FlowNode? = index.getFlowNode(id)

  /**
   * outgoing true gives the edges to callees, false the edges from callers.
   */
  override fun getFlowEdges(id: String, outgoing: Boolean): List<FlowEdge> =
      if (outgoing) index.getCalleesOf(id) else index.getCallersOf(id)

  override fun findSymbols(name: String, file: String?): List<SymbolResponse> =
      SymbolSearch(index).searchSymbols(name, file)
          .map { it.toSymbolResponse() }

  override fun findReferences(symbolId: String): ReferencesResponse? =
      ReferenceFinder(index).findReferences(symbolId)

  override fun getCallChain(
      symbolId: String,
      file: String,
      line: Int,
      label: String,
      kind: UsageKind,
      depth: Int?,
      direction: String): CallChainResponse? =
      CallChainBuilder(index)
          .buildResponse(symbolId, file, line, label, kind, depth, direction)

  /**
   * Returns null when the symbol is unknown or its lines cannot be read; maxLines caps how many
   * lines come back.
   */
  override fun getCodeSpan(symbolId: String, maxLines: Int)
      : CodeSpanResponse? {
    val row = index.getSymbol(symbolId) ?: return null
    // The line span comes from the file alone, so the symbol's qualified name is copied onto it.
    return index.getLines(row.path, row.startLine, row.endLine, maxLines)
        ?.copy(symbol = row.qualified)
  }

  /**
   * Reads the given lines of a file directly, without looking up a symbol; the context width passed
   * is 400, so at most 400 lines come back.
   */
  override fun getCodeSpanRange(file: String, startLine: Int, endLine: Int)
      : CodeSpanResponse? = index.getLines(file, startLine, endLine, 400)

  override fun findSymbolsInFile(file: String): List<SymbolResponse> =
      index.getSymbolsInFile(file).map { it.toSymbolResponse() }

  override fun hasSymbol(id: String): Boolean = index.getSymbol(id) != null

  override fun isIndexedFile(file: String): Boolean = index.hasFile(file)

  override fun describeSymbol(id: String): String? = index.readSource(id)
}
