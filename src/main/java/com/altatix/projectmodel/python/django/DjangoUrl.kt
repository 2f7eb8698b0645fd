package com.altatix.projectmodel.python.django

/**
 * One entry of a Django `urlpatterns` list: the full route [path], where it is written, the view
 * it routes to, or the URLconf it [include]s with that one's entries as [children].
 * [qualifiedName] is the reverse name (`namespace:name`), [conditional] marks entries added
 * under a condition (such as `if settings.DEBUG:`).
 */
data class DjangoUrl(
    val file: String,
    val line: Int?,
    val path: String,
    val include: String? = null,
    val namespace: String? = null,
    val children: List<DjangoUrl> = emptyList(),
    val view: View? = null,
    val qualifiedName: String? = null,
    val note: String? = null,
    val conditional: Boolean = false,
) {
    /** The view expression as written, e.g. `views.index` or `views.Home.as_view()`. */
    data class View(val reference: String?)
}
