package com.syvilor.tasks;

import com.syvilor.SyviLorPlugin;
import com.syvilor.adaptive.AdaptiveController;
import com.syvilor.util.EntityCleaner;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.scheduler.BukkitRunnable;

/**
 * Runs the automatic item/mob cleanup on a configurable interval, broadcasting
 * warning messages at the configured seconds before each cleanup. When the
 * adaptive controller asks for it, the next cleanup is moved up to 30 seconds
 * from now.
 */
public class ClearLagTask {

    private final SyviLorPlugin plugin;
    private final int intervalSeconds;
    /**
     * A set, so duplicate warning seconds in config broadcast only once.
     */
    private final Set<Integer> warnings = new HashSet<>();

    private int secondsLeft;
    private boolean accelerated = false;

    public ClearLagTask(SyviLorPlugin plugin) {
        this.plugin = plugin;
        // Floor of 10 seconds stops a tiny or negative interval from cleaning every tick.
        this.intervalSeconds = Math.max(10, plugin.getConfig().getInt("clear-lag.interval-seconds", 300));
        this.warnings.addAll(plugin.getConfig().getIntegerList("clear-lag.warnings"));
        this.secondsLeft = intervalSeconds;
    }

    public void start() {
        new BukkitRunnable() {
            @Override
            public void run() {
                tick();
            }
        }.runTaskTimer(plugin, 20L, 20L);
    }

    /**
     * Runs once per second; the countdown is decremented before checks, so a cleanup fires
     * interval seconds after start or reset.
     */
    private void tick() {
        secondsLeft--;

        if (secondsLeft <= 0) {
            int removed = EntityCleaner.clean(plugin);
            plugin.getLangManager().broadcastLocalized("clear.done", "count", String.valueOf(removed));
            secondsLeft = intervalSeconds;
            accelerated = false;
            return;
        }

        AdaptiveController adaptive = plugin.getAdaptiveController();
        // Acceleration happens at most once per cycle and only shortens the timer, so a countdown
        // already at 30 or below is left alone.
        if (!accelerated && adaptive != null && adaptive.shouldAccelerateClear() && secondsLeft > 30) {
            accelerated = true;
            secondsLeft = 30;
            plugin.getLogger().info(plugin.getLangManager().logMsg("log.adaptive-cleanup-moved-up"));
        }

        // Checked after acceleration, so jumping to 30 still broadcasts a warning configured at
        // 30.
        if (warnings.contains(secondsLeft)) {
            plugin.getLangManager().broadcastLocalized("clear.warning", "seconds", String.valueOf(secondsLeft));
        }
    }

    /** Seconds remaining until the next automatic cleanup. */
    public int getSecondsLeft() {
        return secondsLeft;
    }

    /** Resets the cleanup timer to the full interval. */
    public void resetTimer() {
        // Does not clear accelerated, so an acceleration already taken this cycle is not repeated
        // after a reset.
        this.secondsLeft = intervalSeconds;
    }
}
