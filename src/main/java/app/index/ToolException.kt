package app.index

/**
 * A failed call, with an HTTP-style [status] (400 bad call, 404 not found, 409 conflict, ...);
 * message is declared non-null, so it can be passed on without a null check; [code] may name the
 * kind of failure for callers that tell failures apart.
 */
internal class ToolException(
  val status: Int,
  override val message: String,
  val code: String? = null,
) : RuntimeException(message)
