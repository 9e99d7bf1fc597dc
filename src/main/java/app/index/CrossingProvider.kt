package app.index

import com.altatix.workspace.Crossing

/**
 * Finds the crossings at a position in a file.
 */
interface CrossingProvider {
    suspend fun findCrossings(file: String, startLine: Int, endLine: Int): List<Crossing>

    /**
     * A shared instance for callers that need no crossing lookup. It returns at once without
     * suspending.
     */
    companion object {
        /** A provider that finds no crossings. */
        val empty: CrossingProvider = object : CrossingProvider {
            override suspend fun findCrossings(file: String, startLine: Int, endLine: Int): List<Crossing> =
                emptyList()
        }
    }
}
