/*
 * Stores statistics in a local SQLite file: it opens a JDBC connection to the file's absolute path
 * and supplies a table definition whose columns match the base class's insert and select.
 */
package com.syvilor.stats;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;

/** SQLite storage — a single local file, no setup required. */
public class SqliteStorage extends AbstractSqlStorage {

    private final File databaseFile;

    public SqliteStorage(File databaseFile) {
        this.databaseFile = databaseFile;
    }

    @Override
    protected Connection openConnection() throws Exception {
        // Loads the driver class so DriverManager can find it; if the driver is absent, the
        // exception propagates out of init.
        Class.forName("org.sqlite.JDBC");
        // The absolute path keeps the URL independent of the working directory.
        return DriverManager.getConnection("jdbc:sqlite:" + databaseFile.getAbsolutePath());
    }

    @Override
    protected String createTableSql() {
        // IF NOT EXISTS lets init rerun on every start without failing.
        return "CREATE TABLE IF NOT EXISTS " + table() + " ("
                + "created_at INTEGER NOT NULL,"
                + "tps REAL NOT NULL,"
                + "players INTEGER NOT NULL,"
                + "mobs INTEGER NOT NULL,"
                + "entities INTEGER NOT NULL,"
                + "chunks INTEGER NOT NULL,"
                + "memory_used_mb INTEGER NOT NULL,"
                + "memory_max_mb INTEGER NOT NULL)";
    }
}
