/*
 * Builds a WorkspaceTopology by walking the folder tree breadth-first from the resolved root,
 * visiting at most FOLDER_BUDGET folders and skipping symlinked folders and excluded names. Each
 * folder with a .git entry is described from its git files alone: HEAD, the index header, config
 * and sparse-checkout files, and manifests at its top. The repositories are then sorted by id and
 * rated into a ScaleTier; reread reuses describe for one repository.
 */
package app.index

import com.altatix.git.scope.Repo
import com.altatix.git.scope.RepoKind
import com.altatix.git.scope.RepoSignals
import com.altatix.git.scope.ScaleTier
import com.altatix.git.scope.WorkspaceTopology
import com.altatix.git.scope.WorkspaceTopologyScanner
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path

/**
 * Finds the Git repositories of a workspace on disk: the root's own, nested clones, submodules and
 * linked worktrees, each with what its metadata tells without running git.
 */
object RepoTopologyFactory {
    /** Folders visited at most in one scan; past it the topology is marked [WorkspaceTopology.budgetExceeded]. */
    private const val FOLDER_BUDGET = 20_000

    /** Repository count from which a workspace is a fleet. */
    private const val FLEET_REPOS = 15

    /** Tracked files above which one repository is a massive monorepo. */
    private const val MONOREPO_FILES = 25_000

    fun scan(root: Path): WorkspaceTopology {
        val base = runCatching { root.toRealPath() }.getOrElse { root.toAbsolutePath().normalize() }
        val found = ArrayList<Repo>()
        var visited = 0
        var exceeded = false
        // Breadth-first order finds shallower folders first, so a repository's enclosing ones are
        // already in found when describe picks its parent.
        val queue = ArrayDeque<Path>()
        queue.add(base)
        while (queue.isNotEmpty()) {
            val dir = queue.removeFirst()
            // The folder past the budget is not examined, and the scan returns what it has found.
            if (++visited > FOLDER_BUDGET) {
                exceeded = true
                break
            }
            // NOFOLLOW_LINKS tests the .git entry itself, whether file or folder, without
            // following a symlink.
            if (Files.exists(dir.resolve(".git"), LinkOption.NOFOLLOW_LINKS)) {
                describe(base, dir, found)?.let { found.add(it) }
            }
            // An unreadable folder adds no children instead of failing the scan. Sorting by name
            // makes the visit order, and what the budget reaches, repeatable.
            val children = runCatching {
                Files.newDirectoryStream(dir).use { stream ->
                    stream.filter { Files.isDirectory(it, LinkOption.NOFOLLOW_LINKS) }.sortedBy { it.fileName.toString() }
                }
            }.getOrDefault(emptyList())
            for (child in children) {
                if (child.fileName.toString() in ExcludedNames.directories()) continue
                queue.add(child)
            }
        }
        found.sortBy { it.id }
        return WorkspaceTopology(found, scaleOf(found), metaManifests(base), exceeded)
    }

    /** [repo] read again from disk: branch, index and signals. */
    internal fun reread(root: Path, repo: Repo, all: List<Repo>): Repo =
        describe(root, repo.path, all.filter { it.id != repo.id }) ?: repo

    private fun scaleOf(repos: List<Repo>): ScaleTier {
        // Example: 20 repositories with one sparse give HYBRID; 3 repositories with 30,000 tracked
        // files in one give MASSIVE_MONOREPO.
        val fleet = repos.size >= FLEET_REPOS
        val massive = repos.any {
            (it.signals.trackedFileCount ?: 0) > MONOREPO_FILES || it.signals.sparseCheckout || it.signals.sparseIndex
        }
        return when {
            fleet && massive -> ScaleTier.HYBRID
            fleet -> ScaleTier.MULTI_REPO_FLEET
            massive -> ScaleTier.MASSIVE_MONOREPO
            else -> ScaleTier.STANDARD
        }
    }

    /** The repository whose work tree is [dir]; [enclosing] are the repositories found above it. */
    private fun describe(root: Path, dir: Path, enclosing: List<Repo>): Repo? {
        // So the root's id is "", and a clone at libs/core has the id libs/core.
        val id = root.relativize(dir).joinToString("/")
        val marker = dir.resolve(".git")
        val gitDir = GitCommand.gitDirOf(dir) ?: return null
        // The parent is the deepest repository whose id is "" or a whole-segment prefix: for
        // libs/core, "" and libs qualify and libs wins, while libsx never does.
        val parent = enclosing.filter { it.id != id && (it.id.isEmpty() || id.startsWith(it.id + "/")) }
            .maxByOrNull { it.id.length }
        // The text of commondir is resolved against gitDir; without a readable commondir, gitDir
        // is its own common directory.
        val commonDir = gitDir.resolve("commondir").takeIf { Files.isRegularFile(it) }
            ?.let { runCatching { gitDir.resolve(Files.readString(it).trim()).normalize() }.getOrNull() }
            ?: gitDir
        // Order matters: the root is always ROOT, and a .git file with a separate common directory
        // is a worktree before the modules path or .gitmodules is checked.
        val kind = when {
            id.isEmpty() -> RepoKind.ROOT
            Files.isRegularFile(marker) && commonDir != gitDir -> RepoKind.WORKTREE
            Files.isRegularFile(marker) && gitDir.toString().contains("${java.io.File.separator}modules${java.io.File.separator}") ->
                RepoKind.SUBMODULE
            parent != null && isListedSubmodule(parent.path, dir) -> RepoKind.SUBMODULE
            else -> RepoKind.NESTED
        }
        val index = gitDir.resolve("index")
        // Shared settings come from the common directory and per-worktree ones from
        // config.worktree; a missing file adds nothing.
        val config = readText(commonDir.resolve("config")) + "\n" + readText(gitDir.resolve("config.worktree"))
        val header = WorkspaceTopologyScanner.readIndexHeader(index)
        // The branch is kept only for a `ref: refs/heads/` HEAD, so a detached HEAD gives null.
        // The entry count is capped at Int.MAX_VALUE, and an unreadable index gives mtime 0.
        return Repo(
            id = id,
            name = (if (id.isEmpty()) dir.fileName?.toString() else id.substringAfterLast('/')) ?: id,
            path = dir,
            branch = readText(gitDir.resolve("HEAD")).trim().takeIf { it.startsWith("ref: refs/heads/") }
                ?.removePrefix("ref: refs/heads/"),
            kind = kind,
            signals = RepoSignals(
                trackedFileCount = header?.entryCount?.coerceAtMost(Int.MAX_VALUE.toLong())?.toInt(),
                sparseCheckout = Files.isRegularFile(gitDir.resolve("info/sparse-checkout")) ||
                    Files.isRegularFile(commonDir.resolve("info/sparse-checkout")) ||
                    configFlag(config, "sparsecheckout"),
                sparseIndex = configFlag(config, "sparse") && config.contains("[index]", ignoreCase = true),
                workspaceAnchors = anchorsOf(dir),
            ),
            parentRepoId = parent?.id,
            indexMtimeMillis = runCatching { Files.getLastModifiedTime(index).toMillis() }.getOrDefault(0L),
        )
    }

    private fun isListedSubmodule(parent: Path, dir: Path): Boolean {
        val relative = parent.relativize(dir).joinToString("/")
        // Spaces are removed before comparing, so `path = libs/core` matches; the path is relative
        // to the parent repository, not the workspace root.
        return readText(parent.resolve(".gitmodules")).lines()
            .any { it.trim().replace(" ", "") == "path=$relative" }
    }

    /** Whether `name = true` stands in [config] (keys compare without case, as git's do). */
    private fun configFlag(config: String, name: String): Boolean =
        config.lines().any { line ->
            val parts = line.split('=', limit = 2).map { it.trim() }
            // Sections are not tracked, so a matching key counts in any section; this is why
            // sparseIndex also needs an [index] header to appear.
            parts.size == 2 && parts[0].equals(name, ignoreCase = true) && parts[1].equals("true", ignoreCase = true)
        }

    /** Workspace manifests at the top of a repository. */
    private fun anchorsOf(dir: Path): List<String> {
        val anchors = ArrayList<String>()
        for (name in listOf(
            "pnpm-workspace.yaml", "lerna.json", "nx.json", "turbo.json", "rush.json", "go.work",
            "settings.gradle", "settings.gradle.kts", "WORKSPACE", "WORKSPACE.bazel", "MODULE.bazel",
        )) {
            if (Files.isRegularFile(dir.resolve(name))) anchors += name
        }
        // These three count only when they declare a workspace, not merely by existing.
        if (readText(dir.resolve("package.json")).contains("\"workspaces\"")) anchors += "package.json"
        if (readText(dir.resolve("Cargo.toml")).contains("[workspace]")) anchors += "Cargo.toml"
        if (readText(dir.resolve("pom.xml")).contains("<modules>")) anchors += "pom.xml"
        return anchors
    }

    /** Files at the workspace root that list several repositories. */
    private fun metaManifests(root: Path): List<String> {
        val manifests = ArrayList<String>()
        for (name in listOf(".gitmodules", ".repo/manifest.xml", "west.yml")) {
            if (Files.isRegularFile(root.resolve(name))) manifests += name
        }
        runCatching {
            // Any *.repos file at the root is listed too, and a listing error keeps what was
            // already found.
            Files.newDirectoryStream(root, "*.repos").use { stream -> stream.forEach { manifests += it.fileName.toString() } }
        }
        return manifests
    }

    private fun readText(file: Path): String =
        if (Files.isRegularFile(file)) runCatching { Files.readString(file) }.getOrDefault("") else ""
}
