package app.build

import com.altatix.languageserver.LanguageServerFailure
import com.altatix.languageserver.SessionStatus
import java.nio.file.Path

/**
 * The running language server of [adapter] for one [project], reached through its [client].
 */
class LanguageServerHandle(
    val adapter: LanguageAdapter,
    val project: Path,
    val client: LanguageServerClient,
) {
    /**
     * Called before the server is asked anything; a server that stopped meanwhile fails here
     * rather than halfway through a request.
     */
    fun markUsed() {
        val status = client.status.value
        if (status.phase == SessionStatus.Phase.CLOSED) {
            throw LanguageServerFailure(LanguageServerFailure.Kind.CLOSED, status.reason ?: "The server stopped.")
        }
    }
}
