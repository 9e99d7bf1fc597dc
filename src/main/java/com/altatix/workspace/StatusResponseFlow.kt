package com.altatix.workspace

import com.altatix.client.response.IndexStatusResponse
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Re-emits every status from [flow] with [DefaultWorkspaceManager.withMemoryStats]
 * applied, read fresh as each value is emitted.
 */
class StatusResponseFlow(
    private val flow: Flow<IndexStatusResponse>,
    private val manager: DefaultWorkspaceManager,
) : Flow<IndexStatusResponse> {
    override suspend fun collect(collector: FlowCollector<IndexStatusResponse>) {
        // Memory stats are read at each emission, not once per collect, so every status carries
        // current figures.
        flow.collect { collector.emit(manager.withMemoryStats(it)) }
    }
}
