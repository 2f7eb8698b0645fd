package app.build

import com.altatix.projectmodel.nativebuild.CMakeBuildTree
import com.altatix.projectmodel.nativebuild.CMakeConfigurePreset
import com.altatix.projectmodel.nativebuild.CMakePresets
import com.altatix.projectmodel.nativebuild.CMakeTarget
import com.altatix.projectmodel.nativebuild.CMakeToolchainChoice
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
        return tree(path, preset)
    }

    /** The build folders the panel shows: one per configure preset, or `build/` without presets. */
    fun trees(files: ProjectFiles, presets: CMakePresets): List<CMakeBuildTree> =
        if (presets.any) presets.configure.map { tree(it.path, it) }.distinctBy { it.dir } else listOf(tree(BUILD, null))

    fun treeFor(files: ProjectFiles, presets: CMakePresets, preset: CMakeConfigurePreset): CMakeBuildTree? = tree(preset.path, preset)

    private fun tree(path: String, preset: CMakeConfigurePreset?): CMakeBuildTree {
        val root = ProjectFiles.join(dir, path)
        return CMakeBuildTree(root, path, preset?.label ?: path, ProjectFiles.join(root, "CMakeCache.txt"), ProjectFiles.join(root, ".cmake/api/v1/reply"), preset)
    }

    /** The names of the file-API reply files [tree] holds now. */
    fun replyFileNames(files: ProjectFiles, tree: CMakeBuildTree): List<String> = tree.replyFiles(files)

    fun targetsIn(files: ProjectFiles, tree: CMakeBuildTree): List<CMakeTarget> = tree.targets(files)

    /** The targets of the `build/` folder of a project without presets. */
    fun targets(files: ProjectFiles): List<CMakeTarget> = tree(BUILD, null).targets(files)

    fun isTreeConfigured(files: ProjectFiles, tree: CMakeBuildTree): Boolean = files.exists(tree.cache)

    /** Whether `build/` has been configured. */
    fun isSynced(files: ProjectFiles): Boolean = files.exists(ProjectFiles.join(buildDir(), "CMakeCache.txt"))

    /** Whether `build/` was configured with a multi-config generator (Ninja Multi-Config, Xcode, Visual Studio). */
    fun isMultiConfig(files: ProjectFiles): Boolean =
        files.readText(ProjectFiles.join(buildDir(), "CMakeCache.txt"))?.contains("CMAKE_CONFIGURATION_TYPES:") == true

    /** The `build/` folder from the root. */
    fun buildDir(): String = ProjectFiles.join(dir, BUILD)

    /** The commands that configure [preset]. */
    fun presetArgs(cmake: String, preset: CMakeConfigurePreset): List<List<String>> = query(cmake, preset.path) + listOf(listOf(cmake, "--preset", preset.name))

    /** The commands that configure the project into `build/`, exporting compile commands; [debug] adds a Debug build type. */
    fun cacheArgs(cmake: String, debug: Boolean, flags: List<String>): List<List<String>> =
        query(cmake, BUILD) + listOf(listOf(cmake, "-S", ".", "-B", BUILD, "-DCMAKE_EXPORT_COMPILE_COMMANDS=ON") + (if (debug) listOf("-DCMAKE_BUILD_TYPE=Debug") else emptyList()) + flags)

    /** The cache flags the project needs: vcpkg's toolchain when it has a `vcpkg.json` and a vcpkg root is known. */
    fun cacheArgs(files: ProjectFiles, vcpkgRoot: Path?, env: Map<String, String>): List<String> {
        if (vcpkgRoot == null || !files.exists(ProjectFiles.join(dir, "vcpkg.json"))) return emptyList()
        val triplet = env["VCPKG_DEFAULT_TRIPLET"]?.let { listOf("-DVCPKG_TARGET_TRIPLET=$it") } ?: emptyList()
        return listOf("-DCMAKE_TOOLCHAIN_FILE=${vcpkgRoot.resolve("scripts/buildsystems/vcpkg.cmake")}") + triplet
    }

    /** The commands that configure `build/` with [toolchain]; [debug] adds a Debug build type, as [cacheArgs]. */
    fun configureCommand(cmake: String, debug: Boolean, toolchain: CMakeToolchainChoice?): List<List<String>> =
        cacheArgs(cmake, debug, listOfNotNull(toolchain?.let { "-DCMAKE_TOOLCHAIN_FILE=${it.file}" }))

    /** The toolchain a plain configure uses: vcpkg's for a `vcpkg.json` with a known vcpkg root, else the one `conan install` wrote. */
    fun toolchain(files: ProjectFiles, vcpkgRoot: Path?, env: Map<String, String>): CMakeToolchainChoice? {
        if (vcpkgRoot != null && files.exists(ProjectFiles.join(dir, "vcpkg.json"))) {
            return CMakeToolchainChoice("vcpkg", vcpkgRoot.resolve("scripts/buildsystems/vcpkg.cmake").toString())
        }
        return conanToolchainFiles().firstOrNull { files.exists(ProjectFiles.join(dir, it)) }?.let { CMakeToolchainChoice("conan", it) }
    }

    /** Installs the Conan recipe's dependencies into `build/`, with the CMake toolchain file. */
    fun conanCommand(conan: String): List<String> = listOf(conan, "install", ".", "--output-folder=$BUILD", "--build=missing")

    /** Creates the stateless file-API codemodel query in [path], so that a configure writes the replies the panel reads. */
    private fun query(cmake: String, path: String): List<List<String>> {
        val folder = "$path/.cmake/api/v1/query"
        return listOf(listOf(cmake, "-E", "make_directory", folder), listOf(cmake, "-E", "touch", "$folder/codemodel-v2"))
    }

    companion object {
        private const val BUILD = "build"

        /** The files whose presence the probe checks: the toolchain files `conan install` writes. */
        fun conanToolchainFiles(): List<String> = listOf("$BUILD/conan_toolchain.cmake", "$BUILD/generators/conan_toolchain.cmake")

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
