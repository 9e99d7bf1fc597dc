/*
 * Waits for a pending index load to complete without reading its result, and returns null when
 * nothing is pending.
 */
package com.altatix.workspace

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

import app.index.CodeIndexReader

internal class DefaultWorkspaceManagerJoin(private val deferred: Deferred<CodeIndexReader?>?) {
    suspend fun runSuspend(scope: CoroutineScope): Unit? {
        val d = deferred ?: return null
        // Unlike await, join does not rethrow the failure of the deferred.
        d.join()
        return Unit
    }
}
