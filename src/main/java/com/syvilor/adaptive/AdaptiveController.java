package com.syvilor.adaptive;

import com.syvilor.SyviLorPlugin;
import com.syvilor.tasks.TpsMonitor;

import org.bukkit.scheduler.BukkitRunnable;

/**
 * {@link AdaptiveController} turns live TPS into a single {@code stress}
 * value (0.0–1.0) and exposes factors other modules consult to become more
 * or less aggressive.
 *
 * <p><b>What it does:</b> every second it reads the average TPS from
 * {@link TpsMonitor#getAverageTps(int)}. When that average drops below the
 * configured {@code adaptive.target-tps}, it pushes {@code stress} toward 1
 * proportional to how far below target TPS is, relative to the floor.
 * When TPS recovers, it releases stress by a fixed step back toward 0.
 * {@code attackPerSecond} and {@code releasePerSecond} control how fast
 * stress rises and falls.</p>
 *
 * <p><b>How stress is turned into actions:</b> other modules ask for factor
 * values: {@link #mobLimitFactor()}, {@link #redstoneBudgetFactor()},
 * {@link #itemMergeRadiusFactor()}, and {@link #shouldAccelerateClear()}.
 * Each factor is interpolated linearly between its value at stress 0 (1.0,
 * normal limits) and its configured value at stress 1.</p>
 *
 * <p><b>Lifecycle:</b> {@link #start()} is called when the plugin starts its
 * modules and uses Bukkit's scheduler to run {@link #update()} every 20 ticks.
 * If {@code adaptive.enabled} is false in config the loop is never
 * scheduled.</p>
 *
 * <p>Config keys: adaptive.enabled, adaptive.target-tps,
 * adaptive.floor-tps, adaptive.attack-per-second,
 * adaptive.release-per-second, adaptive.mob-limit-min-factor,
 * adaptive.redstone-min-factor, adaptive.item-merge-max-radius-factor,
 * adaptive.accelerate-clear-at.</p>
 *
 * @see TpsMonitor
 */
public class AdaptiveController {

    private final SyviLorPlugin plugin;
    private final boolean enabled;
    private final double targetTps;
    private final double floorTps;
    private final double attackPerSecond;
    private final double releasePerSecond;
    private final double mobLimitMinFactor;
    private final double redstoneMinFactor;
    private final double itemMergeMaxFactor;
    private final double accelerateClearAt;

    /**
     * Stress always stays within [0, 1], clamped on both rises and falls in update().
     */
    private double stress = 0.0; // 0 = quiet, 1 = severe TPS pressure
    /**
     * Separate on and off thresholds (0.5 and 0.1) form a hysteresis band, so stress hovering near
     * one value does not spam notifications.
     */
    private boolean restrictive = false;

    /**
     * Reads all {@code adaptive.*} config keys once and caches them.
     *
     * @param plugin the plugin instance used for config reads and module access
     */
    public AdaptiveController(SyviLorPlugin plugin) {
        this.plugin = plugin;
        this.enabled = plugin.getConfig().getBoolean("adaptive.enabled", true);
        this.targetTps = plugin.getConfig().getDouble("adaptive.target-tps", 19.0);
        this.floorTps = plugin.getConfig().getDouble("adaptive.floor-tps", 10.0);
        this.attackPerSecond = plugin.getConfig().getDouble("adaptive.attack-per-second", 0.15);
        this.releasePerSecond = plugin.getConfig().getDouble("adaptive.release-per-second", 0.02);
        this.mobLimitMinFactor = plugin.getConfig().getDouble("adaptive.mob-limit-min-factor", 0.4);
        this.redstoneMinFactor = plugin.getConfig().getDouble("adaptive.redstone-min-factor", 0.25);
        this.itemMergeMaxFactor = plugin.getConfig().getDouble("adaptive.item-merge-max-radius-factor", 2.0);
        this.accelerateClearAt = plugin.getConfig().getDouble("adaptive.accelerate-clear-at", 0.6);
    }

    /**
     * Starts a 1-second repeating task that calls {@link #update()}. A no-op
     * if {@code adaptive.enabled} is false (the task is never scheduled).
     */
    public void start() {
        if (!enabled) return;
        new BukkitRunnable() {
            @Override
            public void run() {
                update();
            }
        }.runTaskTimer(plugin, 20L, 20L);
    }

    /**
     * Recomputes {@link #stress} from the recent average TPS and notifies
     * opted-in admins when restrictive mode is entered or left. {@code stress}
     * increases toward 1.0 as TPS falls below {@code targetTps}, and releases
     * toward 0.0 as it recovers.
     */
    private void update() {
        TpsMonitor monitor = plugin.getTpsMonitor();
        // A null monitor happens only in a narrow window around reloads; the step is then skipped
        // and stress keeps its value.
        if (monitor == null) return;

        double avg = monitor.getAverageTps(10);
        if (avg < targetTps) {
            // The lower the TPS, the higher the stress increase per second.
            double range = Math.max(0.1, targetTps - floorTps);
            // Example with defaults: target 19, floor 10, avg 14.5 gives severity (19 - 14.5) / 9
            // = 0.5, so stress rises by 0.15 * 0.5 = 0.075 this second. Any avg at or below the
            // floor counts as full severity.
            double severity = Math.min(1.0, (targetTps - avg) / range);
            stress = Math.min(1.0, stress + attackPerSecond * severity);
        } else {
            // Release is a fixed step regardless of how good TPS is; with the default 0.02 it
            // takes 50 seconds to go from 1.0 to 0.
            stress = Math.max(0.0, stress - releasePerSecond);
        }

        if (!restrictive && stress >= 0.5) {
            restrictive = true;
            plugin.getLangManager().notifyLocalized("syvilor.notify", "adaptive.on", "stress", stressPercent());
        } else if (restrictive && stress <= 0.1) {
            restrictive = false;
            plugin.getLangManager().notifyLocalized("syvilor.notify", "adaptive.off");
        }
    }

    /**
     * @return whether the adaptive controller is enabled in config
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * @return the current stress in the range {@code [0.0, 1.0]}, or 0.0 if
     *         adaptive mode is disabled
     */
    public double getStress() {
        // Callers get 0 when disabled, so every factor below falls back to 1.0 (normal limits).
        return enabled ? stress : 0.0;
    }

    /**
     * Formats the current stress as a percentage string (e.g. {@code "42%"}),
     * for messages and {@code /lag tps}.
     *
     * @return stress as a percentage string with no decimals
     */
    public String stressPercent() {
        return (int) Math.round(getStress() * 100.0) + "%";
    }

    /**
     * Returns a multiplier in {@code [mobLimitMinFactor, 1.0]} for the mob
     * cap. At stress 0 this is 1.0 (normal limits); at max stress it is
     * {@code mobLimitMinFactor}.
     *
     * @return the current multiplier for mob limits
     */
    public double mobLimitFactor() {
        return lerp(1.0, mobLimitMinFactor);
    }

    /**
     * @return a multiplier in {@code [redstoneMinFactor, 1.0]} for the
     *         redstone budget (1.0 = normal, lower = tighter)
     */
    public double redstoneBudgetFactor() {
        return lerp(1.0, redstoneMinFactor);
    }

    /**
     * @return a multiplier in {@code [1.0, itemMergeMaxFactor]} for the item
     *         merge radius (higher = more aggressive merging)
     */
    public double itemMergeRadiusFactor() {
        return lerp(1.0, itemMergeMaxFactor);
    }

    /**
     * @return true if the controller is enabled and stress has reached
     *         {@code adaptive.accelerate-clear-at}
     */
    public boolean shouldAccelerateClear() {
        // This checks enabled directly, so a disabled controller never accelerates clearing.
        return enabled && stress >= accelerateClearAt;
    }

    /**
     * Linear interpolation helper.
     *
     * @param atZero the value to return when {@link #getStress()} is 0
     * @param atOne  the value to return when {@link #getStress()} is 1
     * @return the blended value
     */
    private double lerp(double atZero, double atOne) {
        // Example: at stress 0.5 with mobLimitMinFactor 0.4, the result is 1.0 + (0.4 - 1.0) * 0.5
        // = 0.7.
        return atZero + (atOne - atZero) * getStress();
    }
}
