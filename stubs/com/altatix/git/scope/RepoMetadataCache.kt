// Stand-in for the outside com.altatix.git.scope.RepoMetadataCache: per-repository status found with `git status`.
package com.altatix.git.scope

import com.altatix.process.ProcessExecutor
import com.altatix.process.ProcessRunner
import com.altatix.process.ProcessSpec
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** The status of one repository when it was last refreshed; [dirty] is null when git could not say. */
data class RepoSummary(val dirty: Boolean?)

class RepoMetadataCache(private val runner: ProcessRunner = ProcessRunner()) {
    private val summaries = ConcurrentHashMap<String, RepoSummary>()

    /** Reads the working-tree status of each repository in [batch]. */
    suspend fun refresh(batch: List<Repo>) {
        for (repo in batch) {
            val dirty = runInterruptible(Dispatchers.IO) {
                runCatching {
                    val result = ProcessExecutor.execute(
                        runner,
                        ProcessSpec(listOf("git", "status", "--porcelain", "--untracked-files=normal"), repo.path),
                        timeout = 20.seconds,
                    )
                    if (result.exitCode == 0) result.output.isNotBlank() else null
                }.getOrNull()
            }
            summaries[repo.path.toString()] = RepoSummary(dirty)
        }
    }

    /** The last refreshed status of [repo], or null when it was never refreshed. */
    fun summaryOf(repo: Repo): RepoSummary? = summaries[repo.path.toString()]
}
