package com.syvilor.stats;

import java.sql.Connection;
import java.sql.DriverManager;

/** MySQL storage — one table on a shared database server, named with the configured prefix. */
public class MysqlStorage extends AbstractSqlStorage {

    private final String host;
    private final int port;
    private final String database;
    private final String user;
    private final String password;
    private final String tablePrefix;

    /**
     * The values are only stored here, so a wrong host or bad credentials show up first when
     * openConnection runs.
     */
    public MysqlStorage(String host, int port, String database, String user, String password, String tablePrefix) {
        this.host = host;
        this.port = port;
        this.database = database;
        this.user = user;
        this.password = password;
        this.tablePrefix = tablePrefix;
    }

    /** The prefix lets several servers or plugins share one database without clashing. */
    @Override
    protected String table() {
        // With the prefix "t123_" the table is "t123_stats", which is the name StatsTest counts
        // rows in.
        return tablePrefix + "stats";
    }

    /**
     * Loading the driver class by name registers it with DriverManager, as in SqliteStorage; the
     * server provides the MySQL driver.
     */
    @Override
    protected Connection openConnection() throws Exception {
        Class.forName("com.mysql.cj.jdbc.Driver");
        return DriverManager.getConnection("jdbc:mysql://" + host + ":" + port + "/" + database, user, password);
    }

    /** Same columns as the SQLite table; BIGINT holds the epoch milliseconds. */
    @Override
    protected String createTableSql() {
        // The column order matches the StatsSample constructor: time, TPS, players, mobs,
        // entities, chunks, then used and max memory.
        return "CREATE TABLE IF NOT EXISTS " + table() + " ("
                + "created_at BIGINT NOT NULL,"
                + "tps DOUBLE NOT NULL,"
                + "players INT NOT NULL,"
                + "mobs INT NOT NULL,"
                + "entities INT NOT NULL,"
                + "chunks INT NOT NULL,"
                + "memory_used_mb INT NOT NULL,"
                + "memory_max_mb INT NOT NULL)";
    }
}
