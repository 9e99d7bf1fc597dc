/*
 * Orders compiler definitions by ascending line number, the last tie-breaker when definitions are
 * ranked.
 */
package app.index

import com.altatix.codeindexer.compiler.CompilerDefinition

import java.util.Comparator

internal class DefinitionLineComparator : Comparator<CompilerDefinition> {
    override fun compare(left: CompilerDefinition, right: CompilerDefinition): Int =
        compareValues(left.line, right.line)
}
