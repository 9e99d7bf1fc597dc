package app.index

object MatchExplainer {
    /** Describes in words how a match was found, from its reason key. */
    fun describeMatch(reason: String): String = when (reason) {
        "compiler" -> "known from the compiler's index"
        "unique-name" -> "matched by name only (the one function of that name; may be " +
            "a library call of the same name)"
        else -> "matched by the parser's rule $reason"
    }
}
