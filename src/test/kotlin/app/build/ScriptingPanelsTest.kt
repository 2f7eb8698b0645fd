/*
 * Writes small Node, Ruby, PHP and Python projects into a temporary folder and checks what each
 * panel provider returns: its top-level sections, the runnable rows with their command lines,
 * files and line numbers, and the dependency tree rebuilt from each lock file. Dependency trees
 * are built in two steps: buildGraph reads a lock file into a graph of components, and
 * buildNodesFromGraph turns that graph into rows linked back to the manifest. For Ruby, the rake
 * tests also check the sync path, where the text printed by rake -AT is parsed into task rows; one
 * of them runs bundler for real and is skipped when no bundle command is found.
 */
package app.build

import com.altatix.compiler.structure.panel.PanelProject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking

/** The build panels of Node, Ruby and PHP projects, each made here, through their readers as PanelRegistry calls them. */
class ScriptingPanelsTest {
    /**
     * JUnit makes a fresh folder for each test, so projects written by different tests never mix.
     */
    @TempDir
    lateinit var dir: Path

    /** Every tool is found, so no row says one is missing. */
    private val everywhere = PathFinder { names, _ -> Path.of("/usr/bin", names.first()) }

    /**
     * Writes each given file under dir, creating parent folders, then scans the whole folder; the
     * PanelProject differs between callers only in its kind and manifest path.
     */
    private fun project(kind: String, manifest: String, vararg files: Pair<String, String>): Pair<PanelProject, ProjectFiles> {
        // Each text is trimmed of indentation and the leading blank line and ends with one
        // newline, so every line number asserted below counts from the first line of the snippet
        // as written.
        for ((path, text) in files) dir.resolve(path).also { it.parent.createDirectories() }.writeText(text.trimIndent() + "\n")
        return PanelProject("p", kind, "shop", "", manifest) to ProjectFiles.scan(dir)
    }

    /**
     * single fails when the id is missing or repeated, so each lookup also checks that ids are
     * unique among siblings.
     */
    private fun List<com.altatix.client.response.BuildPanelNodeResponse>.find(id: String) = single { it.id == id }

    @Test
    fun `a Node project shows its scripts and the package-lock graph at installed versions`() {
        val (p, files) = project(
            "node", "package.json",
            "package.json" to """
                {
                  "name": "shop",
                  "scripts": {
                    "build": "tsc -p .",
                    "test": "vitest"
                  },
                  "dependencies": { "react": "^18.0.0", "left-pad": "^1.0.0" },
                  "devDependencies": { "typescript": "^5.3.0" }
                }
            """,
            "package-lock.json" to """
                {"lockfileVersion": 3, "packages": {
                  "": {"name": "shop", "dependencies": {"react": "^18.0.0", "left-pad": "^1.0.0"}, "devDependencies": {"typescript": "^5.3.0"}},
                  "node_modules/react": {"version": "18.2.0", "dependencies": {"loose-envify": "^1.1.0"}},
                  "node_modules/loose-envify": {"version": "1.4.0"},
                  "node_modules/typescript": {"version": "5.3.3", "dev": true}
                }}
            """,
        )
        val panel = NodeManifestPanel()
        val sections = panel.buildNodes(p, files, emptyList())
        // A Node project has only two sections, scripts and the dependency summary, with no tasks
        // or commands.
        assertEquals(listOf("scripts", "dependencies"), sections.map { it.id })
        val build = sections.find("scripts").children.find("script:build")
        // The launch is npm with run and the script name; listOfNotNull keeps the list well formed
        // even if no executable is set.
        assertEquals(listOf("npm", "run", "build"), listOfNotNull(build.runConfiguration?.launch?.executable) + build.runConfiguration!!.launch.args)
        assertEquals("1" to 4, build.runConfiguration!!.env["FORCE_COLOR"] to build.line)
        // One summary row stands for the lock: react, loose-envify and typescript are the three
        // libraries it installs, and left-pad, declared but absent from the lock, is the one
        // unresolved.
        val resolved = sections.find("dependencies").children.single()
        // Ranges are no versions: nothing counts as moved.
        assertEquals("shop" to "3 libraries · 1 unresolved", resolved.name to resolved.description)
        // The summary row's graphKey is passed to buildGraph to read the matching lock file.
        val graph = panel.buildGraph(p, files, resolved.graphKey!!)!!
        val tree = panel.buildNodesFromGraph(p, files, ".", graph)
        // Direct dependencies come in manifest order, dependencies before devDependencies, and an
        // unresolved one is named with its range after @.
        assertEquals(listOf("react", "left-pad@^1.0.0", "typescript"), tree.map { it.name })
        val react = tree[0]
        assertEquals(listOf("18.2.0", "^18.0.0", "package.json", "7"), listOf(react.description, react.dependency?.range, react.file, react.line.toString()))
        // Children come from the lock entry's own dependencies, shown at their installed versions.
        assertEquals("loose-envify" to "1.4.0", react.children.single().name to react.children.single().description)
        // left-pad, with no lock entry, says why it is unresolved.
        assertEquals("Not in package-lock.json", tree[1].dependency?.unresolved)
        // typescript's dev flag in the lock becomes its dev scope.
        assertEquals("5.3.3" to "dev", tree[2].description to tree[2].dependency?.scope)
    }

    /**
     * Shared by both offline rake tests: a Gemfile with a development and test group, its lock, a
     * Rakefile loading the application, one rake file with a described and an undescribed task,
     * and bin/rails, which the commands section launches.
     */
    private val rails = arrayOf(
        "Gemfile" to """
            source "https://rubygems.org"
            gem "rails", "~> 7.1"
            group :development, :test do
              gem "rspec-rails"
            end
        """,
        "Gemfile.lock" to """
            GEM
              remote: https://rubygems.org/
              specs:
                rails (7.1.3)
                  rake (>= 12.2)
                rake (13.1.0)
                rspec-rails (6.1.0)

            DEPENDENCIES
              rails (~> 7.1)
              rspec-rails

            BUNDLED WITH
               2.5.3
        """,
        "Rakefile" to """
            require_relative "config/application"
            Rails.application.load_tasks
        """,
        "lib/tasks/shop.rake" to """
            namespace :shop do
              desc "Fills the shop with demo data"
              task seed: :environment do
                puts "seeded"
              end
              task :reindex do
              end
            end
        """,
        "config/application.rb" to "module Shop; end",
        "bin/rails" to "#!/usr/bin/env ruby",
    )

    @Test
    fun `a Rails project shows Bundler, RSpec and its rake tasks, Rails commands and the Gemfile lock graph`() {
        val (p, files) = project("bundler", "Gemfile", *rails)
        val panel = RubyPanelProvider(everywhere)
        val sections = panel.buildNodes(p, files, emptyList())
        assertEquals(listOf("tasks", "commands", "dependencies"), sections.map { it.id })
        val tasks = sections.find("tasks").children
        // Bundler's own tasks come first, then the test task, then one group holding the rake
        // tasks.
        assertEquals(listOf("task:bundle:install", "task:bundle:update", "task:bundle:outdated", "task:test", "group:rake"), tasks.map { it.id })
        // The test task runs rspec through bundle exec.
        assertEquals(listOf("bundle", "exec", "rspec"), tasks.find("task:test").runConfiguration!!.launch.let { listOf(it.executable!!) + it.args })
        // Rake task ids put namespace and task name after task:rake:, joined by a colon.
        val seed = tasks.find("group:rake").children.find("task:rake:shop:seed")
        assertEquals(listOf("Fills the shop with demo data", "lib/tasks/shop.rake", "3"), listOf(seed.description, seed.file, seed.line.toString()))
        // Every tool is found, so the row is not disabled.
        assertNull(seed.disabledReason)
        // Rails commands launch bin/rails directly rather than through bundle exec.
        assertEquals(listOf("bin/rails", "server"), sections.find("commands").children.find("command:server").runConfiguration!!.launch.let { listOf(it.executable!!) + it.args })
        val resolved = sections.find("dependencies").children.single()
        // rails, rake and rspec-rails are the three specs in the lock.
        assertEquals("3 libraries", resolved.description)
        val tree = panel.buildNodesFromGraph(p, files, ".", panel.buildGraph(p, files, ".")!!)
        assertEquals(listOf("rails", "rspec-rails"), tree.map { it.name })
        // rails keeps the range it has in the Gemfile and its line there, 2, and its one child
        // comes from the indented rake line under it in the lock.
        assertEquals(listOf("~> 7.1", "Gemfile", "2", "rake"), listOf(tree[0].dependency?.range, tree[0].file, tree[0].line.toString(), tree[0].children.single().name))
        // rspec-rails sits in the development and test group and gets the scope development.
        assertEquals("development", tree[1].dependency?.scope)
    }

    @Test
    fun `the rake sync reads rake -AT output and keeps the files' lines`() {
        val (p, files) = project("bundler", "Gemfile", *rails)
        // Sample rake -AT output: tasks with and without a comment, one with an argument list in
        // brackets, and tasks defined in no file of the project.
        val output = """
            rake about                              # List versions of all Rails frameworks and the environment
            rake db:migrate                         # Migrate the database (options: VERSION=x, VERBOSE=false, SCOPE=blog)
            rake shop:reindex
            rake shop:seed                          # Fills the shop with demo data
            rake test:all[pattern]                  # Runs all tests, including system tests
        """.trimIndent()
        val sync = RakeNodeProvider(RubyPanelProvider(everywhere), everywhere)
        val run = sync.createRunConfiguration(p, files)
        // The sync command uses the full path the finder returned for bundle.
        assertEquals(listOf("/usr/bin/bundle", "exec", "rake", "-AT"), listOf(run.launch.executable!!) + run.launch.args)
        val rake = sync.buildSyncNodes(p, files, output).single().children.find("group:rake")
        // Rows keep the order of the output, and the bracketed argument list is dropped from the
        // name.
        assertEquals(listOf("about", "db:migrate", "shop:reindex", "shop:seed", "test:all"), rake.children.map { it.name })
        val reindex = rake.children.find("task:rake:shop:reindex")
        assertEquals(listOf("rake shop:reindex", "lib/tasks/shop.rake", "6", "sync"), listOf(reindex.description, reindex.file, reindex.line.toString(), reindex.group))
        // A task not found in any project file points at the Rakefile with no line.
        assertEquals(listOf("Rakefile", null), rake.children.find("task:rake:about").let { listOf(it.file, it.line) })
    }

    @Test
    fun `a Laravel project shows Composer, Pest and Artisan tasks, its scripts, serve and the composer lock graph`() {
        val (p, files) = project(
            "composer", "composer.json",
            "composer.json" to """
                {
                    "name": "laravel/laravel",
                    "require": {
                        "php": "^8.2",
                        "laravel/framework": "^11.0"
                    },
                    "require-dev": {
                        "pestphp/pest": "^2.0"
                    },
                    "scripts": {
                        "post-autoload-dump": ["@php artisan package:discover --ansi"],
                        "lint": "pint --test"
                    },
                    "scripts-descriptions": { "lint": "Checks the code style" }
                }
            """,
            "composer.lock" to """
                {
                    "packages": [
                        {"name": "laravel/framework", "version": "v11.0.3", "require": {"php": "^8.2", "symfony/console": "^7.0"}},
                        {"name": "symfony/console", "version": "v7.0.4"}
                    ],
                    "packages-dev": [{"name": "pestphp/pest", "version": "v2.34.0"}]
                }
            """,
            "artisan" to "#!/usr/bin/env php",
        )
        val panel = ComposerPanelProvider(everywhere)
        val sections = panel.buildNodes(p, files, emptyList())
        // A Composer project adds scripts and commands sections beside tasks and dependencies.
        assertEquals(listOf("tasks", "scripts", "commands", "dependencies"), sections.map { it.id })
        val tasks = sections.find("tasks").children
        // Composer's own tasks come first, then test, then an artisan group.
        assertEquals(listOf("install", "update", "dump-autoload", "validate", "test", "artisan"), tasks.map { it.name })
        assertEquals(listOf("vendor/bin/pest") to 8, tasks.find("task:test").let { it.runConfiguration!!.launch.let { l -> listOf(l.executable!!) + l.args } to it.line })
        // Only the number of artisan rows is checked, not which they are.
        assertEquals(5, tasks.find("group:artisan").children.size)
        // Only lint is listed, without the post-autoload-dump hook; its description comes from
        // scripts-descriptions and its line, 12, is its entry in scripts.
        val lint = sections.find("scripts").children.single()
        assertEquals(listOf("lint", "Checks the code style", "composer run-script lint", "12"), listOf(lint.name, lint.description, RunConfigHelper.commandLine(lint.runConfiguration!!), lint.line.toString()))
        // The one command row runs php artisan serve.
        assertEquals("php artisan serve", RunConfigHelper.commandLine(sections.find("commands").children.single().runConfiguration!!))
        val resolved = sections.find("dependencies").children.single()
        // laravel/framework, symfony/console and pestphp/pest are the three lock entries across
        // packages and packages-dev; php has no entry of its own and is not counted.
        assertEquals("laravel/laravel" to "3 libraries", resolved.name to resolved.description)
        val tree = panel.buildNodesFromGraph(p, files, resolved.graphKey!!, panel.buildGraph(p, files, ".")!!)
        assertEquals(listOf("laravel/framework", "pestphp/pest"), tree.map { it.name })
        assertEquals(listOf("v11.0.3", "^11.0", "composer.json", "5", "symfony/console"), listOf(tree[0].description, tree[0].dependency?.range, tree[0].file, tree[0].line.toString(), tree[0].children.single().name))
        // An entry from packages-dev gets the dev scope.
        assertEquals("dev", tree[1].dependency?.scope)
    }

    @Test
    fun `a uv project with a Django site shows its tasks, scripts, manage py commands, URL routes and the uv lock graph`() {
        val (p, files) = project(
            "python", "pyproject.toml",
            "pyproject.toml" to """
                [project]
                name = "shop"
                dependencies = [
                    "django>=5.0",
                ]

                [project.scripts]
                shop-admin = "shop.cli:main"

                [tool.pytest.ini_options]
                DJANGO_SETTINGS_MODULE = "shop.settings"
            """,
            "uv.lock" to """
                version = 1

                [[package]]
                name = "shop"
                version = "0.1.0"
                source = { editable = "." }
                dependencies = [{ name = "django" }]

                [package.metadata]
                requires-dist = [{ name = "django", specifier = ">=5.0" }]

                [[package]]
                name = "django"
                version = "5.0.1"
                dependencies = [{ name = "asgiref" }]

                [[package]]
                name = "asgiref"
                version = "3.7.2"
            """,
            "manage.py" to """
                import os
                os.environ.setdefault("DJANGO_SETTINGS_MODULE", "shop.settings")
                from django.core.management import execute_from_command_line
            """,
            "shop/settings.py" to "ROOT_URLCONF = \"shop.urls\"",
            "shop/urls.py" to """
                from django.urls import include, path
                from . import views

                urlpatterns = [
                    path("", views.home, name="home"),
                    path("orders/", include("orders.urls")),
                ]
                if settings.DEBUG:
                    urlpatterns += [path("debug/", views.debug)]
            """,
            "orders/urls.py" to """
                app_name = "orders"
                urlpatterns = [
                    path("<int:pk>/", views.OrderView.as_view(), name="detail"),
                ]
            """,
        )
        val panel = PythonPanelProvider(PythonToolchain { com.altatix.projectmodel.python.manager.PythonMachine(emptyMap(), dir) }, everywhere)
        val sections = panel.buildNodes(p, files, emptyList())
        // A Python project adds a urls section, read from the Django URL configuration.
        assertEquals(listOf("tasks", "scripts", "commands", "urls", "dependencies"), sections.map { it.id })
        val tasks = sections.find("tasks").children
        assertEquals(listOf("uv sync", "uv lock", "uv run pytest"), tasks.map { RunConfigHelper.commandLine(it.runConfiguration!!) })
        assertEquals(listOf("pyproject.toml", "10"), tasks[2].let { listOf(it.file, it.line.toString()) })
        val script = sections.find("scripts").children.single()
        assertEquals(listOf("shop-admin", "uv run shop-admin", "uv run shop-admin", "8"), listOf(script.name, script.description, RunConfigHelper.commandLine(script.runConfiguration!!), script.line.toString()))
        // manage.py commands also go through uv run python.
        assertEquals("uv run python manage.py runserver", sections.find("commands").children.find("command:runserver").description)
        // Three routes in file order: home, the include of orders, and the route appended under if
        // settings.DEBUG.
        val (home, orders, debug) = sections.find("urls").children
        assertEquals(listOf("/", "shop/urls.py", "5", "home · views.home"), listOf(home.name, home.file, home.line.toString(), home.description))
        val detail = orders.children.single()
        // An included route is prefixed with the including path, and its name with the included
        // file's app_name.
        assertEquals(listOf("/orders/<int:pk>/", "orders:detail · views.OrderView.as_view()", "orders/urls.py"), listOf(detail.name, detail.description, detail.file))
        // A route appended inside an if is marked as present only in some runs.
        assertEquals("/debug/" to "views.debug · only in some runs", debug.name to debug.description)
        val resolved = sections.find("dependencies").children.single()
        // The project's own editable entry in uv.lock is not counted, leaving django and asgiref.
        assertEquals("2 libraries", resolved.description)
        val tree = panel.buildNodesFromGraph(p, files, resolved.graphKey!!, panel.buildGraph(p, files, ".")!!)
        assertEquals(listOf("django", ">=5.0", "pyproject.toml", "4", "asgiref"), tree.single().let { listOf(it.name, it.dependency?.range, it.file, it.line.toString(), it.children.single().name) })
    }

    @Test
    fun `a real rake sync runs bundle exec rake -AT through the run engine`() = runBlocking {
        // Skipped rather than failed when no bundle command is found.
        assumeTrue(EnvPathLocator().find("bundle") != null, "Debian's ruby, rake and bundler are not installed")
        val (p, files) = project(
            "bundler", "Gemfile",
            "Gemfile" to "gem \"rake\"",
            "Rakefile" to """
                namespace :shop do
                  desc "Fills the shop with demo data"
                  task :seed do
                  end
                end
            """,
        )
        val sync = RakeNodeProvider()
        // Starts the sync configuration as a real run and joins its whole log; toList returns only
        // once the log flow completes, so output holds the full text.
        val output = BuildClient().use { client ->
            val run = client.startRun(dir, "sync", sync.createRunConfiguration(p, files))
            client.runLog(run.id).toList().joinToString("")
        }
        val seed = sync.getSyncResult(p, files, output).first.single().children.single { it.id == "group:rake" }.children.single()
        assertEquals(listOf("shop:seed", "Fills the shop with demo data", "Rakefile", "3"), listOf(seed.name, seed.description, seed.file, seed.line.toString()))
    }

    @Test
    fun `pnpm, yarn and bun lockfiles give the graphs of what they installed`() {
        // Three Node projects in subfolders p, y and b, one per lock format; only the scanned
        // files are kept, and each graph call builds its own PanelProject.
        val (_, files) = project(
            "node", "p/package.json",
            "p/package.json" to """{"name": "p", "dependencies": {"react": "^18.0.0", "ui": "workspace:*"}}""",
            "p/pnpm-lock.yaml" to """
                lockfileVersion: '9.0'
                importers:
                  .:
                    dependencies:
                      react:
                        specifier: ^18.0.0
                        version: 18.2.0(typescript@5.3.3)
                      ui:
                        specifier: workspace:*
                        version: link:packages/ui
                  packages/ui:
                    dependencies:
                      clsx:
                        specifier: ^2.0.0
                        version: 2.1.0
                snapshots:
                  clsx@2.1.0: {}
                  loose-envify@1.4.0: {}
                  react@18.2.0(typescript@5.3.3):
                    dependencies:
                      loose-envify: 1.4.0
            """,
            "y/package.json" to """{"dependencies": {"@scope/a": "^2.0.0", "left-pad": "^1.0.0"}, "devDependencies": {"gone": "^1.0.0"}}""",
            "y/yarn.lock" to """
                # yarn lockfile v1

                left-pad@^1.0.0:
                  version "1.3.0"

                "@scope/a@^2.0.0", "@scope/a@^2.1.0":
                  version "2.1.0"
                  dependencies:
                    left-pad "^1.0.0"
            """,
            "b/package.json" to """{"name": "b", "dependencies": {"react": "^18.0.0"}}""",
            "b/bun.lock" to """
                {
                  "lockfileVersion": 1,
                  "workspaces": { "": { "name": "b", "dependencies": { "react": "^18.0.0", }, }, },
                  "packages": {
                    "react": ["react@18.2.0", "", { "dependencies": { "loose-envify": "^1.1.0" } }, "sha512-x"],
                    "loose-envify": ["loose-envify@1.4.0", "", {}, "sha512-y"],
                  },
                }
            """,
        )
        val panel = NodeManifestPanel()
        // Renders each component as its name, its version and its dependency targets, where a
        // target is an index into the component list or, when unresolved, the name@range text.
        fun graph(dir: String) = panel.buildGraph(PanelProject(dir, "node", dir, dir, "$dir/package.json"), files, dir)!!
            .components.map { c -> "${c.name} ${c.version} ${c.dependencies.map { it.to ?: it.unresolved }}" }
        // pnpm: the root takes the importer key ., the workspace link ui has no version and gets
        // clsx from its own importer, and react's snapshot key with the peer suffix still resolves
        // to 18.2.0 with loose-envify below it.
        assertEquals(listOf(". null [1, 2]", "react 18.2.0 [3]", "ui null [4]", "loose-envify 1.4.0 []", "clsx 2.1.0 []"), graph("p"))
        // yarn: both @scope/a specifiers share one entry, @scope/a points at the same left-pad
        // component, 2, as the root does, and gone, missing from the lock, stays unresolved with
        // its range.
        assertEquals(listOf(". null [1, 2, gone@^1.0.0]", "@scope/a 2.1.0 [2]", "left-pad 1.3.0 []"), graph("y"))
        // bun: the trailing commas in bun.lock are accepted, and the root takes the workspace name
        // b.
        assertEquals(listOf("b null [1]", "react 18.2.0 [2]", "loose-envify 1.4.0 []"), graph("b"))
    }
}
