// Stand-in for the outside client's git repository listing data.
package com.altatix.client.response.git

data class GitRepositoryResponse(
    val id: String,
    val name: String,
    val branch: String?,
    val kind: String,
    val trackedFileCount: Int?,
    val sparseCheckout: Boolean,
    val parentRepoId: String?,
    val workspaceAnchors: List<String>,
    val dirty: Boolean?,
    val tracked: Boolean,
)

data class GitRepositoriesResponse(
    val scopeId: String?,
    val repos: List<GitRepositoryResponse>,
    val scale: String,
    val multiRepo: Boolean,
    val trackedFileCount: Long,
    val metaManifests: List<String>,
    val budgetExceeded: Boolean,
    val budgetCount: Int,
)
