/*
 * Exercises the automatic cleaner and the mob, item-merge, redstone and hopper limiters. Each test
 * spawns entities or fires block events through console lines and reads back the counts they
 * print.
 */
package com.syvilor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.junit.jupiter.api.Test;

/** Jobs 18 and 21-24: the automatic clear and the mob, item-merge, redstone and hopper limiters. */
class LimiterTest extends ServerTest {

    @Test
    void automaticClearWarnsThenCleans() throws Exception {
        start("clear-lag:\n  interval-seconds: 10\n  warnings: [5, 3]\n");
        run("spawn world 0 64 0 ITEM:STONE:1");
        // Only output printed during the following ticks is searched.
        int from = output().length();
        ticks(200);
        String out = output().substring(from);
        assertHas(out, "cleared in 5 seconds", "cleared in 3 seconds", "Cleanup done: 1 entities removed.");
        // The last warning must come before the cleanup itself.
        assertEquals(true, out.indexOf("in 3 seconds") < out.indexOf("Cleanup done"));
    }

    @Test
    void mobCapCountsMobsOnlyPerChunkAndSpawnersBySameType() throws Exception {
        start("mob-limiter:\n  max-per-chunk: 3\n  spawner:\n    max-in-radius: 2\n");
        run("join Bob en_us");
        // The armor stands do not count toward the mob cap, so 3 of 5 zombies fit in chunk 0.
        run("spawn world 0 64 0 ARMOR_STAND 2");
        assertHas(run("spawn world 1 64 1 ZOMBIE 5"), "spawned 3, cancelled 2");
        // x=20 is chunk 1, which has its own count.
        assertHas(run("spawn world 20 64 1 ZOMBIE"), "spawned 1, cancelled 0");
        // A cow with the CUSTOM reason is spawned even though chunk 0 is at its cap.
        assertHas(run("spawn world 1 64 1 COW 1 CUSTOM"), "spawned 1, cancelled 0");
        // Spawner spawns are limited to 2 of the same type in the radius; a cow of another type is
        // not counted against them.
        assertHas(run("spawn world 100 64 100 SKELETON 4 SPAWNER"), "spawned 2, cancelled 2");
        assertHas(run("spawn world 100 64 100 COW 1 SPAWNER"), "spawned 1, cancelled 0");
    }

    @Test
    void similarItemsMergeWithinMaxStack() throws Exception {
        start("");
        run("spawn world 0 64 0 ITEM:ENDER_PEARL:6 4");
        run("spawn world 0 64 0 ITEM:DIAMOND_SWORD:1 2");
        run("spawn world 50 64 0 ITEM:STONE:10 3");
        run("spawn world 50 64 0 ITEM:STONE:10 1 NATURAL Named");
        ticks(1);
        // Pearls of 6 merge in pairs to 12, and 12 cannot take another 6 under a stack of 16; the
        // swords stack to 1 and stay apart. Three stones of 10 merge to 30, while the named stone
        // stays at 10.
        assertEquals("[1, 1, 10, 12, 12, 30]", amounts().toString());
    }

    private List<Integer> amounts() {
        List<Integer> amounts = new ArrayList<>();
        for (Entity entity : server.getWorlds().get(0).getEntities()) {
            // The cast holds because only items were spawned in this world.
            amounts.add(((Item) entity).getItemStack().getAmount());
        }
        Collections.sort(amounts);
        return amounts;
    }

    @Test
    void redstonePastBudgetIsHeldWithOneWarningPerChunk() throws Exception {
        start("redstone-limiter:\n  max-updates-per-chunk: 25\n");
        String out = run("redstone world 1 1 1 30");
        assertHas(out, "25 changed, 5 held");
        // Counts the occurrences of the warning: one per chunk, however many updates are held.
        assertEquals(1, out.split("Redstone limited in chunk world;0;0", -1).length - 1);
        // x=40 is a different chunk with its own budget.
        assertHas(run("redstone world 40 1 1 3"), "3 changed, 0 held");
        ticks(100);
        // After 100 ticks the budget of chunk 0 is free again.
        assertHas(run("redstone world 1 1 1"), "1 changed, 0 held");
    }

    @Test
    void hopperWaitsForItsCooldown() throws Exception {
        start("hopper-limiter:\n  enabled: true\n  transfer-cooldown-ticks: 16\n");
        assertHas(run("hopper world 1 1 1"), "moved");
        assertHas(run("hopper world 1 1 1"), "blocked");
        assertHas(run("hopper world 2 1 1"), "moved");
        ticks(16);
        assertHas(run("hopper world 1 1 1"), "moved");
        // An admin sets the world's time back; the cooldown still ends 16 ticks later.
        Field fullTime = World.class.getDeclaredField("fullTime");
        fullTime.setAccessible(true);
        fullTime.setLong(Bukkit.getWorlds().get(0), 0);
        // Sixteen ticks after the time reset the hopper must move again, so the cooldown cannot
        // follow the world's full time.
        ticks(16);
        assertHas(run("hopper world 1 1 1"), "moved");
    }
}
