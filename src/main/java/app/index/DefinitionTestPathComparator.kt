/*
 * Puts definitions outside test paths before those inside them, because compareValues sorts false
 * before true.
 */
package app.index

import com.altatix.codeindexer.compiler.CompilerDefinition

import java.util.Comparator

internal class DefinitionTestPathComparator : Comparator<CompilerDefinition> {
    override fun compare(left: CompilerDefinition, right: CompilerDefinition): Int = compareValues(
        TraceResolver.isTestPath(left.path),
        TraceResolver.isTestPath(right.path),
    )
}
