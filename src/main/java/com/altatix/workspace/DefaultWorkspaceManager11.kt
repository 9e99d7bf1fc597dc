package com.altatix.workspace

import java.nio.file.Path

import kotlinx.coroutines.CoroutineScope

class DefaultWorkspaceManager11(private val path: Path) {
    suspend fun runSuspend(scope: CoroutineScope): IndexClaim? {
        val claimResult = IndexClaim.read(path)
        return claimResult
    }
}
