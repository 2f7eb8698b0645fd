package app.build

import java.security.MessageDigest

/** Cache keys of build panels. */
object BuildPanelCaching {
    /** A short hash of [source] (by its text) and the [files] listed: it changes when either does. */
    fun key(source: Any, files: List<String>): String {
        val digest = MessageDigest.getInstance("SHA-256")
        (listOf(source.toString()) + files).forEach { digest.update(it.toByteArray()); digest.update(0) }
        return digest.digest().take(8).joinToString("") { "%02x".format(it) }
    }
}
