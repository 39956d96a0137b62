/*
 * Stores and reads statistics samples over JDBC against a single table. A subclass supplies the
 * connection and the table-creation statement; this class runs the inserts, the newest-first reads
 * and the age-based deletes. init must run first, since it opens the connection and creates the
 * table. Later calls go through connection(), which reopens the connection when it is missing or
 * closed. Every public method and connection() lock the instance, so only one thread at a time
 * uses the shared connection.
 */
package com.syvilor.stats;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared JDBC logic for the MySQL and SQLite storage backends. Subclasses
 * supply the connection and table-creation DDL.
 */
public abstract class AbstractSqlStorage implements StatsStorage {

    /**
     * Null until init runs and again after close; guarded by the instance lock.
     */
    protected Connection connection;

    /**
     * Called by init and again by connection() whenever the connection is null or closed, so it
     * can run more than once.
     */
    protected abstract Connection openConnection() throws Exception;

    /**
     * Run on every init, so it must succeed when the table already exists.
     */
    protected abstract String createTableSql();

    /** Table name — overridable so subclasses can apply their prefix. */
    protected String table() {
        // Joined into each SQL string as text rather than bound as a parameter, because JDBC
        // cannot bind table names.
        return "syvilor_stats";
    }

    @Override
    public synchronized void init() throws Exception {
        this.connection = openConnection();
        try (Statement st = connection.createStatement()) {
            st.executeUpdate(createTableSql());
        }
    }

    /**
     * Lazily reopens the connection, so calls made after close or a dropped connection still work.
     */
    protected synchronized Connection connection() throws Exception {
        if (connection == null || connection.isClosed()) {
            connection = openConnection();
        }
        return connection;
    }

    @Override
    public synchronized void save(StatsSample s) throws Exception {
        String sql = "INSERT INTO " + table()
                + " (created_at, tps, players, mobs, entities, chunks, memory_used_mb, memory_max_mb)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
        // Parameter indices 1 to 8 must follow the column list above in the same order.
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            ps.setLong(1, s.createdAt);
            ps.setDouble(2, s.tps);
            ps.setInt(3, s.players);
            ps.setInt(4, s.mobs);
            ps.setInt(5, s.entities);
            ps.setInt(6, s.chunks);
            ps.setInt(7, s.memoryUsedMb);
            ps.setInt(8, s.memoryMaxMb);
            ps.executeUpdate();
        }
    }

    @Override
    public synchronized List<StatsSample> recent(int limit) throws Exception {
        List<StatsSample> list = new ArrayList<>();
        // LIMIT is bound as a parameter; the newest rows by created_at come first.
        String sql = "SELECT created_at, tps, players, mobs, entities, chunks, memory_used_mb, memory_max_mb"
                + " FROM " + table() + " ORDER BY created_at DESC LIMIT ?";
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            ps.setInt(1, limit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Column positions follow the SELECT order, which matches the StatsSample
                    // constructor arguments.
                    list.add(new StatsSample(rs.getLong(1), rs.getDouble(2), rs.getInt(3),
                            rs.getInt(4), rs.getInt(5), rs.getInt(6), rs.getInt(7), rs.getInt(8)));
                }
            }
        }
        return list;
    }

    @Override
    public synchronized void purgeOlderThan(long olderThanMillis) throws Exception {
        // The comparison is strict: with a cutoff of 1000, a row at 999 is deleted and a row at
        // 1000 is kept.
        try (PreparedStatement ps = connection().prepareStatement(
                "DELETE FROM " + table() + " WHERE created_at < ?")) {
            ps.setLong(1, olderThanMillis);
            ps.executeUpdate();
        }
    }

    @Override
    public synchronized void close() {
        if (connection != null) {
            // Errors on close are ignored, and the field is still cleared so the next connection()
            // opens a fresh connection.
            try { connection.close(); } catch (SQLException ignored) { }
            connection = null;
        }
    }
}
