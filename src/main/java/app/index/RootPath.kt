/*
 * Holds the root path as a single value in its own type.
 */
package app.index

import java.nio.file.Path

class RootPath(
    val root: Path,
)
