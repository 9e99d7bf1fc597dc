package app.index

fun numberLines(text: String, start: Int): String {
    val lines = text.lines()
    // Every number is padded to one width so the bars line up.
    val width = (start + lines.size).toString().length
    return lines.mapIndexed { offset, line ->
        "${(start + offset).toString().padStart(width)} | $line"
    }.joinToString("\n")
}
