package app.build

import java.nio.file.Files
import java.nio.file.Path
import org.eclipse.lsp4j.Diagnostic
import org.eclipse.lsp4j.DiagnosticSeverity

/**
 * One language server the module can run: how it is started, which files it reads, and where a
 * file's project starts.
 *
 * [command] starts the server speaking the protocol on stdin and stdout; [languageIds] maps the
 * file extensions it reads to the protocol's language ids, [languageNames] those ids to the names
 * shown; [markers] are the files that make a folder a project of this server, [configs] the ones
 * that set it up, and [setupHint] what to say when a project has none of them.
 */
data class LanguageAdapter(
    private val id: String,
    private val name: String,
    val command: List<String>,
    val languageIds: Map<String, String>,
    private val languageNames: Map<String, String>,
    private val markers: List<String>,
    private val configs: List<String>,
    private val setupHint: String?,
    val installHint: String,
) {
    /** The server checks files as they are typed. */
    val isLive: Boolean = true

    /** Hints only mark text for the editor (a faded unused name); they are no problems. */
    val isIgnored: (Diagnostic) -> Boolean = { it.severity == DiagnosticSeverity.Hint }

    fun languageId(): String = id

    fun displayName(): String = name

    /** The name of [file]'s language, or the server's name for a file it does not read. */
    fun languageName(file: String): String = languageIdFor(file)?.let(languageNames::get) ?: name

    /** The protocol's language id of [file], or null when the server does not read it. */
    fun languageIdFor(file: String): String? = languageIds[file.substringAfterLast('/').substringAfterLast('.', "")]

    /**
     * The project of a file (or manifest) under the open folder: the nearest folder up to the open
     * folder that holds one of [markers], else the open folder.
     */
    fun pathResolver(): (Path, Path) -> Path = { root, file ->
        generateSequence(if (Files.isDirectory(file)) file else file.parent) { it.parent }
            .takeWhile { it.startsWith(root) }
            .firstOrNull { dir -> markers.any { Files.exists(dir.resolve(it)) } }
            ?: root
    }

    /** Whether [project] is set up for this server. Reads the disk. */
    fun supportsProject(project: Path): Boolean = markers.any { Files.exists(project.resolve(it)) }

    /** The file that sets the server up for [project], if there is one. */
    fun findConfig(project: Path): Path? = configs.map(project::resolve).firstOrNull(Files::isRegularFile)

    /** What a project without any of [configs] lacks, if that matters to the server. */
    fun problemFor(project: Path): String? = setupHint?.takeIf { findConfig(project) == null }

    /** The server's program on the PATH, or null when it is not installed. */
    fun executable(): Path? = System.getenv("PATH").orEmpty().split(java.io.File.pathSeparator)
        .filter(String::isNotEmpty)
        .map { Path.of(it, command.first()) }
        .firstOrNull(Files::isExecutable)

    companion object {
        /** Pyright, from the npm registry. */
        val PYTHON = LanguageAdapter(
            id = "python",
            name = "Pyright",
            command = listOf("pyright-langserver", "--stdio"),
            languageIds = mapOf("py" to "python", "pyi" to "python"),
            languageNames = mapOf("python" to "Python"),
            markers = listOf("pyrightconfig.json", "pyproject.toml", "setup.py", "setup.cfg", "requirements.txt"),
            configs = listOf("pyrightconfig.json", "pyproject.toml"),
            setupHint = null,
            installHint = "npm install -g pyright",
        )

        /** Ruff's language server, a linter beside Pyright: its fixes, fix all and organize imports. */
        val RUFF = LanguageAdapter(
            id = "ruff",
            name = "Ruff",
            command = listOf("ruff", "server"),
            languageIds = mapOf("py" to "python", "pyi" to "python"),
            languageNames = mapOf("python" to "Python"),
            markers = listOf("pyproject.toml", "ruff.toml", ".ruff.toml", "setup.py", "setup.cfg", "requirements.txt"),
            configs = listOf("ruff.toml", ".ruff.toml", "pyproject.toml"),
            setupHint = null,
            installHint = "pip install ruff",
        )

        /** clangd, from the Debian package; it reads the compile_commands.json the build panels write. */
        val CPP = LanguageAdapter(
            id = "cpp",
            name = "clangd",
            command = listOf("clangd"),
            languageIds = mapOf(
                "c" to "c", "h" to "c", "cc" to "cpp", "cpp" to "cpp", "cxx" to "cpp", "hh" to "cpp", "hpp" to "cpp",
                "hxx" to "cpp", "m" to "objective-c", "mm" to "objective-cpp",
            ),
            languageNames = mapOf("c" to "C", "cpp" to "C++", "objective-c" to "Objective-C", "objective-cpp" to "Objective-C++"),
            markers = listOf("compile_commands.json", "compile_flags.txt", ".clangd", "CMakeLists.txt", "meson.build", "Makefile"),
            configs = listOf("compile_commands.json", "compile_flags.txt", "build/compile_commands.json"),
            setupHint = "No compile_commands.json: clangd guesses the compiler flags.",
            installHint = "apt-get install clangd",
        )
    }
}
