/*
 * Lists one directory of the indexed folder for a tool caller. `execute` normalises the path
 * argument and asks `buildListing` to build the text from the folder's full file tree. A null
 * result becomes an error with a hint; otherwise the text and counts are wrapped into a result.
 * Directories exist here only as prefixes of file paths, so a directory with no files beneath it
 * cannot be listed.
 */
package app.index

import com.altatix.ai.agent.ToolResult

import dev.langchain4j.model.chat.request.json.JsonObjectSchema

import tools.jackson.databind.JsonNode

internal class ListFilesTool(private val folder: CodeIndex) : ToolBase() {

    override val name = "list_files"

    override val readsFolder = true

    override val title = "Listing files"

    override val description = "List one directory of the open folder: its subdirectories with how " +
        "many files each holds, and its files. Start with an empty path for the top level. Use it " +
        "to learn how the codebase is laid out."

    override val toolSpecification: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("path", "A directory path relative to the folder, such as `src/main`. Empty for the top level.")
        .build()

    override suspend fun execute(arguments: JsonNode): ToolResult {
        // A missing argument, surrounding slashes and "." all reduce to the top level; for example
        // "/src/main/" becomes "src/main".
        val requested = JsonArgs.getStringArg(arguments, "path")?.trim { char -> char == '/' }?.takeIf { it != "." }.orEmpty()
        // Null means no file lies under the path, which also happens at the top level when the
        // tree is empty.
        val listing = buildListing(folder, requested)
            ?: throw ToolResults.errorWithHint(
                "There is no directory \"$requested\" in the folder.",
                "list the top level with an empty path and follow it down.",
            )

        return ToolResults.buildResult(
            body = listing.summary,
            summary = "${requested.ifEmpty { "top level" }}: ${listing.dirCount} dirs, ${listing.fileCount} files",
            hint = "outline_file shows what a source file declares.",
        )
    }

    internal class DirListing(val summary: String, val dirCount: Int, val fileCount: Int)

    companion object {
        /**
         * The cap applies separately to directories and files, so a listing shows at most 120
         * entries.
         */
        private const val LISTING_CAP = 60

        suspend fun buildListing(folder: CodeIndex, path: String): DirListing? {
            // The trailing slash keeps "src" from matching files under "srcx/".
            val prefix = if (path.isEmpty()) "" else "$path/"
            val entries = folder.fetchTree().files.filter { file -> file.startsWith(prefix) }
            if (entries.isEmpty()) {
                return null
            }

            // For prefix "src/" and files "src/a/b.kt", "src/a/c/d.kt" and "src/e.kt", this gives
            // "a/b.kt", "a/c/d.kt" and "e.kt", so childDirs is {a=2} and childFiles is [e.kt].
            val remainder = entries.map { file -> file.removePrefix(prefix) }
            // Each direct subdirectory with the number of files anywhere beneath it.
            val childDirs = remainder
                .filter { entry -> '/' in entry }
                .groupingBy { entry -> entry.substringBefore('/') }
                .eachCount()
                .toSortedMap()
            val childFiles = remainder.filter { entry -> '/' !in entry }.sorted()

            val summary = buildString {
                // The header reports the full counts, even when the lines below are cut at the
                // cap.
                appendLine("${path.ifEmpty { "Top level" }}: ${childDirs.size} director${if (childDirs.size == 1) "y" else "ies"}, ${childFiles.size} file${if (childFiles.size == 1) "" else "s"}.")
                for ((name, count) in childDirs.entries.take(LISTING_CAP)) {
                    append("- $prefix$name/ ($count file${if (count == 1) "" else "s"})\n")
                }
                for (name in childFiles.take(LISTING_CAP)) {
                    val note = if (folder.isIndexedFile("$prefix$name")) "" else " (not source)"
                    append("- $prefix$name$note\n")
                }
                // The note is added when either list goes past the cap.
                if (childDirs.size > LISTING_CAP || childFiles.size > LISTING_CAP) {
                    append("… the listing is cut at $LISTING_CAP of each; list_files on a subdirectory lists further down.\n")
                }
            }.trimEnd()

            return DirListing(summary, childDirs.size, childFiles.size)
        }
    }
}
