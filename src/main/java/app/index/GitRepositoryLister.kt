package app.index

import com.altatix.client.response.git.GitRepositoriesResponse
import com.altatix.client.response.git.GitRepositoryResponse
import com.altatix.git.scope.RepoMetadataCache
import com.altatix.git.scope.WorkspaceTopology
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Thin adapter over git-scope for the open folder's repositories.
 *
 * What it owns:
 * - Listing discovered repos via the [RepoScanner] port.
 * - Adding one named repo via the [RepoScanner] port.
 * - Including/excluding a discovered repo via the [RepoScanner] port.
 * - Mapping git-scope types to wire types.
 */
class GitRepositoryLister(
  private val folders: CodeIndex,
  private val repoScanner: RepoScanner,
  private val metadataCache: RepoMetadataCache?,
) {
  /** Lists the current open folder's repositories (runs on IO). */
  suspend fun listRepositories(): GitRepositoriesResponse {
    // The folder is resolved before switching threads, so a missing folder fails with 404 without
    // dispatching.
    val path = requireFolderPath()
    // runInterruptible lets cancelling the caller interrupt the blocking scanner calls on the IO
    // thread.
    return runInterruptible(Dispatchers.IO) { refreshRepositories(path) }
  }

  /** Explicitly adds one named repository, then returns the resulting list. */
  suspend fun activateRepository(repoId: String): GitRepositoriesResponse {
    val path = requireFolderPath()
    return runInterruptible(Dispatchers.IO) { activateRepositoryAt(path, repoId) }
  }

  /**
   * Sets whether one discovered repo is included (tracked). Unknown ids 404 so
   * curation cannot invent a repo that was never discovered.
   */
  suspend fun setRepositoryTracked(repoId: String, tracked: Boolean): GitRepositoriesResponse {
    val path = requireFolderPath()
    return runInterruptible(Dispatchers.IO) { setRepositoryTrackedAt(path, repoId, tracked) }
  }

  /**
   * Lists the open folder's repositories. When a metadata cache is configured,
   * first refreshes the cached metadata of a bounded sample of repos: the given
   * [ids], or the discovered repository dirs when [ids] is empty.
   */
  suspend fun findRepositories(ids: List<String>): GitRepositoriesResponse {
    val path = requireFolderPath()
    // Without a cache there is nothing to refresh, so the list is built directly.
    val cache = metadataCache ?: return runInterruptible(Dispatchers.IO) { listCurrent(path) }
    val topology = runInterruptible(Dispatchers.IO) { loadTopology(path) }
    val repoById = topology.repos.associateBy { it.id }
    // Without explicit ids, sample the scanner's repository dirs, falling back to the topology's.
    val selected = if (ids.isEmpty()) {
      // repositoryDirs and the cache refresh below run on the caller's dispatcher, not on IO.
      val dirs = repoScanner.repositoryDirs(path)
      if (dirs.isEmpty()) topology.dirs else dirs
    } else {
      // Duplicates would refresh a repo twice and use up sample slots.
      ids.distinct()
    }
    // The cap applies before unknown ids are dropped, so ids matching no repo still take slots; at
    // most 24 repos are refreshed.
    val batch = selected.take(SAMPLE_MAX_REPOS).mapNotNull { repoById[it] }
    if (batch.isNotEmpty()) {
      cache.refresh(batch)
    }
    // The listing comes after the refresh so it carries the fresh metadata.
    return runInterruptible(Dispatchers.IO) { listRepositoriesAt(path) }
  }

  /**
   * Every public entry point fails here with 404 when no folder is open.
   */
  private fun requireFolderPath(): Path = folders.activeRoot
    ?: throw ToolException(404, "No folder open")

  private fun buildResponse(path: Path): GitRepositoriesResponse {
    val topology = repoScanner.topology(path)
    val trackedIds = repoScanner.trackedRepoIds(path)
    val scope = repoScanner.activeScope(path)
    val repos = topology.repos.map { repo ->
      val cached = metadataCache?.summaryOf(repo)
      GitRepositoryResponse(
        id = repo.id,
        name = repo.name,
        branch = repo.branch,
        kind = repo.kind.wire,
        trackedFileCount = repo.signals.trackedFileCount,
        sparseCheckout = repo.signals.sparseCheckout,
        parentRepoId = repo.parentRepoId,
        workspaceAnchors = repo.signals.workspaceAnchors,
        dirty = cached?.dirty,
        tracked = repo.id in trackedIds,
      )
    }
    // Only large workspaces report the number of discovered repository dirs.
    val budgetCount = if (topology.repos.size > SCOPE_MAX_REPOS) {
      repoScanner.repositoryDirs(path).size
    } else {
      // A workspace with 15 repos or fewer reports 0, whatever its dir count.
      0
    }
    return GitRepositoriesResponse(
      scopeId = scope?.id,
      repos = repos,
      scale = topology.scale.wire,
      multiRepo = topology.isMultiRepo,
      trackedFileCount = topology.totalTrackedFiles,
      metaManifests = topology.metaManifests,
      budgetExceeded = topology.budgetExceeded,
      budgetCount = budgetCount,
    )
  }

  private fun refreshRepositories(path: Path): GitRepositoriesResponse {
    repoScanner.trackedRepoIds(path)
    return buildResponse(path)
  }

  // Explicit add of one named repo. validate → initialize → respond.
  private fun activateRepositoryAt(
    path: Path,
    repoId: String,
  ): GitRepositoriesResponse {
    try {
      repoScanner.activate(path, repoId)
    } catch (e: IllegalArgumentException) {
      // Only IllegalArgumentException becomes a 404; the fallback text covers a null message, and
      // other failures propagate.
      throw ToolException(404, e.message ?: "No such repository in this folder.")
    }
    return buildResponse(path)
  }

  // Inclusion curation: a repo is included only after discovery reported it.
  private fun setRepositoryTrackedAt(
    path: Path,
    repoId: String,
    tracked: Boolean,
  ): GitRepositoriesResponse {
    // The check runs before include or exclude, so an unknown id changes no state.
    if (repoId !in repoScanner.discoveredRepoIds(path)) {
      throw ToolException(404, "No repository at $repoId in this folder.")
    }
    if (tracked) repoScanner.include(path, repoId) else repoScanner.exclude(path, repoId)
    return buildResponse(path)
  }

  private fun listCurrent(path: Path): GitRepositoriesResponse = buildResponse(path)

  private fun loadTopology(path: Path): WorkspaceTopology = repoScanner.topology(path)

  private fun listRepositoriesAt(path: Path): GitRepositoriesResponse = buildResponse(path)

  private companion object {
    private const val SCOPE_MAX_REPOS = 15
    private const val SAMPLE_MAX_REPOS = 24
  }
}
