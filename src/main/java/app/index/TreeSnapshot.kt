package app.index

import com.altatix.client.response.TreeResponse

/**
 * A baseline snapshot for one workspace root, along with its [TreeResponse] tree.
 */
class TreeSnapshot(
    val workspace: RootPath,
    val position: Long,
    val writes: Long,
    val epoch: Long,
    val walkedAt: Long,
    val tree: TreeResponse,
)
