package app.build

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.client.response.FixResponse

/**
 * Works out the fix for a Python import that does not resolve: installing the package that
 * provides it with the project's package manager.
 */
object ImportFixer {
    /** Import names whose package on PyPI has another name. */
    private val packageNames = mapOf(
        "yaml" to "PyYAML",
        "PIL" to "Pillow",
        "cv2" to "opencv-python",
        "sklearn" to "scikit-learn",
        "bs4" to "beautifulsoup4",
        "dateutil" to "python-dateutil",
    )

    /**
     * The install fix for the module [name] imported in the module folder of [ctx], whose entries are
     * [files]; null when [name] is the folder's own module or the manager cannot add packages.
     */
    fun fixImport(
        ctx: ModuleContext,
        files: List<String>,
        python: PythonResolver.PythonResolution,
        name: String,
    ): FixResponse? {
        val top = name.substringBefore('.')
        // A module of the project itself is not installed from an index.
        if (top in files || "$top.py" in files) return null
        val spec = packageNames[top] ?: top
        val commands = python.manager.install(ctx, spec, null)?.takeIf { it.isNotEmpty() } ?: return null
        val launch = RunLaunch(mode = "shell", command = commands.first(), steps = commands.drop(1))
        return FixResponse(
            label = "Install $spec with ${python.manager.label}",
            command = commands.joinToString(" && "),
            run = RunConfigurationRequest(name = "Install $spec", launch = launch, cwd = ctx.dir.ifEmpty { "." }),
        )
    }
}
