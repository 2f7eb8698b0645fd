// A stand-in for PyPI's JSON API (PyPI can't be reached from this machine): a local HTTP server that
// answers `GET /pypi/{name}/json` from the package documents it is given, and 404 for any other name.
package stubs.pypi

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path

class PypiStandIn(packages: Map<String, String>, port: Int = 0) : AutoCloseable {
    private val documents = packages.mapKeys { normalize(it.key) }
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    init {
        server.createContext("/pypi/") { exchange ->
            val parts = exchange.requestURI.path.removePrefix("/pypi/").split('/')
            val body = documents[normalize(parts[0])]
                ?.takeIf { exchange.requestMethod == "GET" && parts.drop(1) == listOf("json") }
            val bytes = (body ?: """{"message": "Not Found"}""").toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(if (body == null) 404 else 200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    /** The base URL to hand to the client, e.g. `http://127.0.0.1:41234`. */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)

    companion object {
        /** PyPI's name folding: case-insensitive, with runs of `-`, `_` and `.` alike. */
        fun normalize(name: String): String = name.lowercase().replace(Regex("[-_.]+"), "-")

        /** `PypiStandIn <port> <folder of name.json files>`: serves until stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            val documents = Files.list(Path.of(args[1])).use { files ->
                files.filter { it.toString().endsWith(".json") }.toList()
                    .associate { it.fileName.toString().removeSuffix(".json") to Files.readString(it) }
            }
            val standIn = PypiStandIn(documents, args[0].toInt())
            println("PyPI stand-in at ${standIn.baseUrl}")
        }
    }
}
