package app.build

import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.name

/**
 * A project folder on disk seen through the list of its files. Paths are relative to [root()], with
 * `/`, no leading or trailing `/`, and `""` for the folder itself. The listing members work from
 * [paths]; the reading members look at the disk, where unsaved editor text in [overrides] wins.
 */
class ProjectFiles(
    private val rootDir: Path,
    val paths: List<String>,
    val overrides: Map<String, String> = emptyMap(),
) {
    fun root(): Path = rootDir

    fun rootName(): String = rootDir.toAbsolutePath().normalize().name.ifEmpty { "project" }

    fun exists(path: String): Boolean =
        normalize(path) in overrides || rootDir.resolve(normalize(path)).isRegularFile()

    fun dirExists(path: String): Boolean = rootDir.resolve(normalize(path)).isDirectory()

    /** The file's text, or null when it is missing, unreadable or larger than [maxBytes]. */
    fun readText(path: String, maxBytes: Long = MAX_READ): String? {
        overrides[normalize(path)]?.let { return it }
        val file = rootDir.resolve(normalize(path))
        return try {
            if (!file.isRegularFile() || Files.size(file) > maxBytes) null else Files.readString(file)
        } catch (_: Exception) {
            null
        }
    }

    /** At most the first [maxBytes] of the file, or null when it is missing. */
    fun readHead(path: String, maxBytes: Long): String? {
        overrides[normalize(path)]?.let { return it.take(maxBytes.toInt()) }
        val file = rootDir.resolve(normalize(path))
        return try {
            Files.newInputStream(file).use { String(it.readNBytes(maxBytes.toInt())) }
        } catch (_: Exception) {
            null
        }
    }

    /** Every listed file under [dir] at any depth, relative to [dir]. */
    fun listFiles(dir: String = ""): List<String> {
        val prefix = normalize(dir).let { if (it.isEmpty()) "" else "$it/" }
        return paths.filter { it.startsWith(prefix) }.map { it.removePrefix(prefix) }
    }

    /** [dir], its parent, and so on up to `""`. */
    fun ancestors(dir: String): List<String> =
        generateSequence(normalize(dir)) { if (it.isEmpty()) null else parentDir(it) }.toList()

    companion object {
        const val MAX_READ = 16L * 1024 * 1024

        fun join(dir: String, name: String): String = normalize(if (normalize(dir).isEmpty()) name else "$dir/$name")

        fun parentDir(path: String): String = normalize(path).substringBeforeLast('/', "")

        /** The run folder of [dir]: "." for the root. */
        fun workingDir(dir: String): String = normalize(dir).ifEmpty { "." }

        fun buildDir(dir: String): String = join(dir, "build")

        fun normalize(path: String): String =
            path.replace('\\', '/').split('/').filter { it.isNotEmpty() && it != "." }.joinToString("/")

        /** Every file under [root], skipping version-control and dependency folders without walking into them. */
        fun scan(root: Path): ProjectFiles {
            val skipped = setOf(".git", "node_modules", ".venv", "target", ".gradle")
            val files = mutableListOf<String>()
            Files.walkFileTree(root, object : SimpleFileVisitor<Path>() {
                override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult =
                    if (dir != root && dir.name in skipped) FileVisitResult.SKIP_SUBTREE else FileVisitResult.CONTINUE

                override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                    if (file.isRegularFile()) files += root.relativize(file).toString().replace('\\', '/')
                    return FileVisitResult.CONTINUE
                }
            })
            return ProjectFiles(root, files.sorted())
        }
    }
}
