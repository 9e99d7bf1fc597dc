// Stand-in for the outside com.altatix.sourceparser.Language: the languages the code names, detected by file extension.
package com.altatix.sourceparser

/** A source language: its [id], the [family] whose symbols see each other, and its file [extensions]. */
enum class Language(val id: String, val family: String, val extensions: List<String>) {
    JAVA("java", "java", listOf("java")),
    KOTLIN("kotlin", "kotlin", listOf("kt", "kts")),
    SCALA("scala", "scala", listOf("scala", "sc")),
    GROOVY("groovy", "groovy", listOf("groovy", "gradle")),
    SWIFT("swift", "swift", listOf("swift")),
    C("c", "c", listOf("c", "h")),
    JAVASCRIPT("javascript", "javascript", listOf("js", "mjs", "cjs", "jsx")),
    TYPESCRIPT("typescript", "javascript", listOf("ts", "tsx")),
    HTML("html", "html", listOf("html", "htm")),
    GO("go", "go", listOf("go")),
    PYTHON("python", "python", listOf("py")),
    ;

    companion object {
        /**
         * The language of [path] by its extension. A file without an extension is recognised by a
         * `#!` first line in [content]; null when neither names a known language.
         */
        fun detect(path: String, content: () -> String): Language? {
            val name = path.substringAfterLast('/').substringAfterLast('\\')
            if (name.contains('.')) {
                val ext = name.substringAfterLast('.').lowercase()
                return entries.firstOrNull { ext in it.extensions }
            }
            val first = content().lineSequence().firstOrNull().orEmpty()
            if (!first.startsWith("#!")) return null
            val program = first.substringAfterLast('/').split(' ', '\t').filter { it.isNotBlank() }
                .let { words -> if (words.firstOrNull() == "env") words.drop(1) else words }
                .firstOrNull().orEmpty().trimEnd('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '.')
            return if (program == "node") JAVASCRIPT else entries.firstOrNull { it.id == program }
        }

        /** The language whose id (or enum name, or an extension) is [name], ignoring case. */
        fun forName(name: String): Language? {
            val key = name.trim().lowercase()
            return entries.firstOrNull { it.id == key || it.name.lowercase() == key }
                ?: entries.firstOrNull { key in it.extensions }
        }
    }
}
