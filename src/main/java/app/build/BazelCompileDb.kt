/*
 * Builds compile_commands.json for a Bazel workspace named by an archive key that starts with
 * "bazel:". writeCompileCommands checks the cached index for cc_ or objc_ rules, runs bazel info
 * and, on Mac hosts, xcrun and xcode-select to build BazelPlaces, then runs an aquery, parses it
 * and hands the commands to writeCommands. Every outside command goes through runProcess, which
 * turns a ProcessException into a printed message and null. Each failure before the write ends in
 * null and leaves the existing file as it was.
 */
package app.build

import com.altatix.client.Json
import com.altatix.compiler.bazel.BazelIndex
import com.altatix.compiler.bazel.BazelPlaces
import com.altatix.compiler.bazel.CompileCommand
import com.altatix.process.ProcessResult
import com.altatix.process.ProcessSpec

import java.io.IOException
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/**
 * Writes a Bazel workspace's compile_commands.json from the compile actions that Bazel reports.
 */
class BazelCompileDb(
    private val cache: SyncStore,
    private val processRunner: ProcessRunner,
    private val outputPathMapper: (Path) -> Path,
    private val environmentProvider: suspend () -> Map<String, String> = { emptyMap() },
    private val useXcodeSdk: Boolean = System.getProperty("os.name").orEmpty().startsWith("Mac"),
    private val bazelTimeout: Duration = 15.minutes,
) {
    /** Writes the workspace's compile_commands.json; returns the number of commands read, or null when there was nothing to write. */
    suspend fun writeCompileCommands(workspacePath: Path, archiveKey: String): Int? {
        // Any other key returns null before a process is started.
        if (!archiveKey.startsWith("bazel:")) return null
        // The decoded part of the key is resolved against workspacePath; every bazel and Xcode
        // command runs in this directory.
        val workspaceRoot = workspacePath.resolve(BazelWorkspace.decodeWorkspace(archiveKey)).normalize()

        // The index check reads the cache on the IO dispatcher; with no matching rule, bazel is
        // never started.
        if (!runInterruptible(Dispatchers.IO) { hasCompileRules(workspacePath, archiveKey) }) return null

        val env = environmentProvider()
        // bazel info uses the 60-second limit, not bazelTimeout; a runner failure or a non-ok exit
        // ends in null.
        val rawInfo = runBazel(workspaceRoot, env, BazelInfoParser.infoKeys, xcodeTimeout) ?: return null
        if (!rawInfo.ok) return null

        val info = BazelInfoParser.parseInfo(rawInfo.output)
        // Either value is null when its tool fails or prints only whitespace, and fromBazelInfo
        // gets that null.
        val sdkRoot = if (useXcodeSdk) runForOutput(workspaceRoot, env, sdkPathCommand) else null
        val developerDir = if (useXcodeSdk) runForOutput(workspaceRoot, env, developerDirCommand) else null
        val places = BazelPlaces.fromBazelInfo(info, sdkRoot, developerDir) ?: return null

        val queryResult = runBazel(workspaceRoot, env, BazelAqueryParser.aqueryArguments, bazelTimeout) ?: return null
        // Parsing runs on the Default dispatcher, so large aquery output is not handled on the
        // caller's thread.
        val commands = withContext(Dispatchers.Default) { BazelAqueryParser.parseAquery(queryResult.output, places) }
        // An empty result is not written, so an earlier compile_commands.json is kept.
        if (commands.isEmpty()) {
            System.err.println(
                "Bazel: no compile action was read for $archiveKey (exit ${queryResult.exitCode}); " +
                    "the compile commands made before are kept.",
            )
            return null
        }
        // Cut output is still written when at least one command was parsed; only a warning is
        // printed.
        if (queryResult.dropped > 0) {
            System.err.println(
                "Bazel: the compile actions of $archiveKey are longer than is kept; " +
                    "the commands read before the cut are written.",
            )
        }

        runInterruptible(Dispatchers.IO) { writeCommands(workspaceRoot, commands) }
        // The count is returned even when the write was skipped as identical or failed with an
        // IOException.
        return commands.size
    }

    private fun writeCommands(workspaceRoot: Path, commands: List<CompileCommand>) {
        val directory = outputPathMapper(workspaceRoot)
        val file = directory.resolve("compile_commands.json")
        val bytes = BazelAqueryParser.toJson(commands).toByteArray(StandardCharsets.UTF_8)
        try {
            // The size is compared first, so a file of another length is never read; an identical
            // file is not rewritten and keeps its modification time.
            if (Files.isRegularFile(file) && Files.size(file) == bytes.size.toLong() && Files.readAllBytes(file).contentEquals(bytes)) {
                return
            }
            Files.createDirectories(directory)
            // The temporary file sits in the target directory, so the atomic move stays on one
            // file system and readers never see a half-written file.
            val temporaryFile = Files.createTempFile(directory, "compile_commands.json", ".part")
            try {
                Files.write(temporaryFile, bytes)
                Files.move(temporaryFile, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            } finally {
                // After a successful move this finds nothing; after a failure it removes the
                // partial file.
                Files.deleteIfExists(temporaryFile)
            }
        } catch (exception: IOException) {
            System.err.println("Bazel: the compile commands could not be written to $directory. ${exception::class.simpleName}: ${exception.message}")
        }
    }

    private suspend fun runBazel(
        workspaceRoot: Path,
        env: Map<String, String>,
        args: List<String>,
        timeout: Duration,
    ): ProcessResult? = runProcess(ProcessSpec(listOf("bazel") + args, workspaceRoot, env), timeout)

    private suspend fun runForOutput(
        workspaceRoot: Path,
        env: Map<String, String>,
        command: List<String>,
    ): String? {
        val result = runProcess(ProcessSpec(command, workspaceRoot, env), xcodeTimeout) ?: return null
        if (!result.ok) return null
        // Output that trims to empty counts as no answer.
        return result.output?.trim().takeIf { !it.isNullOrEmpty() }
    }

    /** Runs a command; returns null, after printing why, when the runner fails. */
    private suspend fun runProcess(spec: ProcessSpec, timeout: Duration): ProcessResult? {
        return try {
            processRunner.run(spec, timeout)
        } catch (exception: ProcessException) {
            System.err.println("Bazel: the compile commands were not read. ${exception.message}")
            null
        }
    }

    private fun hasCompileRules(workspacePath: Path, key: String): Boolean {
        val indexJson = cache.resolveKey(workspacePath.toString(), key, "index") ?: return false
        val index = runCatching { Json.mapper.readValue(indexJson, BazelIndex::class.java) }.getOrNull() ?: return false
        // A null rule list gives false, because null == true is false.
        return index.rules?.any { isCompileKind(it.kind) } == true
    }

    companion object {
        /** Limit for bazel info and the Xcode path lookups. */
        private val xcodeTimeout = 60.seconds
        private val sdkPathCommand = listOf("xcrun", "--show-sdk-path")
        private val developerDirCommand = listOf("xcode-select", "-p")

        /**
         * For example "cc_library" and "objc_import" match, "java_library" does not.
         */
        fun isCompileKind(kind: String): Boolean = kind.startsWith("cc_") || kind.startsWith("objc_")
    }
}
