package app.build

/** Where the host lists the module's caches: each one's report, and how to clear it. */
interface ReportRegistry {
    fun add(name: String, report: () -> Any, clear: () -> Unit)
}
