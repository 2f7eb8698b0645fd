/*
 * Writes Xcode and Swift package folders into a per-test temporary root. It checks the panel
 * sections that XcodePanelReader and SwiftPackagePanelReader build, and the command lines
 * RunConfigHelper makes from their run configurations. XcodePanelProvider's sync is checked on
 * both halves: the -list -json command it creates and the nodes it builds from that command's
 * output. Every write rescans the whole root, so the workspace and XcodeGen cases at the end run
 * with the earlier project files still present.
 */
package com.altatix.compiler.structure.panel

import app.build.ProjectFiles
import app.build.RunConfigHelper
import app.build.XcodePanelProvider
import com.altatix.client.response.BuildPanelNodeResponse
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class XcodePanelsTest {
    @TempDir
    lateinit var root: Path

    /**
     * Returns a scan of the whole root, not just of the entries written by this call.
     */
    private fun write(vararg entries: Pair<String, String>): ProjectFiles {
        for ((path, text) in entries) {
            Files.createDirectories(root.resolve(path).parent)
            Files.writeString(root.resolve(path), text)
        }
        return ProjectFiles.scan(root)
    }

    private fun List<BuildPanelNodeResponse>.section(id: String) = single { it.id == id }

    /**
     * One project with Debug and Release configurations and two native targets of different
     * product types. It also has an aggregate target and one remote and one local package
     * reference. The ${'$'} pieces put literal dollar signs into the raw string.
     */
    private val pbxproj = """
        // !${'$'}*UTF8*${'$'}!
        {
            archiveVersion = 1;
            objectVersion = 56;
            objects = {
                A1 = {isa = PBXProject; buildConfigurationList = C1; targets = (T1, T2, T3); packageReferences = (P1, P2); };
                C1 = {isa = XCConfigurationList; buildConfigurations = (D1, R1); };
                D1 = {isa = XCBuildConfiguration; name = Debug; buildSettings = {SDKROOT = macosx; }; };
                R1 = {isa = XCBuildConfiguration; name = Release; buildSettings = {SDKROOT = macosx; }; };
                T1 = {isa = PBXNativeTarget; name = App; productType = "com.apple.product-type.application"; };
                T2 = {isa = PBXNativeTarget; name = Kit; productType = "com.apple.product-type.framework"; };
                T3 = {isa = PBXAggregateTarget; name = Docs; };
                P1 = {isa = XCRemoteSwiftPackageReference; repositoryURL = "https://github.com/apple/swift-log.git"; };
                P2 = {isa = XCLocalSwiftPackageReference; relativePath = "Packages/Core"; };
            };
            rootObject = A1;
        }
    """.trimIndent()

    /**
     * A shared scheme that builds the App target; the test below places it under
     * xcshareddata/xcschemes.
     */
    private val scheme = """
        <?xml version="1.0" encoding="UTF-8"?>
        <Scheme LastUpgradeVersion = "1500" version = "1.7">
           <BuildAction parallelizeBuildables = "YES">
              <BuildActionEntries>
                 <BuildActionEntry buildForRunning = "YES">
                    <BuildableReference BuildableIdentifier = "primary" BlueprintIdentifier = "T1"
                       BuildableName = "App.app" BlueprintName = "App" ReferencedContainer = "container:App.xcodeproj">
                    </BuildableReference>
                 </BuildActionEntry>
              </BuildActionEntries>
           </BuildAction>
        </Scheme>
    """.trimIndent()

    @Test
    fun `an Xcode project gives its schemes, targets and pinned packages, and the sync reads xcodebuild -list -json`() {
        // Package.resolved is placed under the project's embedded workspace, in the layout with
        // pins at the top level.
        val files = write(
            "App.xcodeproj/project.pbxproj" to pbxproj,
            "App.xcodeproj/xcshareddata/xcschemes/App.xcscheme" to scheme,
            "App.xcodeproj/project.xcworkspace/xcshareddata/swiftpm/Package.resolved" to
                """{"pins":[{"identity":"swift-log","kind":"remoteSourceControl","location":"https://github.com/apple/swift-log.git",""" +
                """"state":{"revision":"32e8d724467f8fe623624570367e3d50c5638e46","version":"1.5.3"}}],"version":2}""",
        )
        val project = PanelProject("x", "xcode", "App", "", "App.xcodeproj/project.pbxproj")
        val nodes = XcodePanelReader().buildNodes(project, files, emptyList())
        assertEquals(listOf("schemes", "targets", "package-dependencies"), nodes.map { it.id })
        val schemes = nodes.section("schemes")
        // The schemes section's description joins the configuration names with a middle dot.
        assertEquals("Debug · Release", schemes.description)
        val app = schemes.children.single()
        assertEquals("App.xcodeproj/xcshareddata/xcschemes/App.xcscheme", app.file)
        assertEquals("xcode", app.runConfiguration?.kind)
        // Targets are grouped by product type, application as app and framework as framework; the
        // aggregate Docs target appears in no group.
        assertEquals(listOf("app" to listOf("App"), "framework" to listOf("Kit")),
            nodes.section("targets").children.map { it.name to it.children.map { t -> t.name } })
        // The Kit target builds through a scheme of its own name for a generic macOS destination,
        // with both configurations set to SDKROOT macosx.
        assertEquals("xcodebuild -project App.xcodeproj -scheme Kit -destination generic/platform=macOS build",
            RunConfigHelper.commandLine(nodes.section("targets").children[1].children.single().runConfiguration!!))
        val packages = nodes.section("package-dependencies").children
        // The local reference is named by the last part of its relativePath and described as
        // Local. The remote one shows the version pinned in Package.resolved, and its node points
        // at that file.
        assertEquals(listOf("Core" to "Local", "swift-log" to "1.5.3"), packages.map { it.name to it.description })
        assertEquals("App.xcodeproj/project.xcworkspace/xcshareddata/swiftpm/Package.resolved", packages[1].file)

        val sync = XcodePanelProvider()
        assertEquals("xcodebuild -list -json -project App.xcodeproj", RunConfigHelper.commandLine(sync.createRunConfiguration(project, files)!!))
        // The output opens with a log line before the JSON, so the sync has to find the JSON past
        // leading text.
        val output = """
            2024-05-02 10:11:12.345 xcodebuild[4242:1234567] Requested but did not find extension point with identifier Xcode.IDEKit.ExtensionSentinelHostApplications
            {
              "project" : {
                "configurations" : [
                  "Debug",
                  "Release"
                ],
                "name" : "App",
                "schemes" : [
                  "App",
                  "Kit"
                ],
                "targets" : [
                  "App",
                  "Kit"
                ]
              }
            }
        """.trimIndent()
        val synced = sync.buildSyncNodes(project, files, output).single()
        // One node grouped as sync, with a child for each name xcodebuild listed.
        assertEquals("sync" to listOf("App", "Kit"), synced.group to synced.children.map { it.name })
        val kit = synced.children[1]
        assertEquals(setOf("build", "run"), kit.actions.keys)
        assertTrue(kit.actions.getValue("run").launch.command!!.contains("open "))
        // The build arguments include a DerivedData path whose folder starts with the project name
        // and a dash.
        assertTrue(kit.actions.getValue("build").launch.args.any { "/DerivedData/App-" in it })
        // Output with no JSON in it gives no nodes rather than an error.
        assertEquals(emptyList<BuildPanelNodeResponse>(), sync.buildSyncNodes(project, files, "xcodebuild: error: not a project"))
        // A workspace that lists the project becomes the container.
        val withWorkspace = write("App.xcworkspace/contents.xcworkspacedata" to
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Workspace version = \"1.0\">\n   <FileRef location = \"group:App.xcodeproj\"></FileRef>\n</Workspace>\n")
        // The workspace file references group:App.xcodeproj. With it on disk, the same project is
        // listed through -workspace instead of -project.
        assertEquals("xcodebuild -list -json -workspace App.xcworkspace", RunConfigHelper.commandLine(sync.createRunConfiguration(project, withWorkspace)!!))
        // An XcodeGen spec names the project it generates.
        val spec = PanelProject("g", "xcode", "App", "", "project.yml")
        val generated = write("project.yml" to "name: App\ntargets:\n  App:\n    type: application\n")
        // From a spec named App, the manifests start with the spec and then
        // App.xcodeproj/project.pbxproj. That pbxproj is still in the root from the first write.
        assertEquals(listOf("project.yml", "App.xcodeproj/project.pbxproj"), XcodePanelReader().getManifestFiles(spec, generated).take(2))
        assertEquals(listOf("App"), XcodePanelReader().buildNodes(spec, generated, emptyList()).section("targets").children[0].children.map { it.name })
    }

    @Test
    fun `a Swift package gives its tasks, targets and dependencies pinned by Package_resolved`() {
        // The manifest declares a URL and a path dependency plus executable, library and test
        // targets. Package.resolved uses the version 1 layout, with pins nested under object.
        val files = write(
            "Package.swift" to """
                // swift-tools-version:5.9
                import PackageDescription
                let package = Package(
                    name: "Tool",
                    dependencies: [
                        .package(url: "https://github.com/apple/swift-argument-parser", from: "1.2.0"),
                        .package(path: "../Shared"),
                    ],
                    targets: [
                        .executableTarget(name: "tool", dependencies: []),
                        .target(name: "Core"),
                        .testTarget(name: "CoreTests", dependencies: ["Core"]),
                    ]
                )
            """.trimIndent(),
            "Package.resolved" to """{"object":{"pins":[{"package":"swift-argument-parser","repositoryURL":"https://github.com/apple/swift-argument-parser",""" +
                """"state":{"branch":null,"revision":"fee6933f37fde9a5e12a1e4aeaa93fe60116ff2a","version":"1.2.3"}}]},"version":1}""",
        )
        val project = PanelProject("s", "swift", "Tool", "", "Package.swift")
        val nodes = SwiftPackagePanelReader().buildNodes(project, files, emptyList())
        assertEquals(listOf("tasks", "targets", "package-dependencies"), nodes.map { it.id })
        val targets = nodes.section("targets").children
        // The line field counts from 1 in the trimmed Package.swift text: the executableTarget
        // call is its tenth line, and the next two targets follow on 11 and 12.
        assertEquals(listOf("tool" to 10, "Core" to 11, "CoreTests" to 12), targets.map { it.name to it.line })
        // The executable target gets a run action, and the test target a run configuration that
        // filters swift test down to itself.
        assertEquals("swift run tool", RunConfigHelper.commandLine(targets[0].actions.getValue("run")))
        assertEquals("swift test --filter CoreTests", RunConfigHelper.commandLine(targets[2].runConfiguration!!))
        // The path dependency is named by its last folder, Shared, and described as Local. The URL
        // one shows the version pinned in Package.resolved, 1.2.3, not the from: 1.2.0 lower
        // bound.
        assertEquals(listOf("Shared" to "Local", "swift-argument-parser" to "1.2.3"),
            nodes.section("package-dependencies").children.map { it.name to it.description })
    }
}
