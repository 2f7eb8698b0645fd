/*
 * Every path goes through resolve, which normalizes it against the folder open at call time. A
 * save first compares the file's current SHA-256 with the version it was read at, then creates
 * missing parent folders and writes.
 */
package app.build

import com.altatix.codewriter.Author
import java.nio.file.Files
import java.nio.file.Path

/** The [DocumentSaver] over the files on disk of the folder [root] gives; a file's version is its SHA-256. */
class FolderDocumentSaver(private val root: () -> Path?) : DocumentSaver {
    override fun readFile(path: String): SavedFile {
        val file = resolve(path)
        return SavedFile(Files.readString(file), ProblemCollector.sha256Hex(file) ?: "")
    }

    override fun save(path: String, text: String, version: String?, author: Author) {
        val file = resolve(path)
        // A null version writes without any comparison.
        if (version != null && ProblemCollector.sha256Hex(file) != version) {
            throw ToolException(409, "$path changed since it was read. Try again.")
        }
        Files.createDirectories(file.parent)
        Files.writeString(file, text)
    }

    private fun resolve(path: String): Path {
        val folder = root() ?: throw ToolException(409, "Open a folder first.")
        val file = folder.resolve(ProjectFiles.normalize(path)).normalize()
        // `a/../../x` normalizes to a path outside the folder and is refused, as is a path that is
        // the folder itself.
        if (!file.startsWith(folder) || file == folder) throw ToolException(422, "$path is not in the open folder.")
        return file
    }
}
