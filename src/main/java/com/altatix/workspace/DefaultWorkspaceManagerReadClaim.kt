/*
 * Reads the index claim at the given path through IndexClaim.read, passing on its nullable result.
 */
package com.altatix.workspace

import java.nio.file.Path

import kotlinx.coroutines.CoroutineScope

class DefaultWorkspaceManagerReadClaim(private val path: Path) {
    suspend fun runSuspend(scope: CoroutineScope): IndexClaim? {
        return IndexClaim.read(path)
    }
}
