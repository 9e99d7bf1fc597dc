package app.index

import com.altatix.cache.MemoryPolicy
import com.altatix.sourceparser.Language
import com.altatix.sourceparser.SourceParser
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runInterruptible

/**
 * Builds and caches the read overlays that let a query run against a revision
 * other than the one on disk.
 *
 * Instead of re-indexing the whole commit, only the files that differ from the
 * stored index are parsed, and just their callers are relinked. "Differs" is
 * computed against the graph's own stamps, not the working tree.
 */
public class RevisionIndexer(scope: CoroutineScope) {
    /**
     * Overlays keyed by workspace and commit SHA, bounded by count, by an hour's
     * lifetime and by the size each overlay reports.
     */
    private val cache: LoadingCache<String, OverlayCodeIndex> = LoadingCache(
        scope = scope,
        config = MemoryPolicy(
            maxEntries = MAX_OVERLAYS.toLong(),
            ttl = Duration.ofHours(1),
            approximateMaxBytes = MEMORY_BUDGET_BYTES,
        ),
        weigher = { it.cost },
    )

    /** Registers the overlay cache under a readable name. */
    public fun register(registry: CacheRegistry) {
        registry.add("Index at other revisions", cache)
    }

    /**
     * The file graph *as of [revision]*, built once per workspace and commit.
     */
    public suspend fun indexRevision(
        codeIndex: CodeIndexReader,
        revision: String,
    ): OverlayCodeIndex {
        // Resolve the revision *before* it becomes a cache key, so that a branch
        // name and the SHA it points at share one entry.
        val sha = runInterruptible(Dispatchers.IO) {
            val git =
                GitIndexReader.open(codeIndex.rootDir)
                    ?: throw ToolException(
                        404,
                        "This folder is not in a Git repository, so it has no other revisions to read.",
                        "REVISION",
                    )
            git.use { it.resolve(revision)?.sha }
                ?: throw ToolException(
                    404,
                    "There is no commit named \"$revision\" in this repository.",
                    "REVISION",
                )
        }
        // The workspace id keeps the same SHA in different workspaces apart, e.g. "ws1|<sha>" and
        // "ws2|<sha>".
        val key = "${codeIndex.workspaceId}|$sha"
        // The builder receives the resolved SHA, never the name the caller passed.
        return cache.get(key) { buildRevisionIndex(codeIndex, sha) }
    }

    private suspend fun buildRevisionIndex(
        codeIndex: CodeIndexReader,
        revision: String,
    ): OverlayCodeIndex {
        // nanoTime is monotonic, so the phase durations are unaffected by wall-clock changes.
        val start = System.nanoTime()

        val diff = runInterruptible(Dispatchers.IO) { computeDiff(codeIndex, revision) }
        // Timestamps split the build time into its git, parse and relink phases.
        val gitDone = System.nanoTime()

        // Files are parsed in parallel; the result is keyed by path, so the
        // order in which they finish does not matter.
        val parsed = coroutineScope {
            diff.contents
                .map { (file, text) ->
                    async(IndexerDispatchers.parsing()) {
                        // getValue cannot miss, because contents and languages are filled together
                        // for the same paths.
                        file to ParsedSourceEntry(
                            text = text,
                            source = SourceParser.parse(file, diff.languages.getValue(file), text),
                        )
                    }
                }.awaitAll()
                .toMap()
        }
        val parseDone = System.nanoTime()

        // Changed files that were not parsed count as removed.
        val graph = runInterruptible(Dispatchers.IO) {
            codeIndex.graph.relink(
                changed = parsed.values.map { it.source },
                removed = diff.removedFiles + (diff.changedFiles - parsed.keys),
            )
        }
        val overlay = OverlayCodeIndex(
            delegate = codeIndex,
            revision = revision,
            graph = graph,
            sources = parsed,
        )

        // Integer division truncates, so 1,999,999 ns reports as 1 ms.
        val elapsedMillis = { from: Long, to: Long -> (to - from) / 1_000_000 }
        val end = System.nanoTime()
        // The revision is cut to 12 characters only for this log line.
        System.err.println(
            "Read ${revision.take(12)} over ${codeIndex.rootDir}: " +
                "${diff.changedFiles.size + diff.removedFiles.size} files differ, " +
                "${parsed.size} parsed, ${graph.relinkedCallers().size} callers " +
                "relinked, ${graph.links().size} links, " +
                "~${overlay.cost / BYTES_PER_KB} KB in ${elapsedMillis(start, end)} ms " +
                "(git ${elapsedMillis(start, gitDone)} ms, parse " +
                "${elapsedMillis(gitDone, parseDone)} ms, relink " +
                "${elapsedMillis(parseDone, end)} ms)"
        )

        return overlay
    }

    /**
     * The files of a revision that differ from the stored index, with the
     * contents and languages of those to parse.
     */
    private class RevisionDiff(
        val changedFiles: Set<String>,
        val removedFiles: Set<String>,
        val contents: Map<String, String>,
        val languages: Map<String, Language>,
    )

    /**
     * Every file whose contents differ between the stored index and
     * [revisionName], with those contents.
     */
    private fun computeDiff(
        codeIndex: CodeIndexReader,
        revisionName: String,
    ): RevisionDiff {
        /**
         * The repository is opened a second time here; if it can no longer be opened, this throws
         * IllegalArgumentException rather than the 404 ToolException raised in indexRevision.
         */
        val git = requireNotNull(GitIndexReader.open(codeIndex.rootDir)) { "The folder left Git" }
        return git.use {
            // revisionName is the SHA already resolved by indexRevision, so a null here means the
            // commit vanished between the two opens.
            val revision = requireNotNull(it.resolve(revisionName))
            val files = it.filesAt(revision)
            val staged = it.stagedFiles()
            val indexed = codeIndex.graph.fileRows()
            // A file is already stored when its staged blob is the revision's
            // and its staged size and mtime match the indexed row.
            val isUnchanged = { path: String, blobId: String ->
                val stagedFile = staged[path]
                val row = indexed[path]
                stagedFile != null && row != null &&
                    stagedFile.id == blobId &&
                    stagedFile.size == row.size &&
                    stagedFile.modifiedMillis == row.mtime
            }
            // Which files are parsed is decided by the ignore rules under the
            // root and by a sample of each file's text at the revision.
            val ignoreRules = IgnoreRules(codeIndex.rootDir)

            val contents = HashMap<String, String>()
            val languages = HashMap<String, Language>()
            val changedFiles = HashSet<String>()

            for ((file, blobId) in files) {
                // The graph's own stamp, not the working tree's.
                if (isUnchanged(file, blobId)) continue

                // A file rejected by selection is neither parsed nor passed as removed, so the
                // overlay keeps whatever the stored index holds for it.
                val language =
                    WholeRepoSelection.select(
                        root = codeIndex.rootDir,
                        path = file,
                        ignoreRules = ignoreRules,
                        read = { it.readFile(revision, file)?.take(16_000).orEmpty() },
                    ) ?: continue

                // The path is recorded before its blob is read, so unreadable or oversized files
                // stay in changedFiles without contents, and the relink step passes them as
                // removed.
                changedFiles.add(file)
                // A changed file with no readable blob is left out of the parse
                // set, so its symbols are removed from the overlay.
                val text = it.readFile(revision, file) ?: continue
                // Files longer than a million characters are not parsed.
                if (text.length > 1_000_000L) continue

                contents[file] = text
                languages[file] = language
            }

            // Any indexed path absent from the revision's file map is treated as removed.
            RevisionDiff(
                changedFiles = changedFiles,
                removedFiles = indexed.keys - files.keys,
                contents = contents,
                languages = languages,
            )
        }
    }

    companion object {
        private const val BYTES_PER_KB: Long = 1024
        private const val MAX_OVERLAYS: Int = 32
        /**
         * 64 × 1024 × 1024 = 67,108,864 bytes, compared against the summed cost of the cached
         * overlays.
         */
        private const val MEMORY_BUDGET_BYTES: Long = 64L * 1024 * 1024
    }
}
