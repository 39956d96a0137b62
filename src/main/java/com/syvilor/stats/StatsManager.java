/*
 * Records server health snapshots on a repeating main-thread timer and writes them to a storage
 * backend from background tasks. start chooses SQLite or MySQL from config, initialises the store
 * asynchronously and sets the ready flag only if that succeeds. Sampling ticks and fetchRecent do
 * nothing useful until ready is true. Each save is followed by a purge of rows older than the
 * retention window. Reads run off the main thread and deliver their results back on it, and
 * shutdown clears ready before closing the store.
 */
package com.syvilor.stats;

import com.syvilor.SyviLorPlugin;

import java.io.File;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Periodically records server health samples (TPS, players, mobs, entities,
 * chunks, memory) into the configured storage (MySQL or SQLite). Storage
 * access is fully asynchronous.
 */
public class StatsManager {

    /** Callback invoked on the main thread with the fetched samples. */
    public interface StatsCallback {
        /**
         * samples is null whenever error is set, and error can itself be null if the exception
         * carried no message.
         */
        void accept(List<StatsSample> samples, String error);
    }

    private final SyviLorPlugin plugin;
    private final int intervalSeconds;
    private final long keepMillis;

    private StatsStorage storage;
    /**
     * Volatile because it is set on the async init thread and read on the main thread.
     */
    private volatile boolean ready = false;

    public StatsManager(SyviLorPlugin plugin) {
        this.plugin = plugin;
        // The interval has a floor of 10 seconds, so a configured 5 becomes 10.
        this.intervalSeconds = Math.max(10, plugin.getConfig().getInt("stats.interval-seconds", 60));
        long keepDays = Math.max(1, plugin.getConfig().getLong("stats.keep-days", 7));
        // The product is computed in long: 7 days gives 604800000 ms.
        this.keepMillis = keepDays * 24L * 60L * 60L * 1000L;
    }

    public void start() {
        // Uppercasing makes "mysql" match; any other value falls back to SQLite.
        String type = plugin.getConfig().getString("stats.storage.type", "SQLITE").toUpperCase();
        if (type.equals("MYSQL")) {
            storage = new MysqlStorage(
                    plugin.getConfig().getString("stats.storage.mysql.host", "localhost"),
                    plugin.getConfig().getInt("stats.storage.mysql.port", 3306),
                    plugin.getConfig().getString("stats.storage.mysql.database", "syvilor"),
                    plugin.getConfig().getString("stats.storage.mysql.user", "root"),
                    plugin.getConfig().getString("stats.storage.mysql.password", ""),
                    plugin.getConfig().getString("stats.storage.mysql.table-prefix", "syvilor_"));
        } else {
            storage = new SqliteStorage(new File(plugin.getDataFolder(), "stats.db"));
        }

        // Initialise the storage off the main thread.
        new BukkitRunnable() {
            @Override
            public void run() {
                try {
                    // If init throws, ready stays false, so no samples are written and fetches
                    // report that storage is unavailable.
                    storage.init();
                    ready = true;
                    plugin.getLogger().info(plugin.getLangManager().logMsg("log.stats-enabled",
                            "type", type, "interval", String.valueOf(intervalSeconds)));
                } catch (Exception e) {
                    plugin.getLogger().log(Level.SEVERE, plugin.getLangManager()
                            .logMsg("log.stats-init-failed", "error", String.valueOf(e.getMessage())));
                }
            }
        }.runTaskAsynchronously(plugin);

        // At 20 ticks per second, 60 seconds becomes 1200 ticks, and the first sample comes after
        // one full period.
        long periodTicks = intervalSeconds * 20L;
        new BukkitRunnable() {
            @Override
            public void run() {
                // Ticks that arrive before init finishes are skipped, not queued.
                if (!ready) return;
                takeSampleAndSave();
            }
        }.runTaskTimer(plugin, periodTicks, periodTicks);
    }

    /** Gathers one sample on the main thread, then saves it asynchronously. */
    private void takeSampleAndSave() {
        // World and entity counts are read here on the timer's main-thread run; only the save is
        // handed off.
        int players = Bukkit.getOnlinePlayers().size();
        int mobs = 0;
        int entities = 0;
        int chunks = 0;
        for (World world : Bukkit.getWorlds()) {
            chunks += world.getLoadedChunks().length;
            for (Entity entity : world.getEntities()) {
                entities++;
                // Mobs are living entities other than players and armor stands, while every entity
                // counts toward the entities total.
                if (entity instanceof LivingEntity && !(entity instanceof Player)
                        && !(entity instanceof ArmorStand)) {
                    mobs++;
                }
            }
        }
        Runtime rt = Runtime.getRuntime();
        // Used heap is total minus free, divided by 1048576 to give mebibytes and truncated.
        int memoryUsedMb = (int) ((rt.totalMemory() - rt.freeMemory()) / 1048576L);
        int memoryMaxMb = (int) (rt.maxMemory() / 1048576L);
        // Reports a full 20.0 when no TPS monitor exists.
        double tps = plugin.getTpsMonitor() != null ? plugin.getTpsMonitor().getCurrentTps() : 20.0;

        final StatsSample sample = new StatsSample(System.currentTimeMillis(), tps, players,
                mobs, entities, chunks, memoryUsedMb, memoryMaxMb);

        // The task keeps its own reference, since shutdown clears the field while it may run.
        final StatsStorage target = storage;
        new BukkitRunnable() {
            @Override
            public void run() {
                try {
                    target.save(sample);
                    // The purge runs after each save with a cutoff of now minus keepMillis.
                    target.purgeOlderThan(System.currentTimeMillis() - keepMillis);
                } catch (Exception e) {
                    plugin.getLogger().warning(plugin.getLangManager().logMsg("log.stats-save-failed",
                            "error", String.valueOf(e.getMessage())));
                }
            }
        }.runTaskAsynchronously(plugin);
    }

    /** Async fetch of recent samples; {@code callback} is invoked on the main thread. */
    public void fetchRecent(int limit, StatsCallback callback) {
        // Here the callback runs at once on the caller's thread instead of being scheduled.
        if (!ready) {
            callback.accept(null, "The statistics storage is not available yet.");
            return;
        }
        final StatsStorage target = storage;
        new BukkitRunnable() {
            @Override
            public void run() {
                List<StatsSample> samples = null;
                String error = null;
                try {
                    samples = target.recent(limit);
                } catch (Exception e) {
                    error = e.getMessage();
                }
                final List<StatsSample> result = samples;
                final String err = error;
                // When the plugin is disabled, no main-thread task is scheduled and the callback
                // never fires.
                if (!plugin.isEnabled()) {
                    return;
                }
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        callback.accept(result, err);
                    }
                }.runTask(plugin);
            }
        }.runTaskAsynchronously(plugin);
    }

    public void shutdown() {
        // ready is cleared first so new ticks and fetches stop before the store is closed.
        ready = false;
        if (storage != null) {
            storage.close();
            storage = null;
        }
    }
}
