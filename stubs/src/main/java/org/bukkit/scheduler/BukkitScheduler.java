// Stand-in (stubs/): a plain replacement for the Bukkit API and server, not the real one.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.Plugin;

import standin.StandInServer;

/**
 * Stand-in for the Bukkit API: runs due sync tasks on the main thread each tick and hands due
 * async tasks to a thread pool on the same tick schedule.
 */
public class BukkitScheduler {

    private final StandInServer server;
    private final List<BukkitTask> tasks = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "async-task");
        thread.setDaemon(true);
        return thread;
    });
    private long currentTick;

    public BukkitScheduler(StandInServer server) {
        this.server = server;
    }

    /** Stand-in only: a delay under one tick runs on the next tick. */
    public synchronized BukkitTask schedule(Plugin owner, Runnable task, boolean async, long delay, long period) {
        BukkitTask scheduled = new BukkitTask(owner, task, async, currentTick + Math.max(1, delay), period);
        tasks.add(scheduled);
        return scheduled;
    }

    public synchronized void cancelTasks(Plugin plugin) {
        tasks.removeIf(task -> task.owner == plugin);
    }

    public synchronized List<BukkitTask> getPendingTasks() {
        return new ArrayList<>(tasks);
    }

    /** Stand-in only: one tick passes; a task cancelled by an earlier one in the same tick is skipped. */
    public void tick() {
        List<BukkitTask> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            for (BukkitTask task : tasks) {
                if (task.nextTick <= currentTick) due.add(task);
            }
        }
        for (BukkitTask task : due) {
            synchronized (this) {
                if (!tasks.contains(task)) continue;
                if (task.period > 0) task.nextTick += task.period;
                else tasks.remove(task);
            }
            if (task.async) pool.execute(() -> run(task));
            else run(task);
        }
    }

    private void run(BukkitTask task) {
        try {
            task.task.run();
        } catch (Throwable t) {
            server.print("[WARNING] A task of " + task.owner.getName() + " threw " + t);
        }
    }

    /** Stand-in only: lets running async tasks finish, for a few seconds at most. */
    public void shutdown() throws InterruptedException {
        pool.shutdown();
        pool.awaitTermination(5, TimeUnit.SECONDS);
    }
}
