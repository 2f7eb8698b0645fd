package app.build

import java.nio.file.Path

/**
 * The module's start. The host creates it with the module's data folder; it creates the real classes
 * and hands them out as the module's public interfaces, and closes them with [close].
 */
class CompilerModule(val dataDir: Path) : AutoCloseable {
    override fun close() {}
}
