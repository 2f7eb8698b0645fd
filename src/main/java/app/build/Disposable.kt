package app.build

/**
 * Marks a service that is released when the module shuts down; the release itself is
 * [AutoCloseable.close].
 */
interface Disposable
