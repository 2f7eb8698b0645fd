package app.build

import com.altatix.projectmodel.nativebuild.CMakeBuildTree
import com.altatix.projectmodel.nativebuild.CMakeConfigurePreset
import com.altatix.projectmodel.nativebuild.CMakePresets
import java.nio.file.Path

/** Reads a CMake project in [dir]: its presets, its configured build folders, and the commands that configure it. */
class CMakeProbe(private val dir: String) {
    /** The visible configure presets, their macros expanded. */
    fun presets(files: ProjectFiles, env: Map<String, String>): CMakePresets = CMakePresets.load(dir, files, env)

    /** The first configured build folder: a preset's, then `build/`, then any `cmake-build-*` folder. */
    fun buildTree(files: ProjectFiles, presets: CMakePresets): CMakeBuildTree? {
        val preset = presets.configure.firstOrNull { files.exists(ProjectFiles.join(ProjectFiles.join(dir, it.path), "CMakeCache.txt")) }
        val caches = files.listFiles(dir).filter { it.endsWith("/CMakeCache.txt") && it.count { c -> c == '/' } == 1 }
        val path = preset?.path ?: (caches.firstOrNull { it == "build/CMakeCache.txt" } ?: caches.firstOrNull { it.startsWith("cmake-build-") })
            ?.let { ProjectFiles.parentDir(it) } ?: return null
        val root = ProjectFiles.join(dir, path)
        return CMakeBuildTree(root, path, preset?.label ?: path, ProjectFiles.join(root, "CMakeCache.txt"), ProjectFiles.join(root, ".cmake/api/v1/reply"), preset)
    }

    /** The commands that configure [preset]. */
    fun presetArgs(cmake: String, preset: CMakeConfigurePreset): List<List<String>> = listOf(listOf(cmake, "--preset", preset.name))

    /** The commands that configure the project into `build/`, exporting compile commands; [root] adds a Debug build type. */
    fun cacheArgs(cmake: String, root: Boolean, flags: List<String>): List<List<String>> =
        listOf(listOf(cmake, "-S", ".", "-B", "build", "-DCMAKE_EXPORT_COMPILE_COMMANDS=ON") + (if (root) listOf("-DCMAKE_BUILD_TYPE=Debug") else emptyList()) + flags)

    /** The cache flags the project needs: vcpkg's toolchain when it has a `vcpkg.json` and a vcpkg root is known. */
    fun cacheArgs(files: ProjectFiles, vcpkgRoot: Path?, env: Map<String, String>): List<String> {
        if (vcpkgRoot == null || !files.exists(ProjectFiles.join(dir, "vcpkg.json"))) return emptyList()
        val triplet = env["VCPKG_DEFAULT_TRIPLET"]?.let { listOf("-DVCPKG_TARGET_TRIPLET=$it") } ?: emptyList()
        return listOf("-DCMAKE_TOOLCHAIN_FILE=${vcpkgRoot.resolve("scripts/buildsystems/vcpkg.cmake")}") + triplet
    }

    companion object {
        private val PRESET_FILES = listOf("CMakePresets.json", "CMakeUserPresets.json")
        private val PROJECT_CALL = Regex("""(?im)^\s*project\s*\(""")

        /** A `CMakeLists.txt` that calls `project()` and is not inside another such project. */
        fun isProject(path: String, files: ProjectFiles): Boolean {
            if (!isProjectFile(path, files)) return false
            return files.ancestors(ProjectFiles.parentDir(path)).drop(1).none { isProjectFile(ProjectFiles.join(it, "CMakeLists.txt"), files) }
        }

        private fun isProjectFile(path: String, files: ProjectFiles): Boolean =
            files.readText(path)?.let { PROJECT_CALL.containsMatchIn(it) } == true
    }
}
