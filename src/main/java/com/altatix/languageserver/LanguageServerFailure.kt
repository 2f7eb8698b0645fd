package com.altatix.languageserver

/**
 * A request to a language server that did not give an answer, with the reason as [kind]. [code]
 * is the server's error code when the server itself refused the request ([Kind.REMOTE]).
 */
class LanguageServerFailure(
    val kind: Kind,
    message: String,
    val code: Int? = null,
    cause: Throwable? = null,
) : Exception(message, cause) {
    enum class Kind {
        /** The document changed since the request was worked out. */
        STALE_DOCUMENT,

        /** The server is not running any more. */
        CLOSED,

        /** A place outside the document. */
        INVALID_POSITION,

        /** Something the client does not do, such as creating or deleting a file. */
        UNSUPPORTED,

        /** The server did not answer in time. */
        TIMEOUT,

        /** The document is too large to send. */
        LIMIT,

        /** The server answered with an error. */
        REMOTE,
    }
}
