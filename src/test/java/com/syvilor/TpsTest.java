/*
 * Slows real ticks with tickdelay so that measured TPS drops, then checks the low-TPS action and
 * the adaptive stress controller. tickUntil drives ticks until the expected notice appears.
 */
package com.syvilor;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

/** Jobs 19 and 20: the low-TPS action and the adaptive controller, with real delays lowering TPS. */
class TpsTest extends ServerTest {

    @Test
    void lowTpsNotifiesCleansAndThenCoolsDown() throws Exception {
        start("tps:\n  auto-action:\n    threshold: 18.0\n    consecutive-checks: 2\nadaptive:\n  enabled: false\n");
        run("join Bob en_us op");
        run("spawn world 0 64 0 ARROW 3");
        ticks(20);
        run("tickdelay 60");
        ticks(20);
        // One low check is not enough with consecutive-checks 2.
        assertFalse(output().contains("TPS is low"));
        String out = tickUntil("Cleanup done");
        assertHas(out, "[to Bob] [SyviLor] TPS is low (",
                "[to Bob] [SyviLor] Cleanup done: 3 entities removed.");
        // The action's cleanup restarted the countdown.
        assertHas(run("lag tps"), "Next cleanup in 299 s");
        int from = output().length();
        ticks(40);
        // The cooldown keeps the warning from repeating in the next 40 ticks.
        assertFalse(output().substring(from).contains("TPS is low"));
    }

    @Test
    void stressRisesWithLowTpsTightensLimitsAndFallsAfter() throws Exception {
        start("adaptive:\n  attack-per-second: 0.5\n  release-per-second: 0.5\ntps:\n  auto-action:\n    enabled: false\n"
                + "mob-limiter:\n  max-per-chunk: 10\nredstone-limiter:\n  max-updates-per-chunk: 100\n");
        run("join Bob en_us op");
        ticks(20);
        run("tickdelay 120");
        assertHas(tickUntil("under stress"), "[to Bob] [SyviLor] Server under stress (50%): limits tightened.");
        // At 50% stress the mob factor is 0.70 and the redstone factor 0.63.
        assertHas(run("lag tps"), "Adaptive stress: 50% (mob factor 0.70, redstone factor 0.63)");
        assertHas(tickUntil("moved the next cleanup"), "Adaptive mode moved the next cleanup up to 30 seconds.");
        run("tickdelay 0");
        assertHas(run("lag tps"), "Adaptive stress: 100% (mob factor 0.40, redstone factor 0.25)", "Next cleanup in 30 s");
        // At 100% stress the cap of 10 times 0.40 gives 4 spawned and 6 cancelled.
        assertHas(run("spawn world 0 64 0 ZOMBIE 10"), "spawned 4, cancelled 6");
        // The budget of 100 times 0.25 gives 25 changed, so 5 of 30 are held.
        assertHas(run("redstone world 0 1 0 30"), "25 changed, 5 held");
        assertHas(tickUntil("back to normal"), "[to Bob] [SyviLor] Server stress is back to normal: limits relaxed.");
    }
}
