package app.build

/**
 * The language server found or started for a file, or the message telling why there is none.
 */
sealed interface ServerResolution {
    class Resolved(val server: LanguageServerHandle) : ServerResolution

    class Unresolved(val message: String) : ServerResolution
}
