/*
 * Orders symbol rows by descending shared directory depth with the requested files, so rows
 * nearest those files lead.
 */
package app.index

import com.altatix.codeindexer.model.SymbolRow

import java.util.Comparator

internal class OwnerProximityComparator(private val files: Collection<String>) : Comparator<SymbolRow> {
    override fun compare(left: SymbolRow, right: SymbolRow): Int =
        TraceResolver.commonPathDepth(right.path, files).compareTo(TraceResolver.commonPathDepth(left.path, files))
}
