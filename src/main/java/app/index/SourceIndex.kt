package app.index

import com.altatix.client.response.CodeSpanResponse
import com.altatix.client.response.FlowEdge
import com.altatix.client.response.FlowNode
import com.altatix.codeindexer.model.SymbolRow
import com.altatix.codeindexer.model.TypeRefRow
import com.altatix.sourceparser.parse.ParsedBlock

interface SourceIndex : SymbolIndex {
  /**
   * Lines are 1-based and inclusive; [maxLines] caps how many lines come back, and null means the
   * file can't be read.
   */
  override fun getLines(path: String, line: Int, endLine: Int, maxLines: Int): CodeSpanResponse?

  override fun getFlowNode(id: String): FlowNode?

  override fun getCallersOf(nodeId: String): List<FlowEdge>

  override fun getCalleesOf(nodeId: String): List<FlowEdge>

  override fun parseBlocks(symbolId: String): List<ParsedBlock>

  override fun getSymbol(nodeId: String): SymbolRow?

  override fun getSymbolsInFile(file: String): List<SymbolRow>

  /**
   * Symbols whose lowercased name is in [names]; the result order isn't tied to the set.
   */
  override fun getSymbolsByNames(names: Set<String>): List<SymbolRow>

  override fun getTypeRefs(file: String): List<TypeRefRow>

  override fun packageOf(path: String): String?

  override fun hasFile(path: String): Boolean

  override fun readSource(path: String): String?
}
