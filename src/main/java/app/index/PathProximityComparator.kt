/*
 * Ranks symbol rows with the deepest shared directory prefix against the requested files first; a
 * row whose path equals a requested file scores Int.MAX_VALUE and leads.
 */
package app.index

import com.altatix.codeindexer.model.SymbolRow

import java.util.Comparator

internal class PathProximityComparator(
    private val files: Collection<String>,
) : Comparator<SymbolRow> {
    override fun compare(left: SymbolRow, right: SymbolRow): Int =
        compareValues(
            TraceResolver.commonPathDepth(right.path, files),
            TraceResolver.commonPathDepth(left.path, files),
        )
}
