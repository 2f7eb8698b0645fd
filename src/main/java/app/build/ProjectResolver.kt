package app.build

import java.nio.file.Path

/** Opens the version-control repository of a folder to read from it. */
interface ProjectResolver {
    /** The repository in the folder [dir] of [root], or null when there is none. */
    fun open(root: Path, dir: String): Repository?

    /** An open repository; closing it releases its files. */
    interface Repository : AutoCloseable {
        /** The commit checked out, or null before the first commit. */
        fun currentRevision(): String?
    }
}
