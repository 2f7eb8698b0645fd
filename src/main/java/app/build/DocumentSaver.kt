package app.build

import com.altatix.codewriter.Author

/**
 * Reads and writes files of the open folder, by folder-relative path, for changes made from here
 * (fixes, language levels). A file's version is read with its text; saving against an older version
 * is refused.
 */
interface DocumentSaver {
    fun readFile(path: String): SavedFile

    fun save(path: String, text: String, version: String?, author: Author)
}

/** A file's text and the version it was read at. */
data class SavedFile(val text: String, val version: String)
