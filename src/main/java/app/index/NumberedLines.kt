package app.index

/** [this] with each line prefixed by its number, counting from [start]. */
fun String.numberLines(start: Int): String {
    val lines = lines()
    // Every number is padded to one width so the bars line up.
    val width = (start + lines.size).toString().length
    return lines.mapIndexed { offset, line ->
        "${(start + offset).toString().padStart(width)} | $line"
    }.joinToString("\n")
}
