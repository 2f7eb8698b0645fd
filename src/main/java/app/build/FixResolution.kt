package app.build

/**
 * The language server found or started for a file, or the message telling why there is none.
 */
sealed interface FixResolution {
    class Resolved(val server: LanguageServerHandle) : FixResolution

    class Unresolved(val message: String) : FixResolution
}
