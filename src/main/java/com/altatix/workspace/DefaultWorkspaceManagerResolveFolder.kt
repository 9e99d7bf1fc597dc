/*
 * Turns a path into an absolute, normalized real path and checks that it is a directory, throwing
 * ToolException with 404 or 400 otherwise.
 */
package com.altatix.workspace

import java.nio.file.Files
import java.nio.file.Path

import kotlinx.coroutines.CoroutineScope

import app.index.ToolException

class DefaultWorkspaceManagerResolveFolder(private val path: Path) {
    suspend fun runSuspend(scope: CoroutineScope): Path =
        try {
            // toRealPath follows symbolic links and throws if the path cannot be resolved; every
            // such exception becomes the 404 error.
            path.toAbsolutePath().normalize().toRealPath()
        } catch (e: Exception) {
            throw ToolException(404, "Folder not found: $path")
        }.also { resolved ->
            if (!Files.isDirectory(resolved)) {
                throw ToolException(400, "Not a folder: $resolved")
            }
        }
}
