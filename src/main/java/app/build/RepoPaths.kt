package app.build

import java.nio.file.Path

/** Paths of a folder's repositories. */
object RepoPaths {
    /** The repository folder [dir] as shown under [root]: relative, joined with "/", "." for [root] itself. */
    fun relativeDir(root: Path, dir: String): String =
        TimingSource.relativeDisplay(root, root.resolve(dir).normalize()).ifEmpty { "." }
}
