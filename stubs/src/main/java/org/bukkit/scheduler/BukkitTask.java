// Stand-in (stubs/): a plain replacement for the Bukkit API and server, not the real one.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Stand-in for the Bukkit API: a scheduled task, due at a tick, maybe repeating. */
public class BukkitTask {

    final Plugin owner;
    final Runnable task;
    final boolean async;
    final long period;
    long nextTick;

    BukkitTask(Plugin owner, Runnable task, boolean async, long nextTick, long period) {
        this.owner = owner;
        this.task = task;
        this.async = async;
        this.nextTick = nextTick;
        this.period = period;
    }

    /**
     * No cancel or task id, unlike Bukkit's.
     */
    public Plugin getOwner() {
        return owner;
    }
}
