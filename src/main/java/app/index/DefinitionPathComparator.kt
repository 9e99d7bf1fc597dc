/*
 * Orders compiler definitions by path in natural string order, the tie-breaker before line.
 */
package app.index

import com.altatix.codeindexer.compiler.CompilerDefinition

import java.util.Comparator

internal class DefinitionPathComparator : Comparator<CompilerDefinition> {
    override fun compare(left: CompilerDefinition, right: CompilerDefinition): Int =
        compareValues(left.path, right.path)
}
