package app.build

/**
 * Where the language server of one adapter and project stands.
 */
sealed interface ServerState {
    /** Running and answering through [session]. */
    class Ready(val session: LanguageServerHandle) : ServerState

    object Starting : ServerState

    /**
     * Not running, for [reason]. [retryable] tells whether starting it again may help, [canInstall]
     * whether the server can be installed from here.
     */
    class Stopped(val reason: String?, val retryable: Boolean, val canInstall: Boolean = false) : ServerState

    /** The server's files are being fetched. */
    class Downloading(val bytesDone: Long, val bytesTotal: Long?) : ServerState

    /** Kept from starting, for [reason]. */
    class Held(val reason: String?) : ServerState

    /** Never started, or released. */
    object Inactive : ServerState
}
