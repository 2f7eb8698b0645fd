package app.build

import com.altatix.runner.toolchain.RunSuggestion

/** Turns a project manifest into the runs it offers. */
interface Toolchain {
    val id: String

    fun suggest(manifest: String, files: ProjectFiles): List<RunSuggestion>
}
