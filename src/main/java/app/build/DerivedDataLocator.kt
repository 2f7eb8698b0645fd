package app.build

import java.nio.file.Path
import java.security.MessageDigest

/** Where Xcode keeps a project's build products: `~/Library/Developer/Xcode/DerivedData/<name>-<hash>`. */
object DerivedDataLocator {
    /** The DerivedData folder Xcode uses for the project or workspace at [absProjectPath]. */
    fun locate(projectName: String, absProjectPath: String): String {
        val digest = MessageDigest.getInstance("MD5").digest(absProjectPath.toByteArray())
        // Each half of the MD5, read as an unsigned big-endian number, gives 14 base-26 letters.
        val hash = (0..1).joinToString("") { half ->
            var value = (0 until 8).fold(0L) { acc, i -> (acc shl 8) or (digest[half * 8 + i].toLong() and 0xff) }
            CharArray(14).also { letters ->
                for (i in 13 downTo 0) {
                    letters[i] = 'a' + java.lang.Long.remainderUnsigned(value, 26).toInt()
                    value = java.lang.Long.divideUnsigned(value, 26)
                }
            }.concatToString()
        }
        return Path.of(System.getProperty("user.home"), "Library/Developer/Xcode/DerivedData", "$projectName-$hash").toString()
    }
}
