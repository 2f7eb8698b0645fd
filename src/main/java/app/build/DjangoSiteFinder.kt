package app.build

import com.altatix.projectmodel.python.django.DjangoSite

/** Finds the Django projects in a folder: each `manage.py` that sets up Django marks one. */
object DjangoSiteFinder {
    /** [files] relative to the folder; [read] gives a file's text. Sites come sorted by folder. */
    fun findSites(files: List<String>, read: (String) -> String?): List<DjangoSite> =
        files.filter { (it == "manage.py" || it.endsWith("/manage.py")) && !PathFilter.isExcluded(it) }
            .filter { read(it)?.contains("django", ignoreCase = true) == true }
            .map { DjangoSite(ProjectFiles.parentDir(it)) }
            .sortedBy { it.dir }
}
