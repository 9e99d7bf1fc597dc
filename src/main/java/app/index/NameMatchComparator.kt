/*
 * Puts rows whose name equals the given name exactly, case included, first; reversed arguments
 * make true sort first.
 */
package app.index

import com.altatix.codeindexer.model.SymbolRow

import java.util.Comparator

internal class NameMatchComparator(private val name: String) : Comparator<SymbolRow> {
    override fun compare(left: SymbolRow, right: SymbolRow): Int =
        compareValues(right.name == name, left.name == name)
}
