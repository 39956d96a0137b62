/*
 * Checks that samples are stored on SQLite or MySQL, purged by age and shown by /lag stats.
 * Answers come from a storage thread, so they are collected with tickUntil, not read straight from
 * run. The SQLite tests also open stats.db directly through SqliteStorage to seed rows before or
 * between starts. The MySQL test is skipped unless the environment names a server.
 */
package com.syvilor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.syvilor.stats.SqliteStorage;
import com.syvilor.stats.StatsSample;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Jobs 7-9: samples recorded on SQLite and MySQL and shown by /lag stats. The MySQL test runs
 * against the server that the SYVILOR_MYSQL_* settings name (.ci/run starts one).
 */
class StatsTest extends ServerTest {

    private static final long DAY = 86_400_000L;

    private static StatsSample sample(long createdAt) {
        // Fixed values make seeded rows recognizable in the output, e.g. "TPS 19.5 | players 7 |
        // mobs 3 | memory 100/200 MB".
        return new StatsSample(createdAt, 19.5, 7, 3, 10, 4, 100, 200);
    }

    private SqliteStorage storage() throws Exception {
        File db = new File(folder, "plugins/SyviLor/stats.db");
        db.getParentFile().mkdirs();
        SqliteStorage storage = new SqliteStorage(db);
        storage.init();
        return storage;
    }

    /** Runs a stats command and ticks until its answer came from the storage thread. */
    private String ask(String line) throws Exception {
        run(line);
        // "samples" matches both the list and the empty answer; "statistics" matches the read
        // failure.
        return tickUntil("samples", "statistics");
    }

    /** Waits for the storage, lets the first sample be taken, then asks until it is stored. */
    private String recordAndShow() throws Exception {
        // Waiting also for "could not start" ends the wait early, so the assertion shows the
        // failure.
        String out = tickUntil("Statistics on", "could not start");
        assertHas(out, "Statistics on");
        // Two hundred ticks are 10 s, the sample interval set by both callers.
        ticks(200);
        // Retries up to 20 times 50 ms apart, since the save can land after the first ask;
        // "players 1" marks the new sample.
        for (int i = 0; i < 20 && !out.contains("players 1"); i++) {
            Thread.sleep(50);
            out = ask("lag stats 20");
        }
        return out;
    }

    @Test
    void sqliteRecordsSamplesAndPurgesOlderThanKeepDays() throws Exception {
        SqliteStorage old = storage();
        // Eight days old, past keep-days 7, so only the fresh sample remains.
        old.save(sample(System.currentTimeMillis() - 8 * DAY));
        old.close();
        start("stats:\n  interval-seconds: 10\n  keep-days: 7\n");
        run("join Bob en_us");
        run("spawn world 0 64 0 COW 2");
        assertHas(recordAndShow(), "Newest 1 samples:", "TPS 20.0 | players 1 | mobs 2 | memory ");
    }

    @Test
    void mysqlRecordsSamplesInPrefixedTable() throws Exception {
        String host = System.getenv("SYVILOR_MYSQL_HOST");
        assumeTrue(host != null, "set SYVILOR_MYSQL_HOST, _PORT, _DATABASE, _USER and _PASSWORD to run it");
        String port = System.getenv("SYVILOR_MYSQL_PORT");
        String database = System.getenv("SYVILOR_MYSQL_DATABASE");
        String user = System.getenv("SYVILOR_MYSQL_USER");
        String password = System.getenv("SYVILOR_MYSQL_PASSWORD");
        // The timestamp gives each run its own table.
        String prefix = "t" + System.currentTimeMillis() + "_";
        start("stats:\n  interval-seconds: 10\n  storage:\n    type: MYSQL\n    mysql:\n      host: " + host
                + "\n      port: " + port + "\n      database: " + database + "\n      user: " + user
                + "\n      password: '" + password + "'\n      table-prefix: " + prefix + "\n");
        run("join Bob en_us");
        assertHas(recordAndShow(), "Newest 1 samples:", "players 1 | mobs 0");
        // Reads the table directly as prefix + "stats", the name MysqlStorage builds.
        try (Connection c = DriverManager.getConnection("jdbc:mysql://" + host + ":" + port + "/" + database, user, password);
             ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM " + prefix + "stats")) {
            rs.next();
            assertTrue(rs.getInt(1) >= 1);
        }
    }

    @Test
    void countIsClampedAndEveryStateAnswers() throws Exception {
        start("");
        // Asked before the storage has started.
        assertHas(run("lag stats"), "Could not read statistics: The statistics storage is not available yet.");
        tickUntil("Statistics on SQLITE");
        assertHas(ask("lag stats"), "No samples recorded yet.");
        SqliteStorage storage = storage();
        // Twenty-five rows one minute apart, more than the largest count allowed.
        for (int i = 0; i < 25; i++) storage.save(sample(System.currentTimeMillis() - i * 60_000L));
        storage.close();
        // A count of 0 is raised to 1, 50 is cut to 20, and an unreadable count falls back to 5.
        assertHas(ask("lag stats 0"), "Newest 1 samples:");
        assertHas(ask("lag stats 50"), "Newest 20 samples:");
        assertHas(ask("lag stats abc"), "Newest 5 samples:", "TPS 19.5 | players 7 | mobs 3 | memory 100/200 MB");
        run("stop");

        start("stats:\n  enabled: false\n");
        assertHas(run("lag stats"), "Statistics are disabled in the config.");
    }

    @Test
    void purgeKeepsRowAtCutoffAndDropsOlder() throws Exception {
        SqliteStorage storage = storage();
        long cutoff = 1_000_000L;
        storage.save(sample(cutoff));
        storage.save(sample(cutoff - 1));
        // The row exactly at the cutoff stays; only strictly older rows go.
        storage.purgeOlderThan(cutoff);
        List<StatsSample> left = storage.recent(10);
        storage.close();
        assertEquals(1, left.size());
        assertEquals(cutoff, left.get(0).createdAt);
    }
}
