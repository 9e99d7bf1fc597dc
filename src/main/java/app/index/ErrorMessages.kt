/*
 * Turns a failure into text for the user. A ToolException's message is shown as it is; any other
 * failure becomes the fallback plus the class name and at most 200 characters of its message.
 */
package app.index

/** The text shown to the user when an operation fails. */
internal object ErrorMessages {
    /**
     * [e]'s own message when it is a [ToolException], whose messages are written for users;
     * otherwise [fallback], followed by the failure's class and message.
     */
    fun describe(e: Throwable, fallback: String): String =
        if (e is ToolException) {
            e.message
        } else {
            "$fallback (${e::class.simpleName}: ${e.message?.take(200) ?: "no message"})"
        }
}
