/*
 * Builds the Meson part of a build panel tree and lists the manifest files the panel should watch
 * for a project. buildNodes asks MesonProject for the build directories and marks the most
 * recently updated one as active. It then fills a Tasks section, plus Targets and Tests sections
 * with one group per directory, and a runners section. Any section that RunConfigHelper returns as
 * null is dropped by listOfNotNull. Every node carries a run configuration whose display name is
 * cut to NAME_MAX characters.
 */
package app.build

import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.compiler.structure.panel.PanelProject
import com.altatix.projectmodel.nativebuild.MesonBuild

/**
 * Meson contribution to the shared build panel.
 *
 *   - Tasks hold `meson setup` for 'builddir' plus a compile and a test task per build dir.
 *   - Targets group under "Targets" (compile) and Tests under "Tests", one group per
 *     build dir; each group is emitted only when it has members.
 *   - Group labels keep the raw build-dir name.
 */
class MesonPanelProvider : SyncBuilder {

    override val kinds = setOf("meson")

    override fun getManifestFiles(project: PanelProject, files: ProjectFiles): List<String> {
        val m = MesonProject(project.dir)
        // The project manifest comes first, then each build dir's manifest files in the order
        // builds returns them; duplicates are kept.
        return listOf(project.manifest) + m.builds(files).flatMap { m.manifestFiles(it) }
    }

    override fun buildNodes(project: PanelProject, files: ProjectFiles, runConfigs: List<RunConfigurationResponse>): List<BuildPanelNodeResponse> {
        val m = MesonProject(project.dir)
        val dirs = m.builds(files)
        // The newest updated value wins, and ties go to the name that sorts last: with "debug" and
        // "release" updated equally, "release" is active. The result is null when there are no
        // build dirs.
        val active = dirs.maxWithOrNull(RecencyComparator().thenBy(MesonBuild::name))
        // A lone build dir gets no marker, so "active" only appears when there is a choice to
        // make.
        fun marker(b: MesonBuild) = if (b == active && dirs.size > 1) "active" else null

        val tasks = buildList {
            add(setupNode(project, dirs))
            dirs.forEach { b ->
                val m = marker(b)
                add(BuildPanelNodeResponse(id = "meson:compile:${b.name}", name = "Compile ${b.name}", kind = "task",
                    description = m, runConfiguration = RunConfigHelper.createRunConfiguration(
                        "${project.name}: Compile ${b.name}".take(NAME_MAX),
                        project.dir, listOf("meson", "compile", "-C", b.name), "meson")))
                add(BuildPanelNodeResponse(id = "meson:test:${b.name}", name = "Test ${b.name}", kind = "task",
                    description = m, runConfiguration = RunConfigHelper.createRunConfiguration(
                        "${project.name}: Test ${b.name}".take(NAME_MAX),
                        project.dir, listOf("meson", "test", "-C", b.name), "meson")))
            }
            // The Makefile targets node goes after all Meson tasks, and only when makeTargetsNode
            // returns one.
            MakefileTargets.makeTargetsNode(project, files)?.let(::add)
        }
        val targets = dirs.mapNotNull { b ->
            groupNode(b, marker(b), "target", targetNodes(project, files, m, b))
        }
        val tests = dirs.mapNotNull { b ->
            groupNode(b, marker(b), "test", testNodes(project, files, m, b))
        }

        return listOfNotNull(
            RunConfigHelper.createSection("tasks", "Tasks", tasks),
            RunConfigHelper.createSection("targets", "Targets", targets),
            RunConfigHelper.createSection("tests", "Tests", tests),
            RunConfigHelper.createRunnersSection(project.dir, runConfigs) { it.firstOrNull() in setOf("meson", "ninja") },
        )
    }

    private fun setupNode(project: PanelProject, dirs: List<MesonBuild>): BuildPanelNodeResponse {
        // Only a directory named exactly "builddir" switches this node to the reconfigure command
        // and label.
        val cfg = dirs.firstOrNull { it.name == "builddir" }
        val cmd = cfg?.let { MesonProject.reconfigureCommand("meson", it) } ?: MesonProject.setupCommand("meson")
        val name = if (cfg == null) SETUP_NAME else RECONFIGURE_NAME
        return BuildPanelNodeResponse(
            id = "meson:setup", name = name, kind = "task", description = SETUP_DESC,
            runConfiguration = RunConfigHelper.createRunConfiguration(
                "${project.name}: $name".take(NAME_MAX), project.dir, cmd, "meson"),
        )
    }

    private fun groupNode(b: MesonBuild, marker: String?, kind: String, children: List<BuildPanelNodeResponse>): BuildPanelNodeResponse? {
        if (children.isEmpty()) return null
        // The plural forms the group ids meson:targets:<dir> and meson:tests:<dir>, which keeps
        // them apart from the per-dir task id meson:test:<dir>.
        val suffix = kind + "s"
        // For example, marker "active" with 3 children gives "active · 3 targets", and no marker
        // with one child gives "1 test".
        val desc = listOfNotNull(marker, "${children.size} $kind${if (children.size == 1) "" else "s"}")
            .joinToString(" · ")
        return BuildPanelNodeResponse(id = "meson:$suffix:${b.name}", name = b.name, kind = "group",
            description = desc, children = children)
    }

    /**
     * The run action is attached only when runRequest returns a request. The compile command
     * passes t.spec after -C so that only this target is built.
     */
    private fun targetNodes(project: PanelProject, files: ProjectFiles, m: MesonProject, b: MesonBuild): List<BuildPanelNodeResponse> = m.targets(files, b).map  { t ->
        BuildPanelNodeResponse(id = "meson:${b.name}:${t.id}", name = t.name, kind = "target", description = t.type, file = t.file,
            actions = MesonTargetRunRequests.runRequest(t, b, project.dir, files)?.let { mapOf("run" to it) } ?: emptyMap(),
            runConfiguration = RunConfigHelper.createRunConfiguration(
                "${project.name}: Compile ${t.name} (${b.name})".take(NAME_MAX),
                project.dir, listOf("meson", "compile", "-C", b.name, t.spec), "meson"))
    }

    /**
     * A test with no suites joins to "" and gets a null description.
     */
    private fun testNodes(project: PanelProject, files: ProjectFiles, m: MesonProject, b: MesonBuild): List<BuildPanelNodeResponse> = m.tests(files, b).map  { t ->
        BuildPanelNodeResponse(id = "meson:test:${b.name}:${t.name}", name = t.name, kind = "task",
            description = t.suites.joinToString(", ").ifEmpty { null },
            runConfiguration = RunConfigHelper.createRunConfiguration(
                "${project.name}: Test ${t.name} (${b.name})".take(NAME_MAX),
                project.dir, listOf("meson", "test", "-C", b.name, t.name), "meson"))
    }

    private class RecencyComparator : Comparator<MesonBuild> {
        /**
         * compareValues treats a null updated value as older than any non-null one.
         */
        override fun compare(a: MesonBuild, b: MesonBuild) =
            compareValues(a.updated, b.updated)
    }

    private companion object {
        /**
         * The name is cut with take, so an overlong name loses its tail, such as the "(dir)"
         * suffix.
         */
        const val NAME_MAX = 120
        const val SETUP_NAME = "Set up builddir"
        const val RECONFIGURE_NAME = "Reconfigure builddir"
        const val SETUP_DESC = "Debug build directory with a compilation database"
    }
}
