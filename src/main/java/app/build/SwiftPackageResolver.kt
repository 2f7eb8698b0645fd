/*
 * Builds a "Package Dependencies" panel section from Swift package data: pins read from a
 * resolved-packages JSON text and package references read from an Xcode project plist. Both paths
 * produce nodes through createPackageNode, which sets the id to "swift-package:" plus the
 * lowercased identity and adds optional Location and Revision child nodes.
 * buildPackageDependencies puts resolved pins ahead of the caller's packages before removing
 * duplicate ids, then sorts by name ignoring case. Repository names and URLs come from parseable
 * URIs or, failing that, from scp-like strings.
 */
package app.build

import com.altatix.client.Json
import com.altatix.client.response.BuildPanelNodeResponse
import com.dd.plist.NSArray
import com.dd.plist.NSDictionary
import tools.jackson.databind.JsonNode
import java.net.URI

object SwiftPackageResolver {

    fun buildPackageDependencies(
        packages: List<BuildPanelNodeResponse>,
        source: String?,
        resolvedJson: String?,
    ): BuildPanelNodeResponse? {
        // Pins are parsed only when both source and resolved text are present; otherwise only the
        // passed packages appear.
        val resolvedPackages = if (source != null && resolvedJson != null) {
            parseResolvedPins(source = source, json = resolvedJson)
        } else {
            emptyList()
        }
        // distinctBy keeps the first node per id, so a resolved pin replaces a passed package with
        // the same id, such as an "Unresolved" node for the same repository.
        val children = (resolvedPackages + packages)
            .distinctBy { it.id }
            .sortedWith(compareBy { it.name.lowercase() })

        return RunConfigHelper.createSection(
            id = "package-dependencies",
            name = "Package Dependencies",
            nodes = children,
        )
    }

    /** Parse the Swift package references listed in [root], looking each one up in [objects]. */
    fun parsePackageReferences(source: String, objects: NSDictionary, root: NSDictionary): List<BuildPanelNodeResponse> {
        // Without a packageReferences array no nodes are produced; references missing from objects
        // or with another isa are dropped.
        val refs = root.objectForKey("packageReferences") as? NSArray ?: return emptyList()
        return refs.array.mapNotNull { ref ->
            val dict = objects.objectForKey(ref.toString()) as? NSDictionary ?: return@mapNotNull null
            when (dict.objectForKey("isa")?.toString()) {
                "XCRemoteSwiftPackageReference" -> dict.objectForKey("repositoryURL")?.toString()?.let { url ->
                    val repositoryName = extractRepoName(url) ?: return@mapNotNull null
                    createPackageNode(
                        identity = repositoryName,
                        name = repositoryName,
                        version = "Unresolved",
                        source = source,
                        location = url.normalizeRepoUrl(),
                        revision = null,
                    )
                }

                "XCLocalSwiftPackageReference" -> dict.objectForKey("relativePath")?.toString()?.let { path ->
                    val repositoryName = extractRepoName(path) ?: return@mapNotNull null
                    // The "local:" prefix keeps a local package's id apart from a remote package
                    // with the same folder name.
                    createPackageNode(
                        identity = "local:$path",
                        name = repositoryName,
                        version = "Local",
                        source = source,
                        location = path,
                        revision = null,
                    )
                }

                else -> null
            }
        }
    }

    private fun parseResolvedPins(source: String, json: String): List<BuildPanelNodeResponse> {
        // Malformed JSON gives an empty list rather than an exception.
        val root = runCatching { Json.mapper.readTree(json) }.getOrNull() ?: return emptyList()
        // Pins are looked for at the top level first, then under "object".
        val pins = root.get("pins")
            ?: root.get("object")?.get("pins")
            ?: return emptyList()
        if (!pins.isArray) return emptyList()

        return pins.mapNotNull { pin ->
            val explicitName = pin.readNonBlankString("package")
            val location = pin.readNonBlankString("location") ?: pin.readNonBlankString("repositoryURL")
            // Name falls back from package, to the last path segment of location, to identity; a
            // pin with none of these is skipped.
            val name = explicitName ?: location?.extractRepoName() ?: pin.readNonBlankString("identity") ?: return@mapNotNull null
            val identity = pin.readNonBlankString("identity") ?: location?.extractRepoName() ?: name
            val state = pin.get("state")
            val revision = state?.readNonBlankString("revision")
            // Version prefers version, then branch, then a shortened revision, e.g. revision
            // "abcdef0123456789" shows as "abcdef012345"; a pin with none of these is skipped.
            val version = state?.readNonBlankString("version")
                ?: state?.readNonBlankString("branch")
                ?: revision?.take(12)
                ?: return@mapNotNull null
            createPackageNode(
                identity = identity,
                name = name,
                version = version,
                source = source,
                location = location?.normalizeRepoUrl(),
                revision = revision,
            )
        }
    }

    fun createPackageNode(
        identity: String,
        name: String,
        version: String,
        source: String,
        location: String?,
        revision: String?,
    ): BuildPanelNodeResponse {
        // Lowercasing gives "Alamofire" and "alamofire" one id, so only one of them survives
        // deduplication.
        val id = "swift-package:${identity.lowercase()}"
        val details = listOfNotNull(
            location?.let {
                BuildPanelNodeResponse(
                    id = "$id:location",
                    name = "Location",
                    kind = "package-detail",
                    description = it,
                )
            },
            revision?.let {
                BuildPanelNodeResponse(
                    id = "$id:revision",
                    name = "Revision",
                    kind = "package-detail",
                    description = it,
                )
            },
        )
        return BuildPanelNodeResponse(
            id = id,
            name = name,
            kind = "package",
            description = version,
            file = source,
            children = details,
        )
    }

    private fun JsonNode.readNonBlankString(field: String): String? {
        // Numbers, null and other non-string values give null, the same as a missing or blank
        // field.
        val value = get(field)?.takeIf { it.isString }?.asString()
        return value?.takeIf { it.isNotBlank() }
    }

    @JvmName("repoNameOf")
    private fun String.extractRepoName(): String? =
        extractRepoName(this)

    private fun extractRepoName(url: String): String? {
        // Unparseable values (e.g. scp-like "git@host:owner/repo.git") fall back to the part after ':'
        val path = parseUri(url)?.path
            ?: url.substringAfter(':')
                .substringBefore('?')
                .substringBefore('#')
        return path.trimEnd('/')
            .substringAfterLast('/')
            .removeSuffix(".git")
            .takeIf { it.isNotBlank() }
    }

    private fun String.normalizeRepoUrl(): String? {
        val parsed = parseUri(this)
        if (parsed?.host != null) {
            val portPart = if (parsed.port == -1) "" else ":${parsed.port}"
            return "${parsed.scheme}://${parsed.host}$portPart${parsed.rawPath.orEmpty()}"
        }
        val scpLikePath = substringAfter('@').substringBefore('?').substringBefore('#')
        return scpLikePath.takeIf { "://" !in it && it.isNotBlank() }
    }

    /**
     * Syntax errors give null so callers fall back to string handling.
     */
    private fun parseUri(value: String): URI? = runCatching { URI(value) }.getOrNull()
}
