package app.index

import com.altatix.client.response.CodeLocation
import com.altatix.client.response.FlowNode
import com.altatix.client.response.SymbolResponse
import com.altatix.client.response.WalkBlock

/**
 * A piece of source made ready for a chat message.
 *
 * A node of at most 200 lines is shown whole. A longer node shows where it opens and the lines
 * around the line the user pointed at, and is otherwise shown as an outline: the branches, loops,
 * returns and throws the index holds for the lines not shown, each with the line numbers a
 * read_code call can ask for.
 *
 * [text] is what is sent, [locations] is what is displayed, and both are derived from the same
 * reads.
 */
class CodeExcerpt(val text: String, val locations: List<CodeLocation>) {

    companion object {
        private const val HEAD_LINES = 40
        private const val FOCUS_RADIUS = 40

        /** Control flow is shown line by line; what is left is **counted**. */
        private val controlKinds = setOf("branch", "loop", "return", "throw")

        /**
         * Cut from what the index reads, or `null` when it reads nothing.
         *
         * [line] is the line the user pointed at, when they pointed at a place; it is ignored
         * unless it lies inside the node.
         */
        suspend fun excerptFor(
            index: CodeIndex,
            node: FlowNode,
            line: Int? = null,
        ): CodeExcerpt? {
            val label = "${node.owner}.${node.label}".removePrefix(".")
            val length = node.endLine - node.startLine + 1

            if (length <= 200) {
                val span = index.readSpan(node.file, node.startLine, node.endLine)
                    ?: return null
                return CodeExcerpt(
                    text = span.text.numberLines(span.startLine),
                    locations = listOf(
                        CodeLocation(span.file, span.startLine, span.endLine, label),
                    ),
                )
            }

            // A line outside the node gives no focus, and only the opening is shown.
            val focus: IntRange? = line
                ?.takeIf { it <= node.endLine && it >= node.startLine }
                ?.let {
                    (it - FOCUS_RADIUS).coerceAtLeast(node.startLine)..
                        minOf(node.endLine, it + FOCUS_RADIUS)
                }
            val wanted = buildList {
                // Nodes here are longer than 200 lines, so these 40 lines always lie inside the
                // node.
                add(node.startLine..(node.startLine + HEAD_LINES - 1))
                focus?.let { add(it) }
            }.mergeRanges()

            val shown = wanted
                .mapNotNull { index.readSpan(node.file, it.first, it.last) }
            // If every read fails, there is nothing to send.
            if (shown.isEmpty()) return null

            // Coverage comes from what was actually read, not from what was wanted, so lines a
            // read did not return are listed as not shown.
            val covered = shown.map { it.startLine..it.endLine }
            val missing = missingRanges(node.startLine..node.endLine, covered)
            val walk = index.walkStructure(node.id)
            // A block is kept by its first line alone. A block that starts in a shown chunk and
            // runs into hidden lines is left out.
            val hidden = walk?.blocks.orEmpty().filter { block ->
                missing.any { block.line in it }
            }
            // The furthest line any block reaches. Missing lines past it get no outline. For
            // example, missing 300-400 with knownTo 350 gives unknown 351-400. With no walk or no
            // blocks this is null, and nothing is called unknown.
            val knownTo = walk?.blocks?.maxOfOrNull { maxOf(it.line, it.endLine) }
            val unknown = if (knownTo == null) emptyList() else missing
                .filter { it.last > knownTo }
                .map { maxOf(it.first, knownTo + 1)..it.last }

            val text = buildString {
                append("It is ${length} lines, too long to show whole. Shown: how it opens")
                if (focus != null) append(", and the lines around line ${line} where the user is")
                append(". Not shown: lines ")
                append(missing.joinToString { "${it.first}-${it.last}" })
                append("; read_code with file, start_line and end_line reads any of them.")
                for (chunk in shown) {
                    append("\n\nLines ${chunk.startLine}-${chunk.endLine}:\n")
                    append(chunk.text.numberLines(chunk.startLine))
                }
                append("\n\n")
                append(outlineOfHidden(hidden))
                // This follows the outline, so the reader sees where the outline stops.
                if (unknown.isNotEmpty()) append(
                    "\nThe outline ends at line $knownTo: of lines " +
                        unknown.joinToString { "${it.first}-${it.last}" } + " it says nothing.",
                )
            }.trimEnd()

            return CodeExcerpt(
                text = text,
                locations = shown.map {
                    CodeLocation(it.file, it.startLine, it.endLine, label)
                },
            )
        }

        /**
         * A file of at most 200 lines is shown whole; a longer one is shown as a list of its
         * declarations.
         */
        suspend fun excerptForFile(index: CodeIndex, file: String): CodeExcerpt? {
            // Asking for one line past 200 lets the result tell the two cases apart: a span that
            // ends at 201 means the file is longer than 200 lines.
            val overview = index.readSpan(file, 1, 200 + 1)
                ?: return null
            if (overview.endLine <= 200) {
                return CodeExcerpt(
                    text = overview.text.numberLines(overview.startLine),
                    locations = listOf(
                        CodeLocation(overview.file, overview.startLine, overview.endLine),
                    ),
                )
            }

            val symbols = index.findSymbolsInFile(file)
            val text = buildString {
                append("It is longer than 200 lines, so it is ")
                append("shown by what it declares, not by its text. ")
                append("read_code with a symbol_id, or with file, start_line and end_line, reads any part.")
                if (symbols.isEmpty()) {
                    append("\nThe index knows no declaration in it.")
                } else {
                    symbols.forEach { append('\n').append(describeSymbol(it)) }
                }
            }.trimEnd()
            // No span of text is shown, so there is no location to display.
            return CodeExcerpt(text, emptyList())
        }

        fun describeSymbol(symbol: SymbolResponse): String = buildString {
            append("- ").append(symbol.kind).append(' ')
            if (symbol.owner.isNotBlank()) append(symbol.owner).append('.')
            append(symbol.name)
            append(" · lines ").append(symbol.startLine).append('-').append(symbol.endLine)
            append(" · symbol_id=").append(symbol.id)
        }

        /**
         * What the **lines the excerpt does not show** hold, read off the syntax tree.
         */
        private fun outlineOfHidden(blocks: List<WalkBlock>): String {
            if (blocks.isEmpty()) return "The index has no outline of the lines not shown."
            val (control, statements) = blocks.partition { it.kind in controlKinds }
            return buildString {
                append("What the lines not shown hold, from the syntax tree:")
                for (block in control) {
                    append('\n')
                    val span = if (block.endLine > block.line) "${block.line}-${block.endLine}"
                        else "${block.line}"
                    // A block with a blank title is named by the first line of its text.
                    val what = block.title.ifBlank {
                        block.text.lineSequence().firstOrNull().orEmpty().trim()
                    }
                    append("- $span ${block.kind}: $what")
                }
                if (statements.isNotEmpty()) {
                    if (control.isEmpty()) append("\nNo branch, loop, return or throw. ")
                    else append("\nBetween them, ")
                    // Kinds are listed most frequent first, plural unless the count is 1.
                    append(statements.groupingBy { it.kind }.eachCount()
                        .entries.sortedByDescending { it.value }
                        .joinToString { "${it.value} ${it.key}${if (it.value == 1) "" else "s"}" })
                    append(" (statements by kind).")
                }
            }.trimEnd()
        }

        private fun List<IntRange>.mergeRanges(): List<IntRange> {
            val merged = mutableListOf<IntRange>()
            for (range in sortedBy { it.first }) {
                val last = merged.lastOrNull()
                // Ranges that overlap or merely touch are joined, so 1..40 and 41..80 become
                // 1..80. Without this, a focus near the start would read and show the same lines
                // twice.
                if (last != null && range.first <= last.last + 1) {
                    merged[merged.lastIndex] =
                        last.first..maxOf(last.last, range.last)
                } else {
                    merged.add(range)
                }
            }
            return merged
        }

        /** The parts of [whole] that no [covered] range vouches for, in order. */
        private fun missingRanges(whole: IntRange, covered: List<IntRange>): List<IntRange> {
            val missing = mutableListOf<IntRange>()
            var next = whole.first
            for (range in covered.sortedBy { it.first }) {
                // maxOf keeps next from moving back when covered ranges overlap. For example,
                // whole 1..300 with 1..40 and 100..180 leaves 41..99 and 181..300.
                if (range.first > next) missing.add(next..range.first - 1)
                next = maxOf(next, range.last + 1)
            }
            if (next <= whole.last) missing.add(next..whole.last)
            return missing
        }
    }
}
