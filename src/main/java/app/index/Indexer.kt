/*
 * Brings the stored graph and search index up to date with a folder in one call to run, in phases
 * timed as scan, parse, store and link. Files come from a tree walk or from expanding a given
 * list, are compared with stored rows by size and mtime, then read in parallel; only content with
 * a new hash is parsed, through the parse cache. Changed rows go to both stores before links are
 * rebuilt over the whole graph, and a patch of affected nodes and edges comes from comparing each
 * caller's edges before and after. The search index is committed on every run.
 */
package app.index

import com.altatix.client.response.FlowEdge
import com.altatix.client.response.IndexStats
import com.altatix.codeindexer.IndexOutcome
import com.altatix.codeindexer.resolve.CallResolver
import com.altatix.sourceparser.Language
import com.altatix.sourceparser.SourceParser
import com.altatix.sourceparser.parse.ParsedSource
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.util.UUID
import java.util.stream.Collectors

/**
 * One indexing pass over a folder: walks the files the cone selects, parses the new or changed ones (by
 * size and mtime, then by content hash), drops the removed ones, resolves every call with [CallResolver]
 * and the type references, and fills [graph] (SQLite) and [store] (Lucene). The meta values scan_id and
 * unresolved_calls record the pass.
 */
class Indexer(
    private val graph: GraphStore,
    private val store: IndexStore,
    private val cache: ParseCache,
    private val onInventory: (Path) -> ConeSelection,
) {
    private class Candidate(val path: String, val language: Language, val size: Long, val mtime: Long)

    /**
     * source is null when nothing was parsed: the hash matched the stored row, or the file was
     * skipped for size.
     */
    private class Read(val candidate: Candidate, val row: FileRow, val source: ParsedSource?, val lines: List<String>)

    /**
     * Indexes [folder]; with [files] only those paths are checked (a missing one is removed), with
     * [resetCheckpoint] every file is parsed again. [progress] hears (phase, done, total).
     */
    fun run(folder: Path, resetCheckpoint: Boolean, files: Set<String>?, progress: (String, Int, Int) -> Unit): IndexOutcome {
        val started = System.nanoTime()
        val phases = LinkedHashMap<String, Long>()
        var mark = started
        /**
         * Records milliseconds since the previous mark under the phase name, so the four phases
         * add up to the run's time.
         */
        fun phase(name: String) {
            val now = System.nanoTime()
            phases[name] = (now - mark) / 1_000_000
            mark = now
        }
        val root = folder.toAbsolutePath().normalize()
        /**
         * Null on the first pass, which forces the pass to count as changed.
         */
        val previous = graph.getMeta("scan_id")
        val stored = graph.fileRows()
        // A search folder emptied under a filled graph is refilled by parsing everything again (a whole pass).
        val reparse = resetCheckpoint || (stored.isNotEmpty() && store.isEmpty())
        val ignoreRules = IgnoreRules(root)
        val selection = onInventory(root)

        progress("scanning", 0, 0)
        // A listed folder stands for the files under it: those on disk now and those stored before.
        val listed = files?.takeIf { !reparse }?.map { it.trim('/') }?.flatMap { p -> listOf(p) + stored.keys.filter { it.startsWith("$p/") } }?.toSet()
        /**
         * Walks of listed folders drop their cap flag, so only a full walk reports truncation.
         */
        val (candidates, truncated) = if (listed == null) inventory(root, root, selection, ignoreRules) else {
            listed.flatMap { p ->
                if (p.isNotEmpty() && Files.isDirectory(root.resolve(p))) inventory(root, root.resolve(p), selection, ignoreRules).first
                else listOfNotNull(candidate(root, p, selection, ignoreRules))
            }.distinctBy { it.path } to false
        }
        val seen = candidates.map { it.path }.toSet()
        /**
         * A full pass removes every stored file not found, which includes files now ignored or no
         * longer selected; a listed pass removes only listed stored paths not found.
         */
        val removed = if (listed == null) stored.keys - seen else listed.filter { it in stored && it !in seen }.toSet()
        phase("scan")

        val unchanged = ArrayList<Candidate>()
        /**
         * Equal size and mtime skip reading altogether; a reparse reads every file.
         */
        val toRead = candidates.filter { c ->
            val row = stored[c.path]
            val same = !reparse && row != null && row.size == c.size && row.mtime == c.mtime
            if (same) unchanged += c
            !same
        }
        val done = java.util.concurrent.atomic.AtomicInteger()
        /**
         * Reads run in parallel, so progress is called from several threads; the atomic counter
         * keeps the done count exact. Unreadable or binary files give null and keep their stored
         * row.
         */
        val reads = toRead.parallelStream().map { c ->
            read(root, c, stored[c.path], reparse).also { progress("parsing", done.incrementAndGet(), toRead.size) }
        }.collect(Collectors.toList()).filterNotNull()
        // A file whose bytes hash as before only gets its new stamps.
        val (parsed, touched) = reads.partition { it.source != null || it.row.skipped != stored[it.row.path]?.skipped || stored[it.row.path]?.hash != it.row.hash }
        phase("parse")

        /**
         * Edges before the change are read only when something will change, for the patch
         * comparison.
         */
        val before = if (parsed.isEmpty() && removed.isEmpty()) emptyList() else graph.edges(ResolveContext(false))
        /**
         * Symbol ids of changed and removed files are taken before their rows are replaced, so the
         * patch can report symbols that disappear.
         */
        val oldIds = (parsed.map { it.row.path } + removed).flatMap { p -> graph.getSymbolsInFile(p).map { it.id } }.toSet()
        for (r in parsed) {
            graph.replaceFile(r.row, r.source)
            if (r.source == null) store.removeFile(r.row.path)
            else store.replaceFile(r.row.path, r.lines, graph.getSymbolsInFile(r.row.path))
        }
        for (r in touched) graph.replaceFileStamps(r.row)
        for (path in removed) {
            graph.removeFile(path)
            store.removeFile(path)
        }
        phase("store")

        val changed = parsed.isNotEmpty() || removed.isNotEmpty() || reparse || previous == null
        /**
         * With no change, the unresolved count of the previous pass is carried over.
         */
        var unresolved = graph.getMeta("unresolved_calls")?.toIntOrNull() ?: 0
        var patch: GraphPatch? = null
        if (changed) {
            progress("linking", 0, 1)
            // Calls are resolved over the whole graph, not only changed files, since a new or
            // removed symbol can change targets in unchanged files.
            val resolution = CallResolver.resolve(graph.callables(), graph.calls().map { it.second }, graph.typeRefs(), graph.supertypes())
            graph.replaceLinks(resolution.edges, graph.resolveTypeLinks())
            unresolved = resolution.unresolved
            patch = patchOf(before, resolution.edges, parsed.map { it.row.path }.toSet() + removed, oldIds)
            progress("linking", 1, 1)
        }
        /**
         * Committed even when unchanged, so the searcher also picks up any earlier uncommitted
         * writes.
         */
        store.commit()
        phase("link")

        /**
         * A new id only on change, so clients can tell from an equal scan_id that nothing moved.
         */
        val scanId = if (changed) UUID.randomUUID().toString() else previous
        graph.writeMeta(mapOf("scan_id" to scanId!!, "unresolved_calls" to unresolved.toString(), "indexed_at" to System.currentTimeMillis().toString()))
        val counts = graph.fileCounts()
        val stats = IndexStats(
            files = counts.getValue("files").toInt(),
            skipped = counts.getValue("skipped").toInt(),
            symbols = graph.symbolCount(),
            parsed = parsed.count { it.source != null },
            unchanged = unchanged.size + touched.size,
            removed = removed.size,
            durationMs = (System.nanoTime() - started) / 1_000_000,
        )
        return IndexOutcome(
            changed = changed, scanId = scanId, previous = previous, stats = stats, unresolved = unresolved,
            graph = patch, truncated = truncated, unavailable = emptyMap(), phases = phases, searchPending = false,
        )
    }

    /** The selected source files under [from] (inside [root]), at most [MAX_FILES]; true when the cap cut the walk. */
    private fun inventory(root: Path, from: Path, selection: ConeSelection, ignoreRules: IgnoreRules): Pair<List<Candidate>, Boolean> {
        val found = ArrayList<Candidate>()
        var truncated = false
        Files.walkFileTree(from, object : SimpleFileVisitor<Path>() {
            override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
                // The starting folder is always entered, even when a rule would ignore it.
                if (dir == from) return FileVisitResult.CONTINUE
                val name = dir.fileName.toString()
                // ignores rather than excludes suffices because ignored parents were already
                // skipped by this walk.
                return if (name in ExcludedNames.directories() || ignoreRules.ignores(dir, true)) FileVisitResult.SKIP_SUBTREE
                else FileVisitResult.CONTINUE
            }

            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                // Entries that are not regular files, such as links the walk does not follow, are
                // passed over.
                if (!attrs.isRegularFile || ignoreRules.ignores(file, false)) return FileVisitResult.CONTINUE
                // The cap is checked before selection, so the walk stops at the first further
                // eligible file once MAX_FILES are found, even if that file would not be selected.
                if (found.size >= MAX_FILES) {
                    truncated = true
                    return FileVisitResult.TERMINATE
                }
                candidate(root, root.relativize(file).joinToString("/"), selection, ignoreRules)?.let { found += it }
                return FileVisitResult.CONTINUE
            }

            // Unreadable entries are skipped instead of aborting the walk.
            override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult = FileVisitResult.CONTINUE
        })
        return found to truncated
    }

    private fun candidate(root: Path, path: String, selection: ConeSelection, ignoreRules: IgnoreRules): Candidate? {
        val file = root.resolve(path)
        if (!Files.isRegularFile(file)) return null
        // The language choice gets a lazy sample, so file content is read only when the selection
        // asks for it.
        val language = selection.select(root, path, ignoreRules) { sample(file) } ?: return null
        return Candidate(path, language, Files.size(file), Files.getLastModifiedTime(file).toMillis())
    }

    private fun sample(file: Path): String =
        runCatching { Files.newInputStream(file).use { String(it.readNBytes(16_000)) } }.getOrDefault("")

    /** Reads and parses [c]; a binary file gives null, a file past [MAX_CHARS] a skipped row. */
    private fun read(root: Path, c: Candidate, old: FileRow?, reparse: Boolean): Read? {
        val bytes = runCatching { Files.readAllBytes(root.resolve(c.path)) }.getOrNull() ?: return null
        // A zero byte in the first 8,000 bytes marks the file as binary; it yields null and is
        // treated like an unreadable file.
        if (bytes.take(8_000).any { it == 0.toByte() }) return null
        val hash = Hashing.hash(bytes)
        val text = String(bytes, Charsets.UTF_8)
        val lines = text.lines()
        // Size is measured in decoded characters, not bytes.
        val skipped = text.length > MAX_CHARS
        val source = when {
            skipped -> null
            // Unchanged bytes of a file parsed before need no parse; its stamps alone are updated.
            !reparse && old != null && old.hash == hash && !old.skipped -> null
            else -> cache.get(c.path, hash) { SourceParser.parse(c.path, c.language, text) }
        }
        // A new parse's package wins even when null; the stored package is kept only when nothing
        // was parsed.
        val row = FileRow(c.path, c.language.id, c.language.family, source?.pkg ?: old?.pkg.takeIf { source == null },
            c.size, c.mtime, hash, lines.size, skipped)
        return Read(c, row, source, lines)
    }

    /** The nodes of [paths] and the edges of every caller whose outgoing edges changed. */
    private fun patchOf(before: List<FlowEdge>, after: List<FlowEdge>, paths: Set<String>, oldIds: Set<String>): GraphPatch {
        // Nodes are read after the store phase, so they show the files' current symbols.
        val nodes = paths.flatMap { graph.findNodesInFile(it, false) }
        val newIds = nodes.map { it.id }.toSet()
        val beforeBy = before.groupBy { it.from }.mapValues { it.value.toSet() }
        val afterBy = after.groupBy { it.from }.mapValues { it.value.toSet() }
        // Sources are the old and new symbols of changed files plus every caller whose edge set
        // differs: a caller in an unchanged file that now resolves to a new target is included
        // with all its edges.
        val sources = oldIds + newIds + (beforeBy.keys + afterBy.keys).filter { beforeBy[it] != afterBy[it] }
        return GraphPatch(paths, nodes, sources, after.filter { it.from in sources })
    }

    private companion object {
        const val MAX_FILES = 50_000
        const val MAX_CHARS = 1_000_000
    }
}
