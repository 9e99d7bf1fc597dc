/*
 * Wraps the manager's delete-if-exists helper as a (Path) -> Unit value for use where a function
 * is expected.
 */
package com.altatix.workspace

import java.nio.file.Path

private object DeleteFileFunction : (Path) -> Unit {
    fun deleteFile(path: Path) {
        DefaultWorkspaceManager.deleteFileIfExists(path)
    }

    override fun invoke(p1: Path) {
        return deleteFile(p1)
    }
}
