/*
 * Removes a folder from the registry of known folders and, when asked, deletes the folder holding
 * its index file. The folder currently open is refused with an HTTP conflict before anything
 * changes.
 */
package com.altatix.workspace

import java.nio.file.Files
import java.nio.file.Path

import kotlinx.coroutines.CoroutineScope

import app.index.ToolException

class DefaultWorkspaceManagerForgetProject(
    private val folderPath: String,
    private val manager: DefaultWorkspaceManager,
    private val deleteIndex: Boolean
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        val current = manager.activeRoot
        val currentPath = current?.toString()

        if (folderPath == currentPath) {
            throw ToolException(DefaultWorkspaceManager.HTTP_CONFLICT, "That folder is open. Open another one first.")
        }

        // A null registry skips the removal, while index deletion still proceeds.
        manager.registry?.remove(folderPath)

        if (deleteIndex) {
            val target = manager.indexFile(Path.of(folderPath))
            // The whole parent folder of the index file is deleted, not just the file.
            val folder = target.parent
            if (Files.isDirectory(folder)) {
                Files.walk(folder).use { paths ->
                    // Deepest entries first, so each folder is empty when it is deleted
                    paths.sorted(Comparator.reverseOrder()).forEach { p -> Files.deleteIfExists(p) }
                }
            }
        }
    }
}
