/*
 * Resolves a class by symbol_id or exact name, fetches its ClassResponse from the CodeIndex, and
 * turns it into text with the code locations it cites. execute first settles on a symbol_id, where
 * symbol_id wins over name. It then calls classOf and hands the response to buildSummary. That
 * function sits in the companion object, so it can format a ClassResponse without a tool instance.
 * Its text and locations go into the result together with a summary title.
 */
package app.index

import com.altatix.ai.agent.ToolResult
import com.altatix.client.response.ClassResponse
import com.altatix.client.response.CodeLocation
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** Describes a class from the index, found by its symbol_id or by its name. */
internal class DescribeClassTool(private val client: CodeIndex) : ToolBase() {

  companion object {
    /** Formats a [ClassResponse]: the declaration, the members, who uses the class and what it
     * calls into, together with the locations that ground it. */
    fun buildSummary(response: ClassResponse): CodeExcerpt {
      val symbol = response.symbol
      val header = response.header
      // The first cited location covers the declaration, from startLine to the header's endLine,
      // or only startLine when there is no header.
      val cited = mutableListOf(
          CodeLocation(symbol.file, symbol.startLine, header?.endLine ?: symbol.startLine, symbol.name))
      val out = StringBuilder()

      out.appendLine("${symbol.kind} ${symbol.name} · ${symbol.file}:${symbol.startLine}-${symbol.endLine}")
      if (header != null) {
        out.appendLine("Declaration:")
        out.appendLine(header.text.numberLines(header.startLine))
      }
      out.appendLine("Members (${response.members.size}):")
      for (member in response.members) {
        // A member is marked as an entry point only when its id is in response.entryPoints.
        val entry = if (member.id in response.entryPoints)
          " · entry point (nothing inside the class calls it)" else ""
        out.appendLine(SymbolFormatter.formatSymbol(member) + entry)
      }

      // The total adds moreUses to the listed usedBy, so it can exceed the lines printed below.
      out.appendLine("Used from outside (${response.usedBy.size + response.moreUses}), static links:")
      for (use in response.usedBy.take(15)) {
        val how = if (use.kind == "constructs") "constructs it" else "calls ${use.member}"
        out.appendLine("- ${use.caller} $how at ${use.file}:${use.line} (${use.confidence})")
        // Each listed use is cited as a one-line location at its call site.
        cited += CodeLocation(use.file, use.line, use.line, use.caller)
      }
      // At most 15 uses are listed. For example, 18 usedBy plus 4 moreUses gives a total of 22,
      // shows 15 lines, then "… and 7 more."
      if (response.usedBy.size + response.moreUses > 15) {
        out.appendLine("… and ${response.usedBy.size + response.moreUses - 15} more.")
      }

      // The header gives the full collaborator count, while only the first 15 are printed, with no
      // line for the rest.
      out.appendLine("Calls into (${response.collaborators.size}):")
      for (collaborator in response.collaborators.take(15)) {
        val count = collaborator.calls
        // A count of 1 prints "call"; any other count prints "calls".
        out.appendLine("- ${collaborator.owner}: ${collaborator.calleeSamples.joinToString()} " +
            "($count call${if (count == 1) "" else "s"}, first at ${collaborator.representativeFile}:${collaborator.representativeLine})")
      }

      // trimEnd drops the newline left by the last appendLine.
      return CodeExcerpt(out.toString().trimEnd(), cited)
    }
  }
  override val name = "describe_class"

  override val title = "Describing a class"

  override val description =
      "Describe a class, struct or interface from the index: its declaration and fields, its " +
          "constructors and methods, which methods are entry points, where it is constructed " +
          "and called from, and which other classes it calls into. Give its symbol_id, or its " +
          "name."

  private val schema = JsonObjectSchema.builder()
      .addStringProperty("symbol_id", "The class's symbol_id from find_symbol or outline_file.")
      .addStringProperty("name", "The class name, when you have no symbol_id.")
      .build()

  override val toolSpecification: JsonObjectSchema get() = schema

  override suspend fun execute(argumentsNode: JsonNode): ToolResult {
    // name is read only when symbol_id is absent; with neither, the call fails.
    val symbolId = JsonArgs.getStringArg(argumentsNode, "symbol_id") ?: run {
      val name = JsonArgs.getStringArg(argumentsNode, "name")
          ?: throw ToolResults.errorWithHint(
              "Give symbol_id or name.")
      // Of the at most 10 search results, only exact name matches are kept.
      val matches = client.findSymbols(name, limit = 10, kinds = SymbolFormatter.getSymbolKinds())
          .filter { it.name == name }
      // Two or more exact matches are ambiguous, so the error lists each file with its symbol_id
      // for a retry.
      if (matches.size > 1) {
        throw ToolResults.errorWithHint(
            "${matches.size} classes are named $name: " +
                matches.joinToString { "${it.file} (symbol_id=${it.id})" },
            hint = "call describe_class with the symbol_id of the one you mean.")
      }
      // With no exact match left, the error hint points to a search by part of a name.
      matches.singleOrNull()?.id ?: throw ToolResults.errorWithHint(
          "No class named $name is declared in this folder.",
          hint = "find_symbol with kind=type finds classes by part of a name.")
    }
    // A null from classOf means the id is not a class, including an id given directly.
    val response = client.classOf(symbolId) ?: throw ToolResults.errorWithHint(
        "$symbolId is not a class in the index.",
        hint = "find_symbol with kind=type returns class symbol_ids.")
    val summary = buildSummary(response)
    // The title uses the same total as the summary's usage header.
    val uses = response.usedBy.size + response.moreUses
    return ToolResults.buildResult(
        summary.text,
        "${response.symbol.name}: ${response.members.size} members, $uses uses",
        locations = summary.locations,
        hint = "uses and calls are static possibilities; a class created by a framework or " +
            "reflection shows no construction. read_code a member before saying what it does.")
  }
}
