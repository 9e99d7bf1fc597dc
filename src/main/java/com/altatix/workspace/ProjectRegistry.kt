package com.altatix.workspace

import com.altatix.client.Json
import tools.jackson.core.type.TypeReference
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.Instant

/**
 * The registry of recently opened projects, kept as a JSON list in one file.
 *
 * The whole file is rewritten on every change rather than appended to: it goes through a
 * temporary sibling that is then moved over the original, so readers see either the old
 * file or the new one.
 */
class ProjectRegistry(
    /** The file behind the list; held for diagnostics, writes, and its parent directory. */
    private val file: Path,
    /** Cap on the number of entries kept, by recency. */
    private val keep: Int = 50,
) {
    /** A recently opened project. */
    data class Entry(
        val path: String,
        val lastOpenedAt: String,
        val files: Int = 0,
        val symbols: Int = 0,
    )

    /** The entries, most recently opened first. A file that cannot be read yields an empty list. */
    @Synchronized
    fun readEntries(): List<Entry> {
        return try {
            if (!Files.isRegularFile(file)) return emptyList()
            // Sorting compares the stored strings as text, not parsed instants.
            Json.mapper.readValue(Files.readString(file), entryListType).sortedByDescending { it.lastOpenedAt }
        } catch (e: Exception) {
            // Only the exception class is printed, so the file's contents never reach stderr.
            System.err.println("Ignoring ${file.fileName}: it could not be read (${e::class.simpleName}).")
            emptyList()
        }
    }

    /**
     * Records [path] as opened. Without a file count it is stamped with now; with one, an existing
     * entry keeps its previous time. Counts are replaced when given and carried over from the
     * previous entry when not.
     */
    @Synchronized
    fun recordOpened(path: String, files: Int? = null, symbols: Int? = null) {
        // The read, merge and save happen under one lock, so two calls on this instance cannot
        // lose each other's entry.
        val entries = readEntries()
        val prior = entries.firstOrNull { it.path == path }
        val entry =
            Entry(
                path = path,
                lastOpenedAt = if (files == null) Instant.now().toString() else prior?.lastOpenedAt ?: Instant.now().toString(),
                files = files ?: prior?.files ?: 0,
                symbols = symbols ?: prior?.symbols ?: 0,
            )
        // The list is re-sorted and then capped, so the oldest entries fall off: with keep = 50
        // and 50 entries, adding a new path drops the oldest one.
        save((listOf(entry) + entries.filterNot { it.path == path }).sortedByDescending { it.lastOpenedAt }.take(keep))
    }

    /** Drops [path] from the list and saves the rest. */
    @Synchronized
    fun remove(path: String) {
        // This rewrites the file even when no entry matches.
        save(readEntries().filterNot { it.path == path })
    }

    /** Best-effort save: a failure is reported on stderr, never thrown. */
    private fun save(entries: List<Entry>) {
        try {
            Files.createDirectories(file.parent)
            // The temporary file sits beside the target so the move stays on one file store, which
            // ATOMIC_MOVE requires.
            val tmp = file.resolveSibling("${file.fileName}.tmp")
            Files.writeString(tmp, Json.mapper.writerWithDefaultPrettyPrinter().writeValueAsString(entries))
            // Replace in one step so a crash mid-write leaves the previous file intact.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (e: Throwable) {
            // The message is cut to 200 characters.
            System.err.println("Could not save ${file.fileName}: ${e.message?.take(200)}")
        }
    }

    companion object {
        private val entryListType = object : TypeReference<List<Entry>>() {}

        /** The registry kept beside the indexes ([DefaultWorkspaceManager.indexFile]). */
        fun default(): ProjectRegistry =
            ProjectRegistry(Path.of(System.getenv("JGFT_CACHE_DIR") ?: ".kotlin-graph-cache", "projects.json"))
    }
}
