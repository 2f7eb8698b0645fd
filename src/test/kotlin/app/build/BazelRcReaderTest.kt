/*
 * Writes a .bazelrc that exercises comments, quoting, configs, a line that cannot be read as
 * options, and four kinds of import, plus an imported file that imports .bazelrc back. It then
 * checks every field BazelRcReader.loadSettings returns.
 */
package app.build

import com.altatix.compiler.bazel.BazelRcOption
import com.altatix.compiler.bazel.BazelRcUnread
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class BazelRcReaderTest {
    @Test
    fun `reads configs and options with their lines, follows imports, and reports unread lines, loops and missing imports`(@TempDir ws: Path) {
        Files.writeString(
            ws.resolve(".bazelrc"),
            """
            # comments are skipped
            build --jobs=4 "--copt=-DNAME=a b" '--define=dir=C:\tools'
            build:ci --config=remote --keep_going # trailing comment
            test:ci --test_output=errors
            build --cpu=${'$'}(uname -m)
            import %workspace%/tools/more.rc
            try-import %workspace%/user.rc
            import %workspace%/missing.rc
            import /etc/outside.rc
            """.trimIndent(),
        )
        Files.createDirectories(ws.resolve("tools"))
        // more.rc declares config remote on its first line and imports .bazelrc again, closing a
        // loop.
        Files.writeString(ws.resolve("tools/more.rc"), "build:remote --remote_cache=grpc://cache\nimport %workspace%/.bazelrc\n")
        val settings = BazelRcReader.loadSettings(ws)
        // Quoted arguments lose their quotes and keep their spaces, and the backslash inside
        // single quotes is kept.
        assertEquals(
            listOf(
                BazelRcOption("build", "--jobs=4", ".bazelrc", 2), BazelRcOption("build", "--copt=-DNAME=a b", ".bazelrc", 2),
                BazelRcOption("build", "--define=dir=C:\\tools", ".bazelrc", 2),
            ),
            settings.always,
        )
        // Configs come in the order they first appear.
        assertEquals(listOf("ci", "remote"), settings.configs.map { it.name })
        val ci = settings.configs[0]
        assertEquals(listOf("build", "test"), ci.commands)
        assertEquals(listOf("--config=remote", "--keep_going", "--test_output=errors"), ci.options.map { it.text })
        // ci expands to remote through --config=remote. Its line is the one where it first
        // appears.
        assertEquals(listOf("remote") to 3, ci.expands to ci.line)
        assertEquals("tools/more.rc" to 1, settings.configs[1].file to settings.configs[1].line)
        assertEquals(listOf(BazelRcUnread(".bazelrc", 5)), settings.unread)
        assertEquals(listOf(".bazelrc", "tools/more.rc"), settings.files)
        // The loop is the chain of imports that leads back to .bazelrc.
        assertEquals(listOf(".bazelrc", "tools/more.rc", ".bazelrc"), settings.loop)
        // The try-import of the absent user.rc is not reported; only the plain import of
        // missing.rc is.
        assertEquals(listOf("missing.rc"), settings.missing)
        // An import outside the workspace is listed separately, by its full path.
        assertEquals(listOf("/etc/outside.rc"), settings.outside)
    }
}
