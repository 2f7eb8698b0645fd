package app.build

import java.nio.file.Path

/**
 * The module's start. The host creates it with the module's data folder; it creates the real classes
 * and hands them out as the module's public interfaces, and closes them with [close].
 */
class CompilerModule(val dataDir: Path) : AutoCloseable {
    /** PyPI's JSON API; the setting `compiler.pypi.url` points it at another server, such as the stand-in in stubs/. */
    val pypi = PypiClient(baseUrl = System.getProperty("compiler.pypi.url", "https://pypi.org"))

    override fun close() {}
}
