/*
 * Orders symbol rows by ascending path, the final tie-breaker for qualifier owner rows.
 */
package app.index

import com.altatix.codeindexer.model.SymbolRow

import java.util.Comparator

internal class FilePathSortComparator : Comparator<SymbolRow> {
    override fun compare(left: SymbolRow, right: SymbolRow): Int = left.path.compareTo(right.path)
}
