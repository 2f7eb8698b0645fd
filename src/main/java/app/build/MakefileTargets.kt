/*
 * Finds the project's Makefile, parses its targets and turns them into one group node whose
 * children each run a single target with the chosen make tool. The file path and each target's
 * line are kept on the nodes.
 */
package app.build

import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.compiler.structure.panel.PanelProject

/** Builds tree nodes for Makefile targets, skipping option-like and variable-assignment names. */
object MakefileTargets {
  /**
   * Every known manifest name is joined to the project directory whether or not such a file
   * exists.
   */
  fun listMakefiles(project: PanelProject) =
    MakefileParser.manifestNames().map { ProjectFiles.join(project.dir, it) }

  fun findMakefile(project: PanelProject, files: ProjectFiles) =
    MakefileParser.locateMakefile(project.dir, files)

  /**
   * Returns null when no Makefile is found or no target survives the filter, which leaves the Make
   * section without a group.
   */
  fun makeTargetsNode(project: PanelProject, files: ProjectFiles): BuildPanelNodeResponse? {
    val makefile = findMakefile(project, files) ?: return null
    val targets = MakefileParser.parseTargets(makefile, files)
      .filterNot { it.name.startsWith("-") || it.name.contains('=') }
    if (targets.isEmpty()) return null

    val make = MakefileParser.makeTool(makefile)
    val fileName = makefile.substringAfterLast('/')
    // One target gives "1 target", three give "3 targets".
    val subtitle = "${targets.size} target${if (targets.size == 1) "" else "s"}"
    val children = targets.map { target ->
      BuildPanelNodeResponse(
        id = "make:${target.name}",
        name = target.name,
        kind = "task",
        description = target.note ?: target.recipe.firstOrNull(),
        runConfiguration = RunConfigHelper.createRunConfiguration(
          name = "${project.name}: $make ${target.name}",
          cwd = project.dir,
          command = listOf(make, target.name),
          kind = "make"
        ),
        file = makefile,
        line = target.line
      )
    }
    return BuildPanelNodeResponse(id = "make", name = fileName, kind = "group", description = subtitle, file = makefile, children = children)
  }
}
