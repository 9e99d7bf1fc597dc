// Stand-in for the outside client's cone update request: an action (narrow, widen, pin, unpin, reset) and its partition.
package com.altatix.client.request

data class WorkspaceConeUpdateRequest(
    val action: String,
    val partition: String? = null,
)
