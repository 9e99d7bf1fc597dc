package app.index

import com.altatix.client.response.CodeSpanResponse
import com.altatix.client.response.FlowEdge
import com.altatix.client.response.FlowNode
import com.altatix.codeindexer.model.SymbolRow
import com.altatix.codeindexer.model.TypeRefRow
import com.altatix.sourceparser.parse.ParsedBlock

internal interface SourceIndex {
  /**
   * Lines are 1-based and inclusive; [context] caps how many lines come back, and null means the
   * file can't be read.
   */
  fun getLines(path: String, line: Int, endLine: Int, context: Int): CodeSpanResponse?

  fun getFlowNode(id: String): FlowNode?

  fun getCallersOf(nodeId: String): List<FlowEdge>

  fun getCalleesOf(nodeId: String): List<FlowEdge>

  fun parseBlocks(file: String): List<ParsedBlock>

  fun getSymbol(nodeId: String): SymbolRow?

  fun getSymbolsInFile(file: String): List<SymbolRow>

  /**
   * Symbols for every id in [ids] that resolves; the result order isn't tied to the set.
   */
  fun getSymbolsByIds(ids: Set<String>): List<SymbolRow>

  fun getTypeRefs(file: String): List<TypeRefRow>

  fun describeFile(path: String): String

  fun hasFile(path: String): Boolean

  fun summarizeFile(path: String): String?
}
