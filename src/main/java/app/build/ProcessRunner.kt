package app.build

import com.altatix.process.ProcessResult
import com.altatix.process.ProcessSpec
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** Runs a program to its end and hands back its exit code and output. */
interface ProcessRunner {
    /**
     * Runs [spec], writing [stdin] to the program when given. Throws [ProcessException] when the
     * program cannot be started or runs past [timeout].
     */
    suspend fun run(spec: ProcessSpec, timeout: Duration, stdin: String? = null): ProcessResult
}

/** A program that could not be started, or that ran past its time limit. */
class ProcessException(message: String?) : Exception(message)

/**
 * The [ProcessRunner] that starts local processes. Each of stdout and stderr keeps at most
 * [maxOutput] bytes; the rest is read and counted in [ProcessResult.dropped]. A cancelled run
 * kills the process.
 */
class LocalProcessRunner(private val maxOutput: Int = 64 * 1024 * 1024) : ProcessRunner {

    override suspend fun run(spec: ProcessSpec, timeout: Duration, stdin: String?): ProcessResult =
        runInterruptible(Dispatchers.IO) {
            val process = try {
                ProcessBuilder(spec.argv)
                    .directory(spec.workingDirectory.toFile())
                    .also { it.environment().putAll(spec.env) }
                    .start()
            } catch (e: IOException) {
                throw ProcessException("${spec.argv.firstOrNull()} could not be started: ${e.message}")
            }
            try {
                val output = Capture(process.inputStream)
                val errors = Capture(process.errorStream)
                // A program that exits without reading its input makes the write fail; its result still counts.
                runCatching { process.outputStream.use { stream -> stdin?.let { stream.write(it.toByteArray()) } } }
                if (!process.waitFor(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)) {
                    throw ProcessException("${spec.argv.firstOrNull()} ran longer than $timeout")
                }
                output.reader.join()
                errors.reader.join()
                ProcessResult(process.exitValue(), output.text(), errors.text(), output.dropped + errors.dropped)
            } finally {
                process.destroyForcibly()
            }
        }

    /** Reads one stream to its end on its own thread, keeping the first [maxOutput] bytes. */
    private inner class Capture(stream: InputStream) {
        private val kept = ByteArrayOutputStream()
        var dropped = 0L
            private set
        val reader = thread(isDaemon = true) {
            val buffer = ByteArray(8192)
            runCatching {
                stream.use {
                    while (true) {
                        val n = it.read(buffer)
                        if (n < 0) break
                        val keep = minOf(n, maxOutput - kept.size())
                        kept.write(buffer, 0, keep)
                        dropped += n - keep
                    }
                }
            }
        }

        fun text(): String = kept.toString(Charsets.UTF_8)
    }
}
