package app.build;

import java.util.Map;

public interface StringStore extends AutoCloseable {
    Map<String, String> readValues(final String key, final String file);
    void writeValue(final String key, final String value, final String unitName, final String kind);
    /**
     * By default close does nothing; implementations that hold resources must override it.
     */
    @Override default void close() {}
}
