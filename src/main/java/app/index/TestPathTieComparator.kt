/*
 * Applies the same order on a tie: non-test rows come first and test rows after, using isTestPath.
 */
package app.index

import com.altatix.codeindexer.model.SymbolRow

import java.util.Comparator

internal class TestPathTieComparator : Comparator<SymbolRow> {
    override fun compare(left: SymbolRow, right: SymbolRow): Int =
        compareValues(TraceResolver.isTestPath(left.path), TraceResolver.isTestPath(right.path))
}
