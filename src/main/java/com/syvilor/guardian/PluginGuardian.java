/*
 * Wraps every registered event listener of other plugins in a TimedListener, then once per window
 * drains each wrapper's time, error and skip counters, groups them per plugin into a top-eight
 * snapshot and sends notices above the configured limits. The same window roll decides per
 * listener whether to start or lift a throttle and, when enabled, whether to quarantine it, which
 * unregisters the wrapper and parks it in a separate map until it is restored. A separate timer
 * counts pending scheduler tasks per owner plugin and warns when a count keeps growing. start must
 * run before anything is wrapped, and unwrapAll puts the original listeners back.
 */
package com.syvilor.guardian;

import com.syvilor.SyviLorPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Auto-instrument en mitigation voor de listeners van alle andere plugins.
 * Zie {@link TimedListener} voor wat er per event gebeurt.
 *
 * <p>Quarantaine en throttle zijn standaard <b>uitgeschakeld</b> en opt-in via
 * config; de circuit breaker staat standaard aan. Aanpassingen aan de
 * handler-lijsten gebeuren op de main thread.
 */
public class PluginGuardian implements Listener {

    private final SyviLorPlugin plugin;
    private final boolean enabled;
    private final int windowSeconds;
    /**
     * Summed listener time of one plugin in one window, in milliseconds, at or above which a
     * heavy-plugin notice is sent; zero or less disables the notice.
     */
    private final long warnMsPerWindow;
    /**
     * Error count of one plugin in one window that triggers a notice; zero or less disables it.
     */
    private final int errorsWarnPerWindow;

    // Quarantaine (standaard uit)
    private final boolean autoQuarantine;
    /**
     * Time one listener may use in a window before it is quarantined, compared in whole
     * milliseconds.
     */
    private final long quarantineListenerMs;

    // Throttle (standaard uit)
    private final boolean throttleEnabled;
    private final long throttleMsPerWindow;
    /**
     * A throttled listener passes one event in this many; the floor of 2 means a throttle always
     * skips something.
     */
    private final int throttleKeepOneIn;
    /**
     * Number of calm windows in a row, each under half of throttleMsPerWindow, needed before a
     * throttle is lifted.
     */
    private final int throttleRecoverWindows;
    /**
     * Simple class names of events, compared with TimedListener.getEventName, whose listeners are
     * never throttled.
     */
    private final Set<String> neverThrottle = new HashSet<String>();

    // Circuit breaker (standaard aan)
    private final boolean breakerEnabled;
    /**
     * Errors in a row that pause a listener; each wrapper gets 0 instead when the breaker is
     * disabled, which switches its breaker off.
     */
    private final int breakerConsecutiveErrors;
    private final long breakerRetrySeconds;

    // Task-leak detector (standaard aan, alleen advies -- stopt geen tasks)
    private final boolean taskLeakEnabled;
    private final int taskCheckSeconds;
    /**
     * Pending-task count a plugin must reach before a rise counts toward a leak streak.
     */
    private final int taskMinTasks;
    /**
     * Number of growing checks in a row that triggers a leak warning.
     */
    private final int taskConsecutiveGrowth;

    /**
     * Active wrappers mapped to the handler list they sit in, which is what lets them be
     * unregistered later; insertion order is kept for iteration.
     */
    private final Map<TimedListener, HandlerList> wrappers = new LinkedHashMap<TimedListener, HandlerList>();
    /**
     * Wrappers removed from their handler list by quarantine, kept with that list so they or their
     * delegates can be registered again.
     */
    private final Map<TimedListener, HandlerList> quarantined = new LinkedHashMap<TimedListener, HandlerList>();
    /**
     * Calm-window count per throttled listener; set to 0 when a throttle starts or a window is
     * busy, removed when the throttle lifts or the listener leaves wrappers.
     */
    private final Map<TimedListener, Integer> throttleCalm = new HashMap<TimedListener, Integer>();

    /**
     * Replaced as a whole at each window roll instead of being changed, so a reader holding the
     * reference sees one complete window; volatile makes the new reference visible to other
     * threads.
     */
    private volatile List<Entry> snapshot = new ArrayList<Entry>();
    private volatile Map<String, Integer> lastTaskCounts = new HashMap<String, Integer>();
    /**
     * Per-plugin task counts from the previous check, the baseline for deciding growth.
     */
    private final Map<String, Integer> previousTaskCounts = new HashMap<String, Integer>();
    /**
     * Number of growing checks in a row per plugin name.
     */
    private final Map<String, Integer> growthStreak = new HashMap<String, Integer>();
    /**
     * Time of the last leak warning per plugin, in epoch milliseconds, for the five-minute rate
     * limit.
     */
    private final Map<String, Long> lastLeakWarn = new HashMap<String, Long>();

    public PluginGuardian(SyviLorPlugin plugin) {
        this.plugin = plugin;
        this.enabled = plugin.getConfig().getBoolean("guardian.enabled", true);
        // Windows shorter than 10 seconds are raised to 10.
        this.windowSeconds = Math.max(10, plugin.getConfig().getInt("guardian.window-seconds", 60));
        this.warnMsPerWindow = plugin.getConfig().getLong("guardian.warn-ms-per-window", 1500L);
        this.errorsWarnPerWindow = plugin.getConfig().getInt("guardian.errors.warn-per-window", 20);

        this.autoQuarantine = plugin.getConfig().getBoolean("guardian.quarantine.auto", false);
        this.quarantineListenerMs = plugin.getConfig().getLong("guardian.quarantine.listener-ms-per-window", 2000L);

        this.throttleEnabled = plugin.getConfig().getBoolean(
                "guardian.soft-mitigation.throttle.enabled", false);
        this.throttleMsPerWindow = plugin.getConfig().getLong(
                "guardian.soft-mitigation.throttle.listener-ms-per-window", 1000L);
        this.throttleKeepOneIn = Math.max(2, plugin.getConfig().getInt(
                "guardian.soft-mitigation.throttle.keep-one-in", 4));
        this.throttleRecoverWindows = Math.max(1, plugin.getConfig().getInt(
                "guardian.soft-mitigation.throttle.recover-after-windows", 3));
        for (String s : plugin.getConfig().getStringList(
                "guardian.soft-mitigation.throttle.never-throttle-events")) {
            neverThrottle.add(s);
        }

        this.breakerEnabled = plugin.getConfig().getBoolean(
                "guardian.soft-mitigation.circuit-breaker.enabled", true);
        // Lower bounds: at least 5 errors in a row and at least 5 seconds of pause.
        this.breakerConsecutiveErrors = Math.max(5, plugin.getConfig().getInt(
                "guardian.soft-mitigation.circuit-breaker.consecutive-errors", 50));
        this.breakerRetrySeconds = Math.max(5L, plugin.getConfig().getLong(
                "guardian.soft-mitigation.circuit-breaker.retry-after-seconds", 60L));

        this.taskLeakEnabled = plugin.getConfig().getBoolean("guardian.task-leak.enabled", true);
        this.taskCheckSeconds = Math.max(10, plugin.getConfig().getInt("guardian.task-leak.check-seconds", 30));
        this.taskMinTasks = plugin.getConfig().getInt("guardian.task-leak.min-tasks", 120);
        this.taskConsecutiveGrowth = plugin.getConfig().getInt("guardian.task-leak.consecutive-growth", 4);
    }

    public void start() {
        // When disabled nothing is registered or scheduled, so the snapshot stays empty and no
        // timer runs.
        if (!enabled) return;
        // Plugin-level event registratie geeft ons lifecycle hooks (Enable/Disable).
        Bukkit.getPluginManager().registerEvents(this, plugin);
        // Geef overige plugins hun enable-events eerst voor we wrappen.
        new BukkitRunnable() {
            @Override public void run() {
                wrapAll();
            }
        }.runTask(plugin);

        // At 20 ticks per second the default 60-second window gives a 1200-tick period; the first
        // roll also waits one full window.
        long ticks = windowSeconds * 20L;
        new BukkitRunnable() {
            @Override public void run() {
                rollWindow();
            }
        }.runTaskTimer(plugin, ticks, ticks);

        if (taskLeakEnabled) {
            long checkTicks = taskCheckSeconds * 20L;
            new BukkitRunnable() {
                @Override public void run() {
                    checkTaskLeaks();
                }
            }.runTaskTimer(plugin, checkTicks, checkTicks);
        }

        plugin.getLogger().info(plugin.getLangManager()
                .logMsg("log.guardian-active", "window", String.valueOf(windowSeconds)));
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Replaces each listener in every handler list with a TimedListener, skipping our own
     * listeners and ones already wrapped, so the repeated calls from onPluginEnable wrap only
     * listeners that are new.
     */
    private void wrapAll() {
        int n = 0;
        // The collection of handler lists is copied so the loop walks a fixed set.
        for (HandlerList h : new ArrayList<HandlerList>(HandlerList.getHandlerLists())) {
            for (RegisteredListener rl : h.getRegisteredListeners()) {
                if (rl instanceof TimedListener) continue;
                // Sla listeners van onze eigen plugin over
                if (rl.getPlugin() == plugin) continue;
                // The wrapper copies the delegate's priority and ignore-cancelled flag, so it
                // takes the delegate's place in dispatch order.
                TimedListener tl = new TimedListener(rl, plugin,
                        breakerEnabled ? breakerConsecutiveErrors : 0,
                        breakerRetrySeconds * 1000L);
                // Vervang door onze wrapper, zodat events via onze callEvent override lopen.
                h.unregister(rl);
                h.register(tl);
                // Remembering the list is what lets purgeFor, quarantine and unwrapAll unregister
                // this wrapper later.
                wrappers.put(tl, h);
                n++;
            }
        }
        if (n > 0) {
            plugin.getLogger().info(plugin.getLangManager()
                    .logMsg("log.guardian-instrumented", "count", String.valueOf(n)));
        }
    }

    /**
     * Registers each wrapped and each quarantined delegate back into its list, but only while its
     * plugin is enabled, then forgets all wrappers, quarantines, calm counts and the snapshot.
     * Quarantined wrappers need no unregister here because quarantine already removed them.
     */
    public void unwrapAll() {
        for (Map.Entry<TimedListener, HandlerList> e : wrappers.entrySet()) {
            TimedListener tl = e.getKey();
            HandlerList h = e.getValue();
            h.unregister(tl);
            if (tl.getPlugin() != null && tl.getPlugin().isEnabled()) {
                h.register(tl.getDelegate());
            }
        }
        for (Map.Entry<TimedListener, HandlerList> e : quarantined.entrySet()) {
            if (e.getKey().getPlugin() != null && e.getKey().getPlugin().isEnabled()) {
                e.getValue().register(e.getKey().getDelegate());
            }
        }
        wrappers.clear();
        quarantined.clear();
        throttleCalm.clear();
        snapshot = new ArrayList<Entry>();
    }

    /**
     * Drops the bookkeeping for one plugin: its active wrappers are unregistered from their lists,
     * its quarantined ones are only forgotten because they are no longer registered. No delegate
     * is registered again here.
     */
    private void purgeFor(Plugin p) {
        Iterator<Map.Entry<TimedListener, HandlerList>> it = wrappers.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<TimedListener, HandlerList> e = it.next();
            if (e.getKey().getPlugin() == p) {
                e.getValue().unregister(e.getKey());
                throttleCalm.remove(e.getKey());
                it.remove();
            }
        }
        Iterator<Map.Entry<TimedListener, HandlerList>> qit = quarantined.entrySet().iterator();
        while (qit.hasNext()) {
            Map.Entry<TimedListener, HandlerList> e = qit.next();
            if (e.getKey().getPlugin() == p) {
                throttleCalm.remove(e.getKey());
                qit.remove();
            }
        }
    }

    @EventHandler
    public void onPluginEnable(PluginEnableEvent e) {
        if (e.getPlugin() == plugin) return;
        // Old wrappers of the plugin are removed first, so wrappers never keeps stale entries for
        // it; wrapAll then wraps the listeners it has now, along with any other unwrapped ones.
        purgeFor(e.getPlugin());
        wrapAll();
    }

    @EventHandler
    public void onPluginDisable(PluginDisableEvent e) {
        if (e.getPlugin() == plugin) return;
        purgeFor(e.getPlugin());
    }

    /**
     * Runs once per window on the scheduler: draining resets every wrapper's counters, so each
     * window is measured from zero.
     */
    private void rollWindow() {
        Map<String, long[]> byPlugin = new HashMap<String, long[]>();
        Map<String, Long> worstByPlugin = new HashMap<String, Long>();
        Map<String, TimedListener> worstTimedByPlugin = new HashMap<String, TimedListener>();
        Set<String> touchedThrottle = new HashSet<String>();
        Set<String> touchedBreaker = new HashSet<String>();
        List<TimedListener> toQuarantine = new ArrayList<TimedListener>();

        for (TimedListener tl : wrappers.keySet()) {
            long ns = tl.drainTimeNanos();
            int err = tl.drainErrors();
            long skipped = tl.drainSkipped();
            // Integer division truncates: 1,999,999 ns counts as 1 ms, and anything under 1 ms as
            // 0.
            long ms = ns / 1_000_000L;

            String pluginName = tl.getPlugin() == null ? "?" : tl.getPlugin().getName();
            // A listener with no time, errors or skips is still counted while throttled or paused,
            // so a plugin whose events are all being skipped still shows up.
            if (ns > 0 || err > 0 || skipped > 0 || tl.getThrottle() > 0 || tl.isBreakerOpen()) {
                long[] cur = byPlugin.get(pluginName);
                if (cur == null) {
                    // Slots: 0 = nanoseconds, 1 = errors, 2 = skipped events.
                    cur = new long[3];
                    byPlugin.put(pluginName, cur);
                }
                cur[0] += ns;
                cur[1] += err;
                cur[2] += skipped;
                Long worst = worstByPlugin.get(pluginName);
                // The listener with the most time names the plugin's worst event; on a tie the
                // first one met stays.
                if (worst == null || ns > worst) {
                    worstByPlugin.put(pluginName, ns);
                    worstTimedByPlugin.put(pluginName, tl);
                }
            }

            // Per-listener throttle beslissing
            handleThrottle(tl, ms, pluginName);
            if (tl.getThrottle() > 0) touchedThrottle.add(pluginName);
            if (tl.isBreakerOpen()) touchedBreaker.add(pluginName);

            // Candidates are only collected here and quarantined after the loop, because
            // quarantine removes entries from wrappers while this loop iterates it.
            if (autoQuarantine && ms >= quarantineListenerMs) {
                toQuarantine.add(tl);
            }
        }

        List<Entry> entries = new ArrayList<Entry>();
        for (Map.Entry<String, long[]> e : byPlugin.entrySet()) {
            // Converted from the summed nanoseconds, so several sub-millisecond listeners of one
            // plugin still add up.
            long ms = e.getValue()[0] / 1_000_000L;
            int errors = (int) e.getValue()[1];
            Entry ent = new Entry();
            ent.plugin = e.getKey();
            ent.ms = ms;
            ent.errors = errors;
            ent.skipped = e.getValue()[2];
            ent.throttled = touchedThrottle.contains(e.getKey());
            ent.paused = touchedBreaker.contains(e.getKey());

            TimedListener worstT = worstTimedByPlugin.get(e.getKey());
            ent.worstEvent = worstT == null ? "?" : worstT.getEventName();
            entries.add(ent);

            // Example: a limit of 1500 and a plugin total of 1620 ms sends one notice naming its
            // worst event.
            if (warnMsPerWindow > 0 && ms >= warnMsPerWindow) {
                plugin.getLangManager().notifyLocalized("syvilor.notify",
                        "guardian.heavy", "plugin", ent.plugin, "ms", String.valueOf(ms),
                        "event", ent.worstEvent);
            }
            if (errorsWarnPerWindow > 0 && errors >= errorsWarnPerWindow) {
                plugin.getLangManager().notifyLocalized("syvilor.notify",
                        "guardian.errors", "plugin", ent.plugin, "count", String.valueOf(errors));
            }
        }
        Collections.sort(entries, new Comparator<Entry>() {
            public int compare(Entry a, Entry b) {
                return Long.compare(b.ms, a.ms);
            }
        });
        // Only the eight plugins with the most time are kept; the copy detaches the result from
        // the longer list.
        if (entries.size() > 8) entries = new ArrayList<Entry>(entries.subList(0, 8));
        snapshot = entries;

        for (TimedListener tl : toQuarantine) quarantine(tl);
    }

    /**
     * An unthrottled listener whose window time reaches throttleMsPerWindow, and whose event is
     * not in neverThrottle, is throttled; a throttled one needs throttleRecoverWindows windows in
     * a row under half the limit. With limit 1000 and 3 windows: times 300, 450, 200 lift the
     * throttle at the third; 300, 700, 200 reset the count at 700. The time measured covers only
     * events that were passed through.
     */
    private void handleThrottle(TimedListener tl, long ms, String pluginName) {
        if (!throttleEnabled) return;
        if (tl.getThrottle() == 0) {
            if (ms >= throttleMsPerWindow && !neverThrottle.contains(tl.getEventName())) {
                tl.setThrottle(throttleKeepOneIn);
                throttleCalm.put(tl, 0);
                plugin.getLangManager().notifyLocalized("syvilor.notify",
                        "guardian.throttle", "plugin", pluginName, "event", tl.getEventName(),
                        "n", String.valueOf(throttleKeepOneIn));
            }
        } else {
            // Herstelgedrag: listener moet throttleRecoverWindows aaneengesloten
            // rustige vensters hebben voordat throttle wordt opgeheven.
            if (ms < throttleMsPerWindow / 2) {
                Integer calm = throttleCalm.get(tl);
                int c = (calm == null ? 0 : calm) + 1;
                if (c >= throttleRecoverWindows) {
                    tl.clearThrottle();
                    throttleCalm.remove(tl);
                    plugin.getLangManager().notifyLocalized("syvilor.notify",
                            "guardian.throttle-off", "plugin", pluginName, "event", tl.getEventName());
                } else {
                    throttleCalm.put(tl, c);
                }
            } else {
                throttleCalm.put(tl, 0);
            }
        }
    }

    /**
     * Unregistering the wrapper stops its events from reaching the delegate at all; a listener
     * already gone from wrappers, for example after a purge, is ignored.
     */
    private void quarantine(TimedListener tl) {
        HandlerList h = wrappers.remove(tl);
        if (h == null) return;
        h.unregister(tl);
        throttleCalm.remove(tl);
        quarantined.put(tl, h);
        String pluginName = tl.getPlugin() == null ? "?" : tl.getPlugin().getName();
        plugin.getLangManager().notifyLocalized("syvilor.notify", "guardian.quarantine",
                "event", tl.getEventName(), "plugin", pluginName);
    }

    /**
     * Registers the quarantined wrappers of still-enabled plugins again and returns how many;
     * wrappers of disabled or missing plugins are dropped when the map is cleared.
     */
    public int restoreQuarantined() {
        int n = 0;
        for (Map.Entry<TimedListener, HandlerList> e : quarantined.entrySet()) {
            TimedListener tl = e.getKey();
            if (tl.getPlugin() != null && tl.getPlugin().isEnabled()) {
                e.getValue().register(tl);
                wrappers.put(tl, e.getValue());
                n++;
            }
        }
        quarantined.clear();
        return n;
    }

    /** Wis alle actieve throttles en breaker-pauzes zonder te wachten op de window-roll. */
    public int clearMitigations() {
        // Each cleared throttle and each reset breaker is counted separately, so a listener with
        // both adds 2.
        int n = 0;
        for (TimedListener tl : wrappers.keySet()) {
            if (tl.getThrottle() > 0) { tl.clearThrottle(); n++; }
            if (tl.resetBreaker()) n++;
        }
        throttleCalm.clear();
        return n;
    }

    /**
     * The list built by the last window roll; the next roll replaces it rather than changing it.
     */
    public List<Entry> getSnapshot() {
        return snapshot;
    }

    /**
     * One line per quarantined listener as plugin name and event name, with "?" for a missing
     * plugin or an event never seen.
     */
    public List<String> describeQuarantined() {
        List<String> out = new ArrayList<String>();
        for (TimedListener tl : quarantined.keySet()) {
            String pluginName = tl.getPlugin() == null ? "?" : tl.getPlugin().getName();
            out.add(pluginName + " (" + tl.getEventName() + ")");
        }
        return out;
    }

    /** Snapshot van meest recente telling van actieve plugin-taken per owner. */
    public List<String> topTaskCounts(int limit) {
        // Reads the map published by the last leak check, which is replaced rather than changed
        // afterwards.
        List<Map.Entry<String, Integer>> entries = new ArrayList<Map.Entry<String, Integer>>(lastTaskCounts.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<String, Integer>>() {
            public int compare(Map.Entry<String, Integer> a, Map.Entry<String, Integer> b) {
                return Integer.compare(b.getValue(), a.getValue());
            }
        });
        List<String> out = new ArrayList<String>();
        for (Map.Entry<String, Integer> e : entries) {
            // A limit of zero or less gives an empty list.
            if (out.size() >= limit) break;
            out.add(e.getKey() + ": " + e.getValue());
        }
        return out;
    }

    /**
     * Counts pending scheduler tasks per owner plugin, leaving out our own, and compares each
     * count with the previous check. A plugin is growing when it has at least taskMinTasks tasks
     * and more than last time; after taskConsecutiveGrowth growing checks in a row it is reported,
     * at most once per five minutes. With min 120 and 4 checks: 130, 140, 145, 150 warns at the
     * fourth; 130, 140, 140 resets the streak to 0.
     */
    private void checkTaskLeaks() {
        Map<String, Integer> current = new HashMap<String, Integer>();
        for (BukkitTask t : Bukkit.getScheduler().getPendingTasks()) {
            Plugin owner = t.getOwner();
            if (owner == null || owner == plugin) continue;
            String name = owner.getName();
            Integer cur = current.get(name);
            current.put(name, cur == null ? 1 : cur + 1);
        }
        // A plugin with no pending tasks this check breaks its streak too.
        growthStreak.keySet().retainAll(current.keySet());
        for (Map.Entry<String, Integer> e : current.entrySet()) {
            String name = e.getKey();
            int count = e.getValue();
            Integer prev = previousTaskCounts.get(name);
            // A plugin not seen last time counts from 0, so its first check already counts as
            // growth if it is at or above the minimum.
            int previous = (prev == null) ? 0 : prev;
            boolean growing = count >= taskMinTasks && count > previous;
            if (growing) {
                Integer s = growthStreak.get(name);
                int streak = (s == null ? 0 : s) + 1;
                growthStreak.put(name, streak);
                if (streak >= taskConsecutiveGrowth) {
                    // Waarschuw max één keer per 5 min per plugin.
                    Long last = lastLeakWarn.get(name);
                    long now = System.currentTimeMillis();
                    if (last == null || now - last > 5 * 60_000L) {
                        lastLeakWarn.put(name, now);
                        plugin.getLangManager().notifyLocalized("syvilor.notify",
                                "guardian.task-leak", "plugin", name, "count", String.valueOf(count));
                    }
                }
            } else {
                growthStreak.put(name, 0);
            }
        }
        // The previous counts are replaced as a whole, so a plugin with no pending tasks this time
        // starts again from 0.
        previousTaskCounts.clear();
        previousTaskCounts.putAll(current);
        // Published only after all comparisons, so topTaskCounts reads a complete map.
        lastTaskCounts = current;
    }

    /**
     * One plugin's row in the window snapshot: summed listener time in ms, errors, skipped events,
     * its worst event name, and whether any of its listeners was throttled or paused at the roll.
     */
    public static class Entry {
        public String plugin;
        public long ms;
        public int errors;
        public long skipped;
        public String worstEvent;
        public boolean throttled;
        public boolean paused;
    }
}
