// Stand-in for the outside com.altatix.git.scope topology types: the repositories found in a workspace, as data.
package com.altatix.git.scope

import java.nio.file.Path

/** How large and how split a workspace is; [wire] is the name tools and the UI print. */
enum class ScaleTier(val wire: String) {
    STANDARD("standard"),
    MULTI_REPO_FLEET("multi_repo_fleet"),
    MASSIVE_MONOREPO("massive_monorepo"),
    HYBRID("hybrid"),
}

/** Where a repository sits: the workspace root, a nested clone, a submodule or a linked worktree. */
enum class RepoKind(val wire: String) {
    ROOT("root"),
    NESTED("nested"),
    SUBMODULE("submodule"),
    WORKTREE("worktree"),
}

/** What a repository's metadata says without running git. */
data class RepoSignals(
    val trackedFileCount: Int?,
    val sparseCheckout: Boolean,
    val sparseIndex: Boolean,
    val workspaceAnchors: List<String>,
)

/** One repository; [id] is its folder relative to the workspace with `/` ("" = the root). */
data class Repo(
    val id: String,
    val name: String,
    val path: Path,
    val branch: String?,
    val kind: RepoKind,
    val signals: RepoSignals,
    val parentRepoId: String?,
    val indexMtimeMillis: Long,
)

/** Finds the repository owning a workspace-relative folder. */
class RepoTrie(ids: Collection<String>) {
    private val ids = ids.toSet()

    /** The deepest repository id equal to [dir] or a whole-segment prefix of it, or null. */
    fun ownerOf(dir: String): String? {
        var current = dir.trim('/')
        while (true) {
            if (current in ids) return current
            if (current.isEmpty()) return null
            current = current.substringBeforeLast('/', "")
        }
    }
}

data class WorkspaceTopology(
    val repos: List<Repo>,
    val scale: ScaleTier,
    val metaManifests: List<String>,
    val budgetExceeded: Boolean,
) {
    /** The repositories' folders, in the same key space as [Repo.id]. */
    val dirs: List<String> get() = repos.map { it.id }

    /** Anything but the root alone being one repository. */
    val isMultiRepo: Boolean get() = !(repos.size == 1 && repos.single().id.isEmpty()) && repos.isNotEmpty()

    val totalTrackedFiles: Long get() = repos.sumOf { (it.signals.trackedFileCount ?: 0).toLong() }

    val trie: RepoTrie by lazy { RepoTrie(dirs) }
}
