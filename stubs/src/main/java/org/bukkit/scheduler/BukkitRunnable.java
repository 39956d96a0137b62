// Stand-in (stubs/): a plain replacement for the Bukkit API and server, not the real one.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/** Stand-in for the Bukkit API: a task to schedule, delays and periods in ticks. */
public abstract class BukkitRunnable implements Runnable {

    /**
     * Scheduling one runnable twice is allowed here; Bukkit throws IllegalStateException.
     */
    public BukkitTask runTask(Plugin plugin) {
        return Bukkit.getScheduler().schedule(plugin, this, false, 0, 0);
    }

    public BukkitTask runTaskTimer(Plugin plugin, long delay, long period) {
        return Bukkit.getScheduler().schedule(plugin, this, false, delay, period);
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin) {
        return Bukkit.getScheduler().schedule(plugin, this, true, 0, 0);
    }

    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, long delay) {
        return Bukkit.getScheduler().schedule(plugin, this, true, delay, 0);
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, long delay, long period) {
        return Bukkit.getScheduler().schedule(plugin, this, true, delay, period);
    }
}
