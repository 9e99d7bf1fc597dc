package com.altatix.workspace

import com.altatix.client.response.GraphResponse
import com.altatix.client.response.IndexStatusResponse
import com.altatix.workspace.cone.ActiveConeManager
import core.ConePolicy
import core.Fabric
import core.GraphBuilder
import core.IndexCache
import core.Indexer
import core.SourceContent
import core.SourceKey
import core.WorkspaceConfig
import core.WorkspaceGraph
import core.WorkspaceManager
import java.nio.file.Path
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DefaultWorkspaceManager(
    private val registry: ProjectRegistry? = null,
    defaults: WorkspaceConfig = WorkspaceConfig.defaults(),
    labelProvider: () -> String = ::emptyString,
    strict: Boolean = false,
    private val coneProvider: () -> ConePolicy = ::defaultPolicy,
    enabledCheck: () -> Boolean = ::alwaysTrue,
    limit: Int = 40000,
    private val coneManager: ActiveConeManager = ActiveConeManager(),
    onChange: (Any?) -> Unit,
) : AutoCloseable, WorkspaceManager {

    /** An index run in progress for [path]. */
    private class PendingIndex(val path: Path, val deferred: Deferred<WorkspaceGraph>)

    /**
     * Declaration order matters: the cache is built on the indexer and the graph builder on the
     * cache, and property initializers run top to bottom.
     */
    private val indexer: Indexer = Indexer(emptyList())
    private val cache: IndexCache = IndexCache(this.indexer)
    private val graphBuilder: GraphBuilder = GraphBuilder(this.cache)

    private val mutex = Mutex()
    private val statusFlow = MutableStateFlow(IndexStatusResponse("idle", ""))
    private val pendingNeed = AtomicReference(Need.NOTHING)

    /**
     * Volatile because activeRoot and getCacheSize read this without taking the mutex.
     */
    @Volatile
    private var activeGraph: WorkspaceGraph? = null

    @Volatile
    private var activeJob: PendingIndex? = null

    /**
     * Random per instance, so only a caller that holds this instance's id can make it give up its
     * workspace.
     */
    private val claimId: String = java.util.UUID.randomUUID().toString()

    override val cone: ConePolicy get() = coneProvider()
    override val activeRoot: Path? get() = activeGraph?.rootDir

    fun addListener(key: SourceKey, listener: () -> SourceContent) = cache.setSource(key, listener)
    fun removeSource(uri: String) = cache.recordChange(uri)
    fun attach(fabric: Fabric) {
        cache.setFabric(fabric)
        indexer.setFabric(fabric)
        // A lambda rather than a value, so the builder reads whichever graph is active at call
        // time.
        graphBuilder.setFabric(fabric) { activeGraph }
        coneManager.setFabric(fabric)
    }
    fun getCacheSize(): Long? = activeGraph?.rootDir?.let { cache.seqFor(it) }
    override fun clearCache() = cache.invalidate()

    override suspend fun fetchGraph(root: Path, verbose: Boolean): GraphResponse {
        return openWorkspace(root, verbose, false)
    }

    override suspend fun refreshGraph(root: Path, verbose: Boolean): GraphResponse {
        return openWorkspace(root, verbose, true)
    }

    /**
     * Gives up the active workspace when [rootPath] matches this instance's claim id:
     * cancels a pending index run, releases the graph and reports that another
     * instance took the folder over. Returns false when the claim id does not match.
     */
    override suspend fun closeIfOwner(rootPath: String): Boolean {
        // Constant-time comparison of the claim id.
        if (!MessageDigest.isEqual(rootPath.toByteArray(), claimId.toByteArray())) return false

        mutex.withLock {
            // With no active graph there is nothing to give up; the id still matched, so this
            // returns true without touching the status.
            val current = activeGraph ?: return true
            // Waits until the run has actually stopped before the claim is released.
            activeJob?.deferred?.cancelAndJoin()
            pendingNeed.set(Need.NOTHING)
            withContext(Dispatchers.IO) { releaseIndexClaim(current) }
            // fileName is null for a filesystem root such as "/", so the full path is shown
            // instead.
            val folder = current.rootDir.fileName?.toString() ?: current.rootDir.toString()
            statusFlow.value = IndexStatusResponse(
                "idle",
                "",
                message = "Another wtfcode took over $folder. Open it again here to take it back.",
            )
        }
        return true
    }

}
