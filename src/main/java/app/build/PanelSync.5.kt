package app.build

import com.altatix.client.response.RunConfigurationResponse
import com.altatix.runner.toolchain.XcodeGenToolchain
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * The build panel's reads of the folder: lists Xcode project candidates and reads the runners.
 */
class PanelSync(
    private val runClient: BuildClient?,
    private val config: PanelRegistry,
    private val cache: TimingSource,
) : StructureService {

    private companion object {
        // Name-based UUID of the path and the given value, so the same pair always maps to the same key.
        fun syncKey(root: Path, value: String): String =
            "sync:" + UUID.nameUUIDFromBytes("$root\n$value".toByteArray(Charsets.UTF_8))
    }

    private class StringQuad(
        val first: String,
        val second: String,
        val third: String,
        val fourth: String,
    )

    private fun listProjectCandidates(path: Path, fileList: List<String>): List<Triple<String, String, String>> {
        /**
         * Anything inside a folder ending in .xcworkspace is skipped.
         */
        val eligible = fileList.filter { rel ->
            !PathFilter.isExcluded(rel) &&
                rel.split('/').dropLast(1).none { it.endsWith(".xcworkspace") }
        }
        /**
         * Only a project.pbxproj directly inside an .xcodeproj, with no other .xcodeproj further
         * up its path.
         */
        val xcodeprojs = eligible
            .filter { rel ->
                rel.endsWith(".xcodeproj/project.pbxproj") &&
                    rel.split('/').dropLast(2).none { it.endsWith(".xcodeproj") }
            }
            .map { rel ->
                Triple(rel, ProjectFiles.normalize(ProjectFiles.normalize(rel)), ProjectFiles.normalize(rel).substringAfterLast('/').removeSuffix(".xcodeproj"))
            }
        /**
         * Tuist and XcodeGen manifests whose folder already has an .xcodeproj are dropped, so the
         * .xcodeproj wins.
         */
        val xcodeprojNormalizedSet = xcodeprojs.map { it.second }.toSet()
        /**
         * The name falls back to "App" when the folder's last segment is empty.
         */
        val tuist = eligible
            .filter { rel ->
                rel.substringAfterLast('/') == "Project.swift" &&
                    ProjectFiles.normalize(rel) !in xcodeprojNormalizedSet &&
                    !"/$rel".contains("Tuist/")
            }
            .map { rel ->
                Triple(rel, ProjectFiles.normalize(rel), ProjectFiles.normalize(rel).substringAfterLast('/').ifEmpty { "App" })
            }
        val files = ProjectFiles(path, fileList)
        val xcodegen = eligible
            .filter { rel ->
                rel.substringAfterLast('/') == "project.yml" &&
                    ProjectFiles.normalize(rel) !in xcodeprojNormalizedSet
            }
            .mapNotNull { rel ->
                val content = files.readFile(rel) ?: return@mapNotNull null
                // An unreadable project.yml, or one with no parsable name, is left out.
                val name = XcodeGenToolchain.parseName(content) ?: return@mapNotNull null
                Triple(rel, ProjectFiles.normalize(rel), name)
            }
        // A .pbxproj entry is keyed by its own path, the others by their project folder.
        return (xcodeprojs + tuist + xcodegen)
            .distinctBy { (rel, normalized, _) -> if (rel.endsWith(".pbxproj")) rel else normalized }
            .sortedWith(compareBy(::countFirstSlashes, ::firstKey))
            .take(300)
    }

    /**
     * An empty normalized path becomes "." so the result is never empty.
     */
    private fun resolveXcodeProject(path: String): String {
        val normalized = ProjectFiles.normalize(path)
        return if (normalized.endsWith(".xcodeproj")) normalized else ProjectFiles.normalize(path).ifEmpty { "." }
    }

    /**
     * A missing client and a failed read both give an empty list; failures are only logged to
     * stderr.
     */
    private suspend fun readRunConfigurations(path: Path): List<RunConfigurationResponse> {
        return try {
            runClient?.runConfigurations(path).orEmpty()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            System.err.println(
                "Build panels: the folder's runners could not be read. ${error::class.simpleName}: ${error.message}",
            )
            emptyList()
        }
    }

}
