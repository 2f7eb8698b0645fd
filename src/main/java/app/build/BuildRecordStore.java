/*
 * Loads a root's build records as a string-keyed map and stores one record per root and unit.
 */
package app.build;

import com.altatix.compiler.store.BuildRecord;

import java.util.Map;

public interface BuildRecordStore extends AutoCloseable {
    Map<String, BuildRecord> loadRecords(final String root);
    void storeRecord(final String root, final String unit, final BuildRecord record);
    /**
     * The close does nothing, so stores holding no resources can still be used in
     * try-with-resources without overriding it.
     */
    @Override default void close() {}
}
