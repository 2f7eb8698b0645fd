package app.build

/**
 * A language server that could not be started for a request, with the HTTP-like [statusCode] the
 * request fails with.
 */
class LanguageException(val statusCode: Int, override val message: String) : Exception(message)
