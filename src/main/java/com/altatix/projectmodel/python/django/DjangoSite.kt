package com.altatix.projectmodel.python.django

/** A Django project: the folder of its manage.py, relative to the panel's folder. */
data class DjangoSite(val dir: String) {
    /** A site-relative path as a path relative to the panel's folder. */
    fun path(relative: String): String = if (dir.isEmpty()) relative else "$dir/$relative"
}
