/*
 * Reads a root and project's string values as a map and writes one value per kind.
 */
package app.build;

import java.util.Map;

public interface StringStore extends AutoCloseable {
    Map<String, String> readValues(final String root, final String project);
    void writeValue(final String root, final String project, final String kind, final String value);
    @Override default void close() {}
}
