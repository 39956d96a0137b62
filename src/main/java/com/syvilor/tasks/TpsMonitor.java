package com.syvilor.tasks;

import com.syvilor.SyviLorPlugin;
import com.syvilor.util.EntityCleaner;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

import org.bukkit.scheduler.BukkitRunnable;

/**
 * Samples the server tick rate once per second and keeps a rolling history,
 * so both the current TPS and averages over recent samples are available.
 * Also acts as an auto-action trigger: when TPS stays below the configured
 * threshold for several consecutive samples, it runs the same entity cleanup
 * as the scheduled task, subject to a cooldown.
 */
public class TpsMonitor {

    /**
     * One sample per 20 ticks: at full speed that is one second between runs.
     */
    private static final int SAMPLE_INTERVAL_TICKS = 20;
    /** 15 minutes of one-sample-per-second history. */
    private static final int MAX_HISTORY = 15 * 60;

    private final SyviLorPlugin plugin;
    private final Deque<Double> history = new ArrayDeque<>();
    /**
     * -1 marks no previous sample, so the first run only records a timestamp.
     */
    private long lastSampleNanos = -1;
    private int lowTpsStreak = 0;
    private long lastAutoActionMillis = 0;

    public TpsMonitor(SyviLorPlugin plugin) {
        this.plugin = plugin;
    }

    public void start() {
        new BukkitRunnable() {
            @Override
            public void run() {
                sample();
            }
        }.runTaskTimer(plugin, SAMPLE_INTERVAL_TICKS, SAMPLE_INTERVAL_TICKS);
    }

    private void sample() {
        long now = System.nanoTime();

        if (lastSampleNanos != -1) {
            // Nanotime is monotonic, unlike wall-clock time, so clock changes do not distort the
            // rate.
            double elapsedSeconds = (now - lastSampleNanos) / 1_000_000_000.0;
            if (elapsedSeconds > 0) {
                // Ticks over wall time: 20 ticks in 1.25 seconds gives 16 TPS. Early scheduler
                // runs would exceed 20, so the value is capped.
                double tps = SAMPLE_INTERVAL_TICKS / elapsedSeconds;
                if (tps > 20.0) {
                    tps = 20.0;
                }
                history.addLast(tps);
                // Drops the oldest entries so at most 900 samples are kept.
                while (history.size() > MAX_HISTORY) {
                    history.removeFirst();
                }
                checkAutoAction(tps);
            }
        }

        lastSampleNanos = now;
    }

    /** The single most recent per-second TPS sample. */
    public double getCurrentTps() {
        Double last = history.peekLast();
        return last == null ? 20.0 : last;
    }

    /** Average TPS over the last {@code samples} history samples. */
    public double getAverageTps(int samples) {
        if (history.isEmpty()) {
            return 20.0;
        }
        double sum = 0;
        int count = 0;
        // Walks newest to oldest; if fewer samples exist than requested, it averages what exists.
        // A samples value of 0 or less makes count 0 and returns NaN.
        for (Iterator<Double> it = history.descendingIterator(); it.hasNext() && count < samples; ) {
            sum += it.next();
            count++;
        }
        return sum / count;
    }

    private void checkAutoAction(double tps) {
        if (!plugin.getConfig().getBoolean("tps.auto-action.enabled", true)) {
            return;
        }

        double threshold = plugin.getConfig().getDouble("tps.auto-action.threshold", 15.0);
        // Any sample at or above the threshold resets the streak, so the low samples must be
        // consecutive.
        if (tps >= threshold) {
            lowTpsStreak = 0;
            return;
        }

        lowTpsStreak++;
        int requiredConsecutive = plugin.getConfig().getInt("tps.auto-action.consecutive-checks", 3);
        if (lowTpsStreak < requiredConsecutive) {
            return;
        }

        long cooldownMillis = plugin.getConfig().getLong("tps.auto-action.cooldown-seconds", 120L) * 1000L;
        long now = System.currentTimeMillis();
        // lastAutoActionMillis starts at 0, so the first trigger is never blocked by the cooldown.
        if (now - lastAutoActionMillis < cooldownMillis) {
            return;
        }
        lastAutoActionMillis = now;
        // The streak resets only when the action fires; during cooldown it keeps growing so the
        // action fires at once when cooldown ends.
        lowTpsStreak = 0;

        plugin.getLangManager().notifyLocalized("syvilor.notify", "tps.low",
                "tps", String.format("%.1f", tps));

        if (plugin.getConfig().getBoolean("tps.auto-action.clear-entities", true)) {
            int removed = EntityCleaner.clean(plugin);
            plugin.getLangManager().broadcastLocalized("clear.done", "count", String.valueOf(removed));
            // Resetting the scheduled timer avoids a second cleanup shortly after this one.
            if (plugin.getClearLagTask() != null) {
                plugin.getClearLagTask().resetTimer();
            }
        }
    }
}
