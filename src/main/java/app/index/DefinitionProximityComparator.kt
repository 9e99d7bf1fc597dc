/*
 * Orders compiler definitions so those sharing the deepest directory prefix with any requested
 * file come first; passing right before left to compareValues makes the order descending.
 */
package app.index

import com.altatix.codeindexer.compiler.CompilerDefinition

import java.util.Comparator

internal class DefinitionProximityComparator(
    private val files: Collection<String>,
) : Comparator<CompilerDefinition> {
    override fun compare(left: CompilerDefinition, right: CompilerDefinition): Int =
        compareValues(
            TraceResolver.commonPathDepth(right.path, files),
            TraceResolver.commonPathDepth(left.path, files),
        )
}
