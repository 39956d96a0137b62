package com.syvilor.stats;

import java.util.List;

/**
 * Backend storage for server statistics samples. Implementations: SQLite
 * (default, single file) and MySQL. All methods perform blocking I/O and
 * are called from a background thread.
 */
public interface StatsStorage {

    /**
     * Must be safe to call on every start; it creates the table when missing.
     */
    void init() throws Exception;

    void save(StatsSample sample) throws Exception;

    /** Returns up to {@code limit} samples, newest first. */
    List<StatsSample> recent(int limit) throws Exception;

    /** Deletes samples older than the given timestamp. */
    void purgeOlderThan(long olderThanMillis) throws Exception;

    /**
     * Must not throw, so shutdown can always finish.
     */
    void close();
}
