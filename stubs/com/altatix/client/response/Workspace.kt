// Stand-in for the outside client's workspace data: file tree, index status, projects, folders, cone, changes, agents.
package com.altatix.client.response

data class TreeResponse(
    val root: String,
    val files: List<String>,
    val truncated: Boolean,
)

/** The index state ("idle", "pending", "indexing", "ready", "failed") of the folder [rootHint]. */
data class IndexStatusResponse(
    val status: String = "idle",
    val rootHint: String? = null,
    val message: String? = null,
    val failMessage: String? = null,
    val phase: String? = null,
    val convos: Int = 0,
    val convosScanned: Int = 0,
    val stats: IndexStats? = null,
    val workspaceId: String? = null,
    val collectionCount: Int = 0,
)

/** Counts of one indexing pass. */
data class IndexStats(
    val files: Int = 0,
    val skipped: Int = 0,
    val symbols: Int = 0,
    val parsed: Int = 0,
    val unchanged: Int = 0,
    val removed: Int = 0,
    val durationMs: Long = 0,
    val storeBytes: Long = 0,
)

data class IndexedFileResponse(
    val path: String,
    val language: String,
    val lines: Int,
    val hash: String,
    val skipped: Boolean,
)

/** A recently opened project. */
data class ProjectResponse(
    val path: String,
    val name: String,
    val lastOpenedAt: String,
    val files: Int,
    val symbols: Int,
    val indexBytes: Long,
    val exists: Boolean,
    val current: Boolean,
)

/** A folder picker listing. */
data class DirsResponse(
    val path: String,
    val parent: String?,
    val home: String,
    val children: List<String>,
    val looksLikeProject: Boolean,
)

data class WorkspaceConeResponse(
    val path: String,
    val partitioned: Boolean,
    val widened: Boolean,
    val activeCount: Int,
    val totalCount: Int,
    val activeEstimate: Int,
    val totalEstimate: Int,
    val partitions: List<WorkspacePartitionResponse>,
)

data class WorkspacePartitionResponse(
    val id: String,
    val label: String,
    val kind: String,
    val active: Boolean,
    val included: Boolean,
    val activated: Boolean,
    val estimatedFiles: Int,
)

/** [kind] is "created", "deleted" or "modified". */
data class FileChangeResponse(
    val path: String,
    val kind: String,
    val directory: Boolean,
    val timestamp: Long = 0,
)

data class ChangesResponse(
    val seq: Long,
    val changes: List<FileChangeResponse>,
    val reset: Boolean = false,
)

/** A coding agent process seen working in (or near) the open folder. */
data class AgentResponse(
    val id: String,
    val name: String,
    val pid: Long,
    val cwd: String?,
    val active: Boolean,
    val inProject: Boolean,
)
