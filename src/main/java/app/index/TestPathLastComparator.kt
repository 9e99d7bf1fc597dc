/*
 * Sorts rows outside test paths before rows inside them, because false precedes true in
 * compareValues.
 */
package app.index

import com.altatix.codeindexer.model.SymbolRow

import java.util.Comparator

internal class TestPathLastComparator : Comparator<SymbolRow> {
    override fun compare(left: SymbolRow, right: SymbolRow): Int = compareValues(
        TraceResolver.isTestPath(left.path),
        TraceResolver.isTestPath(right.path),
    )
}
