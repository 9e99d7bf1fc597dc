/*
 * Holds the fixed folder names that indexing and watching skip. Version-control folders are kept
 * in a separate set, so each caller chooses whether they count.
 */
package app.index

/**
 * Folder names that are never indexed or watched: dependencies, build output and tool caches.
 */
object ExcludedNames {
    private val names = setOf(
        "node_modules", "build", "dist", "target", "out", ".gradle", ".idea", ".vscode", "__pycache__",
        ".venv", "venv", ".next", ".nuxt", ".cache", "Pods", "DerivedData", ".tox", ".mypy_cache",
        ".pytest_cache", ".terraform", "bower_components", ".dart_tool",
    )

    /** Version-control folders; kept out of [names] so watches of a workspace still see `.git` changes. */
    private val vcs = setOf(".git", ".hg", ".svn")

    /** Names that exclude a path wherever they appear as a segment. */
    fun names(): Set<String> = names

    /** Folder names pruned from the file tree and from index listings. */
    fun directories(): Set<String> = names + vcs

    /**
     * Combines both sets. Because names() is part of directories(), the result equals
     * directories().
     */
    fun all(): Set<String> = names() + directories()
}
