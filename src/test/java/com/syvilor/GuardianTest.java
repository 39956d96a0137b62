/*
 * Enables a second plugin, NoisyPlugin, beside SyviLor and checks how the guardian times, reports,
 * throttles, pauses, quarantines and restores its listeners. NoisyPlugin's behaviour is set
 * through static fields that startWithNoisy writes before the server enables it, so each test
 * calls that first. The redstone and hopper console lines fire the two events its handlers take.
 * calls counts the redstone events that actually reached the handler, which shows how many the
 * guardian let through. The window is set to 10 s, so 200 ticks close one.
 */
package com.syvilor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syvilor.guardian.TimedListener;

import java.io.ByteArrayInputStream;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.junit.jupiter.api.Test;

/** Jobs 10-12: the plugin guardian over a second plugin, and /lag plugins [restore]. */
class GuardianTest extends ServerTest {

    /** A second plugin whose redstone listener is slow, whose hopper listener throws, and that adds tasks. */
    public static class NoisyPlugin extends JavaPlugin implements Listener {
        /**
         * Static so the test can set them before the server builds the instance from its main
         * class; volatile because the test thread changes them between events.
         */
        static volatile int sleepMillis;
        static volatile boolean failing;
        static volatile boolean leaking;
        static final AtomicInteger calls = new AtomicInteger();

        @Override
        public void onEnable() {
            Bukkit.getPluginManager().registerEvents(this, this);
            // Runs every tick; while leaking, each run schedules another timer with a delay far
            // beyond the test, so pending tasks grow by one per tick.
            new BukkitRunnable() {
                @Override
                public void run() {
                    if (leaking) new BukkitRunnable() {
                        @Override
                        public void run() {
                        }
                    }.runTaskTimer(NoisyPlugin.this, 1_000_000L, 1_000_000L);
                }
            }.runTaskTimer(this, 1, 1);
        }

        @EventHandler
        public void onRedstone(BlockRedstoneEvent event) throws InterruptedException {
            calls.incrementAndGet();
            // The sleep makes each redstone event cost about sleepMillis in this listener, e.g. 4
            // events at 10 ms give the "took 4x ms" report.
            Thread.sleep(sleepMillis);
        }

        @EventHandler
        public void onMove(InventoryMoveItemEvent event) {
            // The thrown exception surfaces as "Could not pass event" in the output and counts as
            // a listener error.
            if (failing) throw new IllegalStateException("broken");
        }
    }

    private void startWithNoisy(String configYaml, int sleepMillis, boolean failing, boolean leaking) throws Exception {
        NoisyPlugin.sleepMillis = sleepMillis;
        NoisyPlugin.failing = failing;
        NoisyPlugin.leaking = leaking;
        NoisyPlugin.calls.set(0);
        // configYaml continues under the guardian key, so callers indent it by two spaces.
        start("guardian:\n  window-seconds: 10\n" + configYaml);
        // The plugin.yml is built inline, with main pointing at the nested class, and loaded with
        // the test's class loader.
        server.enable(new ByteArrayInputStream(("name: Noisy\nversion: '1'\nmain: " + NoisyPlugin.class.getName())
                .getBytes()), getClass().getClassLoader());
        // Two matches the two handlers of NoisyPlugin.
        assertHas(output(), "Plugin guardian timing 2 listeners.");
    }

    /**
     * True while a Noisy listener is registered as a TimedListener, i.e. while the guardian's
     * wrappers are in place.
     */
    private static boolean noisyWrapped() {
        for (HandlerList list : HandlerList.getHandlerLists()) {
            for (RegisteredListener listener : list.getRegisteredListeners()) {
                if (listener.getPlugin().getName().equals("Noisy") && listener instanceof TimedListener) return true;
            }
        }
        return false;
    }

    @Test
    void reportListsCostWorstEventErrorsAndNotices() throws Exception {
        // Four redstone events at 10 ms give about 40 ms, over the 30 ms warning; three failing
        // hopper events meet the error warning of 3.
        startWithNoisy("  warn-ms-per-window: 30\n  errors:\n    warn-per-window: 3\n", 10, true, false);
        run("join Bob en_us op");
        run("redstone world 1 1 1 4");
        for (int i = 0; i < 3; i++) assertHas(run("hopper world 1 1 1"), "Could not pass event InventoryMoveItemEvent");
        // Two hundred ticks end the 10 s window, which is when the notices and report figures
        // appear.
        ticks(200);
        assertHas(output(), "[to Bob] [SyviLor] Noisy took 4", "in listeners this window (worst: BlockRedstoneEvent).",
                "[to Bob] [SyviLor] Noisy threw 3 errors in listeners this window.");
        assertHas(run("lag plugins"), "1. Noisy: 4", "ms, worst BlockRedstoneEvent, errors 3");
    }

    @Test
    void breakerPausesAfterConsecutiveErrorsAndRetriesLater() throws Exception {
        startWithNoisy("  soft-mitigation:\n    circuit-breaker:\n      consecutive-errors: 5\n"
                + "      retry-after-seconds: 5\n", 0, true, false);
        // Five errors in a row reach consecutive-errors 5 and pause the listener.
        for (int i = 0; i < 5; i++) run("hopper world 1 1 1");
        assertHas(output(), "[WARNING] [SyviLor] Listener InventoryMoveItemEvent of Noisy paused for 5 s after repeated errors.");
        // While paused the handler is skipped, so no error is printed; that skip is the "skipped
        // 1" below.
        assertFalse(run("hopper world 1 1 1").contains("Could not pass"));
        ticks(200);
        assertHas(run("lag plugins"), "errors 5 [skipped 1] [paused]");
        NoisyPlugin.failing = false;
        // The retry is waited out with a real sleep and no ticks, then the next event runs the
        // listener again.
        Thread.sleep(5000);
        assertHas(run("hopper world 1 1 1"), "Listener InventoryMoveItemEvent of Noisy works again.");
    }

    @Test
    void throttleKeepsOneInNAndLiftsAfterCalmWindows() throws Exception {
        // Three events at 10 ms cost about 30 ms, over the 20 ms limit, so the listener is
        // throttled.
        startWithNoisy("  soft-mitigation:\n    throttle:\n      enabled: true\n      listener-ms-per-window: 20\n"
                + "      keep-one-in: 4\n      recover-after-windows: 2\n", 10, false, false);
        run("redstone world 1 1 1 3");
        ticks(200);
        assertHas(output(), "Noisy: BlockRedstoneEvent throttled to one event in 4.");
        assertHas(run("lag plugins"), "[throttled]");
        NoisyPlugin.sleepMillis = 0;
        run("redstone world 1 1 1 8");
        // The 3 earlier calls plus 2 of the 8 new events (one in 4) make 5.
        assertEquals(5, NoisyPlugin.calls.get());
        ticks(200);
        // One calm window is not enough with recover-after-windows 2.
        assertFalse(output().contains("lifted"));
        ticks(200);
        assertHas(output(), "Noisy: throttle on BlockRedstoneEvent lifted.");
        run("redstone world 1 1 1 4");
        // Once lifted, all 4 events pass: 5 + 4 = 9.
        assertEquals(9, NoisyPlugin.calls.get());
    }

    @Test
    void quarantineTakesListenerOutAndRestorePutsItBack() throws Exception {
        // Three events at 10 ms exceed the 20 ms limit, which triggers automatic quarantine.
        startWithNoisy("  quarantine:\n    auto: true\n    listener-ms-per-window: 20\n", 10, false, false);
        run("redstone world 1 1 1 3");
        ticks(200);
        assertHas(output(), "Noisy: listener for BlockRedstoneEvent quarantined.");
        assertHas(run("lag plugins"), "Quarantined: Noisy (BlockRedstoneEvent)");
        run("redstone world 1 1 1");
        // Quarantined, the listener gets nothing, so calls stays at 3.
        assertEquals(3, NoisyPlugin.calls.get());
        assertHas(run("lag plugins restore"), "Restored 1 listeners and cleared 0 mitigations.");
        run("redstone world 1 1 1");
        assertEquals(4, NoisyPlugin.calls.get());
    }

    @Test
    void taskLeakWarnsAfterConsecutiveGrowth() throws Exception {
        // The first 10 s check sees too little growth; a second consecutive rise is needed to
        // warn.
        startWithNoisy("  task-leak:\n    check-seconds: 10\n    min-tasks: 3\n    consecutive-growth: 2\n", 0, false, true);
        ticks(200);
        assertFalse(output().contains("keeps adding tasks"));
        ticks(200);
        assertHas(output(), "Noisy keeps adding tasks (");
        assertHas(run("lag plugins"), "Pending tasks: Noisy: ");
    }

    @Test
    void reloadAndStopGiveOriginalListenersBack() throws Exception {
        startWithNoisy("", 0, false, false);
        assertTrue(noisyWrapped());
        // Reload hands the original listeners back at once and wraps them again one tick later.
        run("lag reload");
        assertFalse(noisyWrapped());
        ticks(1);
        assertTrue(noisyWrapped());
        // Disabling SyviLor unwraps for good, and the one event reaches Noisy directly.
        server.disable(plugin);
        assertFalse(noisyWrapped());
        run("redstone world 1 1 1");
        assertEquals(1, NoisyPlugin.calls.get());
    }
}
