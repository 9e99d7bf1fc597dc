/*
 * Orders symbol rows by ascending start line, the final tie-breaker among index rows.
 */
package app.index

import com.altatix.codeindexer.model.SymbolRow

import java.util.Comparator

internal class StartLineComparator : Comparator<SymbolRow> {
    override fun compare(left: SymbolRow, right: SymbolRow): Int = left.startLine.compareTo(right.startLine)
}
