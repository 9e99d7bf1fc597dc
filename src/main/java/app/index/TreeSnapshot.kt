package app.index

import com.altatix.client.response.TreeResponse

/**
 * A baseline snapshot for one workspace root, along with its [TreeResponse] tree.
 */
class TreeSnapshot(
    val workspace: RootPath,
    val baseId: Long,
    val headId: Long,
    val createdAt: Long,
    val updatedAt: Long,
    val tree: TreeResponse,
)
