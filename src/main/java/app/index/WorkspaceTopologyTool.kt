/*
 * Reports the open workspace's Git repositories and indexing-cone partitions as one page of a tool
 * result. execute first requires an open folder and normalises the filter and paging arguments. It
 * then runs the topology scan and the cone lookup together on the IO dispatcher. The companion
 * render can be called without an instance: it filters the repositories case-insensitively, cuts
 * out one page and builds the text body and a next-step hint.
 */
package app.index

import com.altatix.ai.agent.ToolResult
import com.altatix.client.response.WorkspaceConeResponse
import com.altatix.git.scope.WorkspaceTopology

import dev.langchain4j.model.chat.request.json.JsonObjectSchema

import java.nio.file.Path

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

import tools.jackson.databind.JsonNode

/**
 * `describe_workspace_topology` — reads the open workspace's git topology, paged by whole
 * repositories.
 *
 * Lists which repositories are in scope and how the current indexing cone is partitioned.
 *
 * @param workspace the open workspace: its root folder and indexing cone.
 * @param topologyReader git topology discovery scanner.
 */
internal class WorkspaceTopologyTool(
    private val workspace: CodeIndex,
    private val topologyReader: (Path) -> WorkspaceTopology = { path ->
        RepoTopologyFactory.scan(path)
    },
) : ToolBase() {
    override val name = "describe_workspace_topology"
    override val title = "Reading workspace repositories and topology"

    override val description =
        "Summarizes the open workspace's Git topology, scale tier (standard, multi_repo_fleet, " +
            "massive_monorepo, hybrid), active indexing cone partitions, and repositories — paged " +
            "cleanly by whole items without truncation. Use first on multi-repo workspaces, " +
            "submodules, worktrees, or massive monorepos."

    override val toolSpecification: JsonObjectSchema =
        JsonObjectSchema
            .builder()
            .addStringProperty(
                "filter",
                "Optional: substring filter on repository path, name, branch, kind, or workspace anchor.",
            ).addIntegerProperty("page", "Optional: 1-based page number of repositories (default 1).")
            .addIntegerProperty("page_size", "Optional: whole repositories per page (1..100, default 25).")
            .build()

    override suspend fun execute(request: JsonNode): ToolResult {
        // With no open root the call fails before any scan and carries a hint to open a folder.
        val root =
            workspace.activeRoot
                ?: throw ToolResults.errorWithHint(
                    "No folder is open.",
                    "open a folder before inspecting its topology.",
                )
        val filter = JsonArgs.getStringArg(request, "filter")
        // page_size defaults to 25 and is clamped to 1..100, so 0 becomes 1 and 500 becomes 100.
        val pageSize = (JsonArgs.getIntArg(request, "page_size") ?: 25).coerceIn(1, 100)
        // page defaults to 1 and is raised to at least 1; an upper bound is applied later in
        // render, once the match count is known.
        val requestedPage = (JsonArgs.getIntArg(request, "page") ?: 1).coerceAtLeast(1)

        val (topology, cone) =
            runInterruptible(Dispatchers.IO) {
                topologyReader(root) to workspace.getCone()
            }
        return render(topology, cone, filter, requestedPage, pageSize)
    }

    companion object {
        /** Renders the topology and cone partitions as one page of repositories. */
        fun render(
            topology: WorkspaceTopology,
            cone: WorkspaceConeResponse?,
            filter: String?,
            requestedPage: Int,
            pageSize: Int,
        ): ToolResult {
            // The filter is trimmed and lowercased, and whitespace-only input becomes null, so the
            // full repository list is used unchanged.
            val filterLower = filter?.trim()?.lowercase()?.ifEmpty { null }
            val matches =
                if (filterLower == null) {
                    topology.repos
                } else {
                    // Matching is a substring test over the id, name, branch, kind and anchors
                    // joined by spaces, so a filter can span neighbouring fields; "app main"
                    // matches a repo named app on branch main.
                    topology.repos.filter { repo ->
                        val blob =
                            buildString {
                                append(repo.id).append(' ')
                                append(repo.name).append(' ')
                                append(repo.branch.orEmpty()).append(' ')
                                append(repo.kind.wire).append(' ')
                                append(repo.signals.workspaceAnchors.joinToString(" "))
                            }.lowercase()
                        filterLower in blob
                    }
                }
            val totalMatches = matches.size
            // This is ceiling division: 51 matches at size 25 give (51+24)/25 = 3 pages. Zero
            // matches still count as one page.
            val totalPages = if (totalMatches == 0) 1 else (totalMatches + pageSize - 1) / pageSize
            // An oversized page is pulled back to the last one, so page 9 of 3 shows page 3.
            val page = requestedPage.coerceAtMost(totalPages)
            val fromIndex = (page - 1) * pageSize
            val pageRepos =
                if (fromIndex >= totalMatches) {
                    emptyList()
                } else {
                    // The end index is capped at the match count, so page 3 of 51 covers only
                    // index 50.
                    matches.subList(fromIndex, minOf(fromIndex + pageSize, totalMatches))
                }

            val body = buildString {
                // The header counts every repository in the topology, not just those matching the
                // filter.
                append("Scale: ").append(topology.scale.wire)
                append(" | Repositories: ").append(topology.repos.size)
                if (topology.totalTrackedFiles > 0) {
                    append(" | Tracked files: ").append(topology.totalTrackedFiles)
                }
                if (topology.budgetExceeded) {
                    append(" | Warning: directory scan hit safety budget")
                }
                if (topology.metaManifests.isNotEmpty()) {
                    append("\nMeta-manifests: ").append(topology.metaManifests.joinToString(", "))
                }

                // The cone line appears only for a partitioned cone, showing active/total
                // partitions and whether the cone was widened.
                if (cone != null && cone.partitioned) {
                    val extent = if (cone.widened) "widened (all)" else "cone-scoped"
                    append("\nIndexing cone: ").append(cone.activeCount).append('/').append(cone.totalCount)
                        .append(" partitions (").append(extent).append(')')
                    val activeIds = cone.partitions.filter { it.active }.map { it.id }
                    if (activeIds.isNotEmpty()) {
                        // At most 25 active ids are listed; with 30 active it prints 25, then "(+5
                        // more active)".
                        val display = activeIds.take(25)
                        append("\nActive partitions: ").append(display.joinToString(", "))
                        if (activeIds.size > display.size) {
                            append(" (+").append(activeIds.size - display.size).append(" more active)")
                        }
                    }
                }

                if (topology.repos.isEmpty()) {
                    append("\nNo Git repositories detected in this folder.")
                } else if (pageRepos.isEmpty()) {
                    append("\nNo repositories match filter \"").append(filter).append("\".")
                } else {
                    append("\nRepositories (page ").append(page).append('/').append(totalPages)
                    // The range is 1-based: page 3 of 51 at size 25 prints "51–51 of 51".
                    append(", showing ").append(fromIndex + 1).append('–').append(fromIndex + pageRepos.size)
                    append(" of ").append(totalMatches).append("):")
                    for (repo in pageRepos) {
                        append("\n- ")
                        // A repository whose id is empty is printed as ".".
                        append(if (repo.id.isEmpty()) "." else repo.id)
                        append(" (").append(repo.kind.wire)
                        repo.branch?.let { append(", branch=").append(it) }
                        repo.signals.trackedFileCount?.let { append(", tracked=").append(it) }
                        if (repo.signals.sparseCheckout) append(", sparse=true")
                        if (repo.signals.workspaceAnchors.isNotEmpty()) {
                            append(", anchors=").append(repo.signals.workspaceAnchors.joinToString("+"))
                        }
                        append(')')
                    }
                }
            }

            // If more pages remain, the hint names the next page and repeats the filter. On the
            // last page of a multi-repo workspace it suggests scoping other tools to one
            // repository. Otherwise there is no hint.
            val nextStep =
                if (page < totalPages) {
                    "call describe_workspace_topology with page=${page + 1}" +
                        (if (filter != null) ", filter=\"$filter\"" else "") +
                        " to read the remaining repositories, or pass filter to narrow."
                } else if (topology.isMultiRepo) {
                    "scope glob, grep, or git_log to a specific repository directory from the list above."
                } else {
                    null
                }

            // The summary counts all repositories regardless of the filter, and uses the singular
            // only for exactly one.
            return ToolResults.buildResult(
                body = body,
                summary = "${topology.repos.size} ${if (topology.repos.size == 1) "repository" else "repositories"} (${topology.scale.wire})",
                hint = nextStep,
            )
        }
    }
}
