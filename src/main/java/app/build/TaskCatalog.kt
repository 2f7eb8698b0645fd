/*
 * Builds the list of Gradle tasks to offer for a module by matching its applied plugin ids against
 * fixed id sets and adding predefined task lists. tasksFor checks its two flags and the id sets,
 * then feeds each matching list through putTasks into a map keyed by task name. It then sorts the
 * merged tasks by group and name. Every task list is built once when the object initializes,
 * through group(), which stamps one group label onto a run of name and description pairs. Nothing
 * is mutated after initialization, since each call works on its own local map.
 */
package app.build

import com.altatix.compiler.structure.panel.GradleTask

/**
 * Static catalog of Gradle tasks grouped by the plugin/feature that provides them.
 *
 * The catalog is identifier based: [tasksFor] decides which groups to add from the set of plugin
 * ids applied to a module and from the script language, never from script content.
 */
object TaskCatalog {

  // Plugins that enable the base lifecycle tasks (build / check / clean).
  private val checkPluginIds = setOf(
    "base",
    "distribution",
    "com.android.application",
    "com.android.library",
    "org.jetbrains.kotlin.multiplatform",
  )

  /**
   * Ids here unlock both the base lifecycle tasks and the Java lifecycle tasks in tasksFor, but
   * not the application group, so Spring Boot or Quarkus ids get jar and test tasks without run or
   * distribution tasks.
   */
  private val javaPluginIds = setOf(
    "java",
    "java-library",
    "java-platform",
    "groovy",
    "scala",
    "org.jetbrains.kotlin.jvm",
    "org.jetbrains.kotlin.kapt",
    "org.springframework.boot",
    "io.quarkus",
    "java-gradle-plugin",
    "kotlin-dsl",
    "org.gradle.kotlin.kotlin-dsl",
  )

  /**
   * Ids here unlock the base lifecycle, Java lifecycle and application groups together, so a
   * module applying only "io.ktor.plugin" still gets jar, test and run as well as the Ktor tasks.
   */
  private val applicationPluginIds = setOf(
    "application",
    "io.ktor.plugin",
    "io.micronaut.application",
    "org.jetbrains.compose",
  )

  /**
   * Returns the catalog tasks for a project module.
   *
   * @param plugins plugin ids applied to the module
   * @param buildSetupAllowed whether build-setup tasks (`init`, `wrapper`, `updateDaemonJvm`) are
   * offered
   * @param isKotlinDsl whether the script is Kotlin DSL (gates `kotlinDslAccessorsReport`)
   */
  fun tasksFor(
    plugins: Set<String>,
    buildSetupAllowed: Boolean,
    isKotlinDsl: Boolean,
  ): List<GradleTask> {
    // Keyed by task name so each name appears at most once in the result; insertion order does not
    // matter because the values are sorted before returning.
    val merged = LinkedHashMap<String, GradleTask>()

    fun add(tasks: List<GradleTask>) = putTasks(merged, tasks)

    // With an empty plugin set and both flags false, only the help group is added, giving the
    // eleven help tasks.
    if (buildSetupAllowed) add(buildSetupTasks)
    add(helpTasks)
    if (isKotlinDsl) {
      add(
        listOf(
          GradleTask(
            "kotlinDslAccessorsReport",
            "help",
            "Prints the Kotlin code for accessing the currently available project extensions.",
          )
        )
      )
    }

    // Lifecycle tasks need any id from any of the three sets. For example {"com.android.library"}
    // matches only checkPluginIds, so it gets assemble, build, clean and check here, skips the
    // Java lifecycle branch below, then gets the Android group but not the install group.
    if (plugins.any { it in javaPluginIds } || plugins.any { it in applicationPluginIds }
      || plugins.any { it in checkPluginIds }
    ) {
      add(lifecycleTasks)
    }
    if (plugins.any { it in javaPluginIds } || plugins.any { it in applicationPluginIds }) {
      add(javaLifecycleTasks)
    }
    // Exact id match only: a module with just the kapt or kotlin-dsl id gets the Java lifecycle
    // tasks but not compileKotlin.
    if ("org.jetbrains.kotlin.jvm" in plugins) add(kotlinTasks)
    if ("groovy" in plugins) add(groovyTasks)
    if (plugins.any { it in applicationPluginIds }) add(applicationTasks)
    // Worked case: plugins {"org.springframework.boot"} yields the help, lifecycle, Java lifecycle
    // and Spring Boot tasks, but no run or dist tasks, since that id is absent from
    // applicationPluginIds.
    if ("org.springframework.boot" in plugins) add(springBootTasks)
    if ("io.ktor.plugin" in plugins) add(ktorTasks)
    if ("maven-publish" in plugins) add(publishingTasks)
    if ("com.android.application" in plugins || "com.android.library" in plugins) {
      add(androidTasks)
    }
    // Only the application plugin adds install tasks; a library module stops at the shared Android
    // group above.
    if ("com.android.application" in plugins) add(androidInstallTasks)

    // Natural String ordering puts groups alphabetically and names alphabetically within a group,
    // e.g. "application" before "build" before "help".
    return merged.values.sortedWith(
      compareBy({ it.group }, { it.name })
    )
  }

  /**
   * Offered only when buildSetupAllowed is true; these are added first, ahead of every other list.
   */
  private val buildSetupTasks = group(
    "build setup",
    "init" to "Initializes a new Gradle build.",
    "updateDaemonJvm" to "Generates or updates the Gradle Daemon JVM criteria.",
    "wrapper" to "Generates Gradle wrapper files.",
  )

  private val helpTasks = group(
    "help",
    "artifactTransforms" to "Displays the Artifact Transforms that can be executed in this project.",
    "buildEnvironment" to "Displays all buildscript dependencies declared in this project.",
    "dependencies" to "Displays all dependencies declared in this project.",
    "dependencyInsight" to "Displays the insight into a specific dependency in this project.",
    "help" to "Displays a help message.",
    "javaToolchains" to "Displays the detected java toolchains.",
    "outgoingVariants" to "Displays the outgoing variants of this project.",
    "projects" to "Displays the sub-projects of this project.",
    "properties" to "Displays the properties of this project.",
    "resolvableConfigurations" to
        "Displays the configurations that can be resolved in this project.",
    "tasks" to "Displays the tasks runnable from this project.",
  )

  /**
   * Shared by every id in the three sets; check carries the "verification" label while the other
   * three carry "build", so one list holds two group labels.
   */
  private val lifecycleTasks =
    group(
      "build",
      "assemble" to "Assembles the outputs of this project.",
      "build" to "Assembles and tests this project.",
      "clean" to "Deletes the build directory.",
    ) +
        group(
          "verification",
          "check" to "Runs all checks.",
        )

  private val javaLifecycleTasks =
    group(
      "build",
      "buildDependents" to
          "Assembles and tests this project and all projects that depend on it.",
      "buildNeeded" to "Assembles and tests this project and all projects it depends on.",
      "classes" to "Assembles main classes.",
      "jar" to "Assembles a jar archive containing the classes of the 'main' feature.",
      "testClasses" to "Assembles test classes.",
    ) +
        group(
          "documentation",
          "javadoc" to "Generates Javadoc API documentation for the 'main' feature.",
        ) +
        group(
          "verification",
          "test" to "Runs the test suite.",
        ) +
        group(
          "other",
          "compileJava" to "Compiles main Java source.",
          "compileTestJava" to "Compiles test Java source.",
          "processResources" to "Processes main resources.",
          "processTestResources" to "Processes test resources.",
        )

  private val kotlinTasks =
    group(
      "other",
      "compileKotlin" to "Compiles the compilation 'main' in target ''.",
      "compileTestKotlin" to "Compiles the compilation 'test' in target ''.",
    )

  private val groovyTasks =
    group(
      "documentation",
      "groovydoc" to "Generates Groovydoc API documentation for the main source code.",
    ) +
        group(
          "other",
          "compileGroovy" to "Compiles the main Groovy source.",
          "compileTestGroovy" to "Compiles the test Groovy source.",
        )

  private val applicationTasks =
    group(
      "application",
      "run" to "Runs this project as a JVM application",
    ) +
        group(
          "distribution",
          "assembleDist" to "Assembles the main distributions",
          "distTar" to "Bundles the project as a distribution.",
          "distZip" to "Bundles the project as a distribution.",
          "installDist" to "Installs the project as a distribution as-is.",
        ) +
        group(
          "other",
          "startScripts" to
              "Creates OS specific scripts to run the project as a JVM application.",
        )

  private val springBootTasks =
    group(
      "application",
      "bootRun" to "Runs this project as a Spring Boot application.",
      "bootTestRun" to
          "Runs this project as a Spring Boot application using the test runtime classpath.",
    ) +
        group(
          "build",
          "bootBuildImage" to
              "Builds an OCI image of the application using the output of the bootJar task",
          "bootJar" to
              "Assembles an executable jar archive containing the main " +
                  "classes and their dependencies.",
        )

  private val ktorTasks =
    group(
      "ktor",
      "buildFatJar" to "Builds a combined JAR of project and runtime dependencies.",
      "runFatJar" to "Builds the fat JAR and runs it.",
    )

  private val publishingTasks =
    group(
      "publishing",
      "publish" to "Publishes all publications produced by this project.",
      "publishToMavenLocal" to
          "Publishes all Maven publications produced by this project to the local Maven cache.",
    )

  private val androidTasks =
    group(
      "build",
      "assembleDebug" to "Assembles main outputs for the debug variant.",
      "assembleRelease" to "Assembles main outputs for the release variant.",
    ) +
        group(
          "verification",
          "lint" to "Runs lint on the default variant.",
          "connectedAndroidTest" to
              "Installs and runs instrumentation tests for all flavors on connected devices.",
        )

  private val androidInstallTasks =
    group(
      "install",
      "installDebug" to "Installs the Debug build.",
      "uninstallAll" to "Uninstall all applications.",
    )

  /**
   * Creates one GradleTask per pair, using the pair's first element as name, the shared label as
   * group and the second element as description; an empty vararg yields an empty list.
   */
  private fun group(
    group: String,
    vararg tasks: Pair<String, String>,
  ): List<GradleTask> =
    tasks.map { (name, description) -> GradleTask(name, group, description) }

  /**
   * putIfAbsent keeps the first task stored under a name, so if two added lists ever shared a
   * name, the list added earlier in tasksFor would win and the later description would be dropped.
   */
  private fun putTasks(
    merged: LinkedHashMap<String, GradleTask>,
    tasks: List<GradleTask>,
  ) {
    for (task in tasks) merged.putIfAbsent(task.name, task)
  }
}
