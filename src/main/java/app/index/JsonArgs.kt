package app.index

import tools.jackson.databind.JsonNode

object JsonArgs {
    /**
     * Read [key] from [args] as a trimmed string. Returns null when the key is
     * missing, JSON null, or when the trimmed value is blank.
     */
    fun getStringArg(
        args: JsonNode,
        key: String,
    ): String? {
        val node = args.get(key) ?: return null
        if (node.isNull) return null
        val raw = node.asString() ?: return null
        val trimmed = raw.trim()
        // Whitespace-only values count as missing, so required-argument checks reject them.
        return trimmed.ifBlank { null }
    }

    /**
     * Read [key] from [args] as an int, accepting JSON numbers and numeric
     * strings. Returns null when the key is missing or when the value cannot
     * be interpreted as an int.
     */
    fun getIntArg(
        args: JsonNode,
        key: String,
    ): Int? {
        val node = args.get(key) ?: return null
        return when {
            node.isNumber -> node.asInt()
            // The string is not trimmed, so " 8" yields null.
            node.isString -> node.asString().toIntOrNull()
            else -> null
        }
    }
}
