package app.build

import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import stubs.pypi.PypiStandIn

class PypiClientTest {
    /**
     * Four releases: 2.0.0 is yanked, 2.1.0 has two files with different upload times, and 3.0rc1
     * is a pre-release.
     */
    private val requests = """
        {"info": {"name": "requests", "version": "2.1.0", "summary": "HTTP"},
         "releases": {
           "1.0.0": [{"upload_time_iso_8601": "2020-01-01T00:00:00Z", "yanked": false}],
           "2.0.0": [{"upload_time_iso_8601": "2021-01-01T00:00:00Z", "yanked": true}],
           "2.1.0": [{"upload_time_iso_8601": "2022-01-01T00:00:00Z"}, {"upload_time_iso_8601": "2021-12-01T00:00:00Z"}],
           "3.0rc1": [{"upload_time_iso_8601": "2023-01-01T00:00:00Z"}]}}
    """.trimIndent()

    @Test
    fun `versions come newest first from the server the setting names, yanked ones dropped`(@TempDir data: Path) {
        PypiStandIn(mapOf("requests" to requests)).use { standIn ->
            System.setProperty("compiler.pypi.url", standIn.baseUrl)
            try {
                CompilerModule(data).use { module ->
                    val found = runBlocking { module.pypi.fetchPackage("Requests") }!!
                    assertEquals(listOf("3.0rc1", "2.1.0", "1.0.0"), found.versions.map { it.version })
                    assertEquals(listOf(true, false, false), found.versions.map { it.prerelease })
                    // Of the two 2.1.0 files, the earlier upload time is reported as the release
                    // date.
                    assertEquals("2021-12-01T00:00:00Z", found.versions[1].released)
                    assertNull(runBlocking { module.pypi.fetchPackage("unknown-package") })
                    // A name holding path characters is refused with exit code 400.
                    assertEquals(400, assertThrows<ToolException> { runBlocking { module.pypi.fetchPackage("../x") } }.getExitCode())
                }
            } finally {
                // The property is global to the JVM, so it is cleared in finally even when an
                // assertion fails, keeping it out of other tests.
                System.clearProperty("compiler.pypi.url")
            }
        }
    }
}
