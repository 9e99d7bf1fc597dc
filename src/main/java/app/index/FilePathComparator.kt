/*
 * Orders symbol rows by path in ascending string order, used as a tie-breaker.
 */
package app.index

import com.altatix.codeindexer.model.SymbolRow

import java.util.Comparator

internal class FilePathComparator : Comparator<SymbolRow> {
    override fun compare(left: SymbolRow, right: SymbolRow): Int = left.path.compareTo(right.path)
}
