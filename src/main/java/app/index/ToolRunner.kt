package app.index

/**
 * Runs a tool's query against the index at the requested revision. A [ToolException] comes back
 * as a tool error; when a revision was named, the error says how to leave it out or pick another.
 */
internal object ToolRunner {

  /**
   * A ToolException from function becomes a tool error, and any other exception passes through
   * unchanged.
   */
  suspend fun <T> runOnRevision(client: CodeIndex, revision: String?,
      function: (CodeQueryApi) -> T): T =
      try {
        client.runInIndex(revision, function)
      } catch (error: ToolException) {
        // The hint is added only when a revision was named, since leaving it out reads the files
        // on disk.
        throw ToolResults.errorWithHint(
            error.message,
            hint = if (revision == null) null
                   else "leave out revision to read the files on disk, or name a commit git_log shows.")
      }
}
