/*
 * Answers questions about the codebase map, either for the whole map or for one file. It obtains
 * the map through CodeMapAccess from layersProvider, and does so inside each branch of execute.
 * With no `file` argument it returns the layers and modules from fetchDomains. With a `file`
 * argument it returns that file's place from fetchImpactOf. A file that is not on the map ends in
 * a tool error.
 */
package app.index

import com.altatix.ai.agent.ToolResult
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** Reports the codebase map: its layers and modules, or with `file` that file's place in it. */
internal class ArchitectureTool(
    private val layersProvider: () -> ProjectKnowledge?,
) : ToolBase() {

  override val name = "describe_architecture"

  override val title = "Reading the codebase map"

  override val description =
      "The codebase at a glance from the codebase map: its architectural layers with their " +
          "files, its modules and which call which, where the program starts, and modules that " +
          "depend on each other in a circle. Use it first for architecture, overview and " +
          "\"where do I start\" questions. With `file`: that one's layer, role, callers and " +
          "callees."

  private val schema = JsonObjectSchema.builder()
      .addStringProperty("file", "Optional: a file path exactly as a hit or listing showed " +
          "it, for that file's place in the map.")
      .build()

  override val toolSpecification: JsonObjectSchema get() = schema

  override suspend fun execute(argumentsNode: JsonNode): ToolResult {
    val file = JsonArgs.getStringArg(argumentsNode, "file")
    // No `file` means the whole map is wanted; the hint points the model at the narrower tools for
    // follow-up questions.
    if (file == null) {
      val layers = CodeMapAccess.codeMap(layersProvider).fetchDomains()
      return ToolResults.buildResult(
          layers,
          "Layers and modules",
          hint = "find_by_role finds files by what they do; connection_path how one reaches " +
              "another.")
    }
    // A null from fetchImpactOf means the path is not on the map, and it becomes an error whose
    // hint asks for the path form that search_code or list_files return.
    val role = CodeMapAccess.codeMap(layersProvider).fetchImpactOf(file)
        ?: throw ToolResults.errorWithHint(
            "$file is not on the codebase map.",
            hint = "use a path exactly as search_code or list_files returned it.")
    // The title keeps only the part after the last slash, so src/app/Main.kt gives "Role of
    // Main.kt".
    return ToolResults.buildResult(role, "Role of ${file.substringAfterLast('/')}")
  }
}
