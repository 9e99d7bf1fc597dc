package app.index

/**
 * What `list_files` returns for one directory.
 */
class DirListing(
    val count: Int,
    val entries: List<String>,
) {
    companion object {
        /**
         * Below this many entries the whole directory is shown. Past it, nested
         * files would bury the answer to "what is here?", so sub-paths collapse
         * into one row each and list_files can expand them.
         */
        private const val MAX_SHOWN = 120

        fun forDirectory(directory: String, paths: List<String>): DirListing {
            // An empty directory means the root, where every path matches.
            val prefix = if (directory.isEmpty()) "" else "$directory/"
            // The trailing slash keeps "src" from matching "srcgen/...".
            val here = paths.filter { it.startsWith(prefix) }.map { it.removePrefix(prefix) }
            if (here.size <= MAX_SHOWN) return DirListing(here.size, here)

            // For example, "a.kt", "lib/x.kt" and "lib/y/z.kt" give the file "a.kt" and one "lib/"
            // row of 2 files.
            val (files, nested) = here.partition { '/' !in it }
            // Each folder row spells out the list_files call that expands it.
            val folders = nested.groupingBy { it.substringBefore('/') }.eachCount()
                .toSortedMap()
                .map { (folder, count) ->
                    "$folder/  ($count files: list_files $prefix$folder)"
                }
            // The count stays the total number of files, even when rows are collapsed.
            return DirListing(here.size, files + folders)
        }
    }
}
