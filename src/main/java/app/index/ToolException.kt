package app.index

/**
 * message is declared non-null, so it can be passed on without a null check; hint may be null.
 */
internal class ToolException(
  val code: Int,
  override val message: String,
  val hint: String? = null,
) : RuntimeException(message)
