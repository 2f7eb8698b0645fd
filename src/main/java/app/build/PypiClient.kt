/*
 * Looks up one PyPI package over HTTP and turns its JSON into a sorted version list. fetchPackage
 * checks the trimmed name, sends a GET for /pypi/<name>/json with the injected client, and returns
 * null on 404. Network failures, other non-200 statuses and unreadable bodies all become
 * ToolException 503. parsePackage then reads info and releases from the parsed tree, and since it
 * is public and needs no network, a tree obtained elsewhere can go straight to it. The mapper and
 * both patterns sit in the companion and are shared by every instance.
 */
package app.build

import com.altatix.client.response.PypiPackageResponse
import com.altatix.client.response.PypiVersionResponse
import kotlinx.coroutines.future.await
import tools.jackson.core.JacksonException
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/**
 * Reads a package's release history from PyPI's JSON API. A package that
 * does not exist is reported as null rather than as an error.
 */
class PypiClient(
    private val client: HttpClient = HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NORMAL)
        .connectTimeout(Duration.ofSeconds(10))
        .build(),
    private val baseUrl: String = "https://pypi.org",
) {
    /** Null means PyPI has no package of this name. */
    suspend fun fetchPackage(name: String): PypiPackageResponse? {
        val trimmed = name.trim()
        // The name goes straight into the URL path, so only characters the pattern allows can
        // reach it: "my_pkg.x" passes, while "-x" or "a/b" throws 400.
        if (!PACKAGE_NAME.matches(trimmed)) {
            throw ToolException(400, "A package's name is letters, digits, '.', '-' and '_'.")
        }
        val request = HttpRequest.newBuilder(URI("$baseUrl/pypi/$trimmed/json"))
            .timeout(Duration.ofSeconds(20))
            .header("Accept", "application/json")
            .GET()
            .build()
        // Only IOException is turned into a 503 here, and any other exception from the call
        // propagates unchanged.
        val response = try {
            client.sendAsync(request, HttpResponse.BodyHandlers.ofString()).await()
        } catch (e: IOException) {
            throw ToolException(
                503,
                "PyPI could not be reached. Check the network and try again.",
            )
        }
        // This is checked before the 200 test so that a missing package returns null instead of
        // throwing.
        if (response.statusCode() == 404) return null
        if (response.statusCode() != 200) {
            throw ToolException(
                503,
                "PyPI answered ${response.statusCode()}. Try again shortly.",
            )
        }
        val json = try {
            mapper.readTree(response.body())
        } catch (e: JacksonException) {
            // A parse failure falls through to the same 503 as a body that parses to a non-object,
            // such as an array.
            null
        }
        if (json == null || !json.isObject) {
            throw ToolException(
                503,
                "PyPI's answer could not be read. Try again shortly.",
            )
        }
        return parsePackage(json)
    }

    /** Reads PyPI's package document into its versions, newest first. */
    fun parsePackage(json: JsonNode): PypiPackageResponse {
        val info = json.path("info")
        // A missing releases object yields no versions.
        val versions = json.path("releases").properties()
            .mapNotNull { (version, files) ->
                val list = files.toList()
                // A release PyPI has pulled from service - every file yanked -
                // is not a version worth offering.
                if (list.isNotEmpty() && list.all { it.path("yanked").asBoolean(false) }) {
                    // A release with no files at all is kept, with a null release time, and so
                    // sorts after every dated release.
                    return@mapNotNull null
                }
                // The earliest upload among the release's files becomes its release time.
                val uploaded = list.mapNotNull { it.path("upload_time_iso_8601").asString(null) }
                // For example, "2.0rc1" counts as a prerelease because "0rc1" matches, while "2.0"
                // does not.
                PypiVersionResponse(version, released = uploaded.minOrNull(), prerelease = PRERELEASE.containsMatchIn(version))
            }
            .sortedWith(
                // Newest first. The ISO timestamp compares correctly as text.
                compareByDescending<PypiVersionResponse> { it.released ?: "" }
                    .thenByDescending { it.version },
            )
        val name = info.path("name").asString("")
        return PypiPackageResponse(
            name = name,
            latest = info.path("version").asString(""),
            summary = info.path("summary").asString(null)?.ifBlank { null },
            page = "https://pypi.org/project/$name/",
            versions = versions,
        )
    }

    private companion object {
        @Suppress("ktlint:standard:property-naming")
        private val mapper = JsonMapper.builder().build()
        /**
         * Accepts names of 1 to 202 characters that start and end with a letter or digit, so a
         * single "a" matches through the optional group.
         */
        private val PACKAGE_NAME = Regex("^[A-Za-z0-9](?:[A-Za-z0-9._-]{0,200}[A-Za-z0-9])?$")
        private val PRERELEASE = Regex("(?:\\d)(?:a|b|rc|alpha|beta|c|pre|preview|\\.?dev)\\d*", RegexOption.IGNORE_CASE)
    }
}
