/*
 * Turns a module's Django URL configurations into a tree of panel nodes for the "URLs" section.
 * buildUrlsNode lists the module's files and finds its sites through DjangoSiteFinder. It loads
 * each site's URL conf from paths made relative to that site, then maps every URL to a node
 * recursively through buildUrlNode. With one site the routes sit directly in the section; with
 * several, each site's routes are wrapped in a group node. isDjangoConfigFile is a standalone
 * predicate over module-relative paths.
 */
package app.build

import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.projectmodel.python.django.DjangoSite
import com.altatix.projectmodel.python.django.DjangoUrl

/**
 * Builds the Django URLs panel section from the parsed URL configurations of each site.
 */
object DjangoPanelBuilder {

    fun buildUrlsNode(moduleDir: String, files: ProjectFiles): BuildPanelNodeResponse? {
        val urlFiles = files.listFiles(moduleDir)
        val readFile: (String) -> String? = { path -> readFileText(files, moduleDir, path) }
        // Any exception thrown while finding sites is swallowed and treated as finding no sites.
        val sites = runCatching {
            DjangoSiteFinder.findSites(urlFiles, readFile)
        }.getOrDefault(emptyList<DjangoSite>())

        // For a site with dir "blog", "blog/urls.py" becomes "urls.py" and "shop/urls.py" is
        // dropped; a site with an empty dir sees every file unchanged.
        val urlNodes = sites.flatMap { site ->
            // Paths handed to the loader are relative to the site's own directory.
            val normalizedUrlFiles = if (site.dir.isEmpty()) urlFiles
                else urlFiles.filter { it.startsWith("${site.dir}/") }.map { it.removePrefix("${site.dir}/") }
            // The loader works in site-relative paths, so each read maps the path back through
            // site.path before readFile joins it onto moduleDir.
            val urlConf = DjangoUrlConfLoader(site, normalizedUrlFiles) { path -> readFile(site.path(path)) }.load()

            val urlNodeChildren = urlConf.urls.map { buildUrlNode(moduleDir, it, "") }
            // A single site skips the group wrapper; otherwise each group gets id "urls:<dir>",
            // and a root site is shown as ".".
            if (sites.size == 1) {
                urlNodeChildren
            } else {
                listOf(
                    BuildPanelNodeResponse(
                        id = "urls:${site.dir}",
                        name = site.dir.ifEmpty { "." },
                        kind = "group",
                        description = urlConf.file,
                        file = urlConf.file?.let { ProjectFiles.join(moduleDir, it) },
                        children = urlNodeChildren,
                    )
                )
            }
        }

        return RunConfigHelper.createSection("urls", "URLs", urlNodes)
    }

    private fun readFileText(files: ProjectFiles, moduleDir: String, relativePath: String): String? {
        return files.readText(ProjectFiles.join(moduleDir, relativePath))
    }

    /**
     * A Django config file is a `.py` file that is not ignored and is named `urls.py`, `manage.py`
     * or `settings.py`, or sits under a `urls/` or `settings/` package.
     */
    fun isDjangoConfigFile(relativePath: String): Boolean {
        if (!relativePath.endsWith(".py") || PathFilter.isExcluded(relativePath)) return false
        val fileName = relativePath.substringAfterLast('/')
        // Prefixing "/" lets a package at the top level match too, e.g. "urls/api.py" is checked
        // as "/urls/api.py".
        return fileName == "urls.py" ||
            fileName == "manage.py" ||
            fileName == "settings.py" ||
            "/$relativePath".contains("/urls/") ||
            "/$relativePath".contains("/settings/")
    }

    private fun buildUrlNode(moduleDir: String, url: DjangoUrl, parent: String): BuildPanelNodeResponse {
        // Children receive this id as their parent, so ids nest, e.g. "url:/app/urls.py:12" and
        // below it "url:url:/app/urls.py:12/api/urls.py:3".
        val path = "url:$parent/${url.file}:${url.line}"
        val location = ProjectFiles.join(moduleDir, url.file)
        // A URL with neither an include nor children is a leaf route; anything else becomes a
        // group node.
        if (url.include == null && url.children.isEmpty()) {
            val view = url.view
            // Only the non-null parts are joined with " · "; if none are present the description
            // is null rather than "".
            val description = listOfNotNull(
                url.qualifiedName,
                view?.reference,
                url.note,
                if (url.conditional) "only in some runs" else null
            ).joinToString(" · ").ifEmpty { null }
            return BuildPanelNodeResponse(
                id = path,
                name = url.path,
                kind = "route",
                description = description,
                file = location,
                line = url.line,
            )
        }
        val description = listOfNotNull(
            url.namespace?.let { "namespace $it" },
            url.include,
            url.note,
            if (url.conditional) "only in some runs" else null
        ).joinToString(" · ").ifEmpty { null }
        return BuildPanelNodeResponse(
            id = path,
            name = url.path,
            kind = "group",
            description = description,
            file = location,
            line = url.line,
            children = url.children.map { buildUrlNode(moduleDir, it, path) },
        )
    }

}
