package app.index

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

/**
 * Creates the folder for a new project and turns it into a Git repository.
 */
internal object ProjectFolderCreator {
    /**
     * Makes [parent]/[name] a folder and tries to initialize a Git repository in it; a failure to
     * initialize Git is only reported.
     *
     * [name] is trimmed and must be a single folder name.
     *
     * @throws ToolException when the name isn't usable as one folder name, or no folder can be made there.
     */
    fun createProjectFolder(
        parent: Path,
        name: String,
    ): Path {
        // Trimming first keeps surrounding spaces out of both the checks and the folder name.
        val trimmed = name.trim()
        validateProjectName(trimmed)?.let { throw ToolException(400, it) }

        val probe = parent.toAbsolutePath().normalize()
        // A missing parent is allowed; `createDirectories` makes it below.
        if (Files.exists(probe) && !Files.isDirectory(probe)) throw ToolException(400, "$probe is a file, not a folder.")
        val target = probe.resolve(trimmed)
        when {
            // An existing folder is reused only when [isEmptyDirectory] finds nothing worth
            // keeping in it.
            Files.isDirectory(target) ->
                if (!isEmptyDirectory(target)) {
                    throw ToolException(409, "$target already has files in it. Choose another name.")
                }
            Files.exists(target) -> throw ToolException(409, "$target is a file. Choose another name.")
        }
        try {
            Files.createDirectories(target)
        } catch (e: IOException) {
            throw ToolException(400, "Could not make the folder $target. Check that you can write to $probe.")
        }
        // Git init and the caller get the real path, with symbolic links resolved.
        val created = target.toRealPath()
        try {
            GitInitializer.initRepository(created)
        } catch (e: Throwable) {
            System.err.println("New project: could not init Git in $created: ${e::class.simpleName}: ${e.message}")
        }
        return created
    }

    /** The reason [name] can't be a single folder name, or null when it could. */
    fun validateProjectName(name: String): String? =
        when {
            name.isEmpty() -> "Give the project a name."

            name == "." || name == ".." -> "Give the project a name."

            name.any { it == '/' || it == '\\' || it == ':' || it.code < 0x20 } ->
                "A project's name cannot have / \\ : or control characters in it."

            name.startsWith('.') -> "A project's name cannot start with a dot."

            // Counts bytes in the platform default charset, not characters.
            name.toByteArray().size > 255 -> "That name is too long for a folder."

            else -> null
        }

    /**
     * Whether there is nothing in [directory] worth keeping: it is empty, or holds only
     * `.DS_Store` files or a `.git` folder without any branches.
     */
    private fun isEmptyDirectory(directory: Path): Boolean =
        Files.list(directory).use { entries ->
            entries.noneMatch(::isRelevantEntry)
        }

    /**
     * `.DS_Store` files and a branchless `.git` folder don't count as content.
     */
    private fun isRelevantEntry(entry: Path): Boolean = entry.fileName.toString() != ".DS_Store" && !isEmptyGitDir(entry)

    /** A `.git` folder with no packed refs and no branch heads. */
    private fun isEmptyGitDir(entry: Path): Boolean {
        if (entry.fileName.toString() != ".git" || !Files.isDirectory(entry)) return false
        val refs = entry.resolve("refs/heads")
        // True right after `git init`, before the first commit makes a branch.
        return !Files.exists(entry.resolve("packed-refs")) &&
            (!Files.isDirectory(refs) || Files.list(refs).use { it.findAny().isEmpty })
    }
}
