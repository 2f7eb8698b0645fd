package app.build

import com.altatix.languagehost.ServerSyncTiming
import java.nio.file.Path

/**
 * Source of server sync timings, queried by folder.
 */
interface TimingSource : AutoCloseable, Disposable {
    /**
     * Default close does nothing, so sources holding no resources need not override it.
     */
    override fun close() = Unit

    fun timingsIn(path: Path): List<ServerSyncTiming>

    companion object {
        /**
         * Resolves a subpath against a root; an empty subpath yields the root itself.
         */
        fun resolveSubpath(path: Path, subpath: String): Path {
            return if (subpath.isEmpty()) path else path.resolve(subpath)
        }

        /**
         * Returns the path relative to the root, joined with "/", if it is below the root,
         * and the path as it is otherwise.
         */
        fun relativeDisplay(root: Path, path: Path): String {
            // startsWith compares whole name elements, not characters, so a sibling such as /a/bc
            // is not below /a.
            return if (path.startsWith(root)) {
                root.relativize(path).joinToString("/")
            } else {
                path.toString()
            }
        }
    }
}
