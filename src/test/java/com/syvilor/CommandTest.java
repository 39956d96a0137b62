/*
 * Drives the /lag command through console lines and checks the text each line prints back. Each
 * test starts its own server with a small config, joins players, spawns entities and advances
 * ticks. Then it asserts substrings of the output; the counts in those substrings are traced
 * below.
 */
package com.syvilor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

/** Jobs 2-6, 16 and 17: the /lag subcommands, their completion and their permissions. */
class CommandTest extends ServerTest {

    @Test
    void unknownSubcommandShowsHelp() throws Exception {
        start("");
        assertHas(run("lag nonsense"), "[SyviLor] Commands:", "/lag clear [radius]", "/lag reload");
    }

    @Test
    void tpsReportsRatesMemoryAndNextCleanup() throws Exception {
        start("");
        // Forty ticks are two seconds at 20 TPS, so a countdown that restarts at 300 s (as the
        // clear test shows) reads 298 s.
        ticks(40);
        assertHas(run("lag tps"), "TPS now: 20.0", "Averages 1m / 5m / 15m: 20.0 / 20.0 / 20.0", "Memory: ",
                "Adaptive stress: 0% (mob factor 1.00, redstone factor 1.00)", "Next cleanup in 298 s");
    }

    @Test
    void statusCountsEachWorld() throws Exception {
        start("");
        run("join Bob en_us op");
        run("spawn world 0 64 0 ZOMBIE 2");
        run("spawn world 0 64 0 COW");
        // x=40 lies in chunk 2, so the world spans 2 chunks; 5 entities are Bob, two zombies, the
        // cow and the item, of which 3 are mobs and 2 hostile.
        run("spawn world 40 64 0 ITEM:STONE:1");
        assertHas(run("lag status"), "world: 2 chunks, 5 entities, 1 items, 3 mobs, 2 hostile",
                "world_nether: 0 chunks, 0 entities, 0 items, 0 mobs, 0 hostile");
    }

    @Test
    void clearRemovesLooseEntitiesEverywhereAndRestartsCountdown() throws Exception {
        start("");
        run("join Bob en_us");
        // Of these five, the item, orb and arrow are removed; with the nether dirt item that makes
        // the 4 removed entities.
        for (String type : new String[] {"ITEM:STONE:1", "EXPERIENCE_ORB", "ARROW", "ZOMBIE", "COW"}) {
            run("spawn world 0 64 0 " + type);
        }
        run("spawn world_nether 0 64 0 ITEM:DIRT:3");
        // Sixty ticks run the countdown down first, so the later "300 s" shows it was restarted by
        // the clear.
        ticks(60);
        assertHas(run("lag clear"), "[SyviLor] Cleanup done: 4 entities removed.",
                "[to Bob] [SyviLor] Cleanup done: 4 entities removed.");
        assertHas(run("lag tps"), "Next cleanup in 300 s");
        // Monsters stay while clear-lag.remove.monsters is off; animals and players always stay.
        assertHas(run("lag status"), "world: 1 chunks, 3 entities, 0 items, 2 mobs, 1 hostile");
    }

    @Test
    void cleanerKeepsNamedItemsAndNamedMonsters() throws Exception {
        // With monsters removable, the two unnamed zombies and the dirt at x=9 go (3 removed),
        // while the named zombie and named stone stay.
        start("clear-lag:\n  remove:\n    monsters: true\n");
        run("spawn world 0 64 0 ZOMBIE 2");
        run("spawn world 0 64 0 ZOMBIE 1 NATURAL Bobby");
        run("spawn world 0 64 0 ITEM:STONE:1 1 NATURAL Named stone");
        run("spawn world 9 64 0 ITEM:DIRT:1");
        assertHas(run("lag clear"), "Cleanup done: 3 entities removed.");
        assertHas(run("lag status"), "world: 1 chunks, 2 entities, 1 items, 1 mobs, 1 hostile");
    }

    @Test
    void clearAroundPlayerValidatesAndClampsRadius() throws Exception {
        start("clear-lag:\n  command:\n    max-radius: 50\n");
        run("join Bob en_us op");
        // From Bob's position, radius 20 reaches only the arrow at 10, and the clamped radius 50
        // reaches the one at 30; the arrow at 100 and the nether arrow are never reached.
        for (int x : new int[] {10, 30, 100}) run("spawn world " + x + " 64 0 ARROW");
        run("spawn world_nether 5 64 0 ARROW");
        assertHas(run("as Bob lag clear 20"), "[to Bob] [SyviLor] Removed 1 entities within 20 blocks.");
        assertHas(run("as Bob lag clear 1000"), "Radius limited to the maximum of 50 blocks.",
                "Removed 1 entities within 50 blocks.");
        assertHas(run("as Bob lag clear abc"), "Invalid radius: abc.");
        assertHas(run("as Bob lag clear 0"), "Invalid radius: 0.");
        // The console has no position, so a radius clear is refused.
        assertHas(run("lag clear 10"), "[SyviLor] Only a player can clear around a radius.");
        assertHas(run("lag status"), "world: 3 chunks, 2 entities", "world_nether: 1 chunks, 1 entities");
    }

    @Test
    void tabCompletesSubcommandsRadiiAndRestore() throws Exception {
        start("");
        // "st" matches both status and stats, listed in that order.
        assertEquals("status stats", run("tab lag st").trim());
        assertEquals("clear", run("tab lag cl").trim());
        // The trailing space asks for the radius argument, which is offered as fixed suggestions.
        assertEquals("16 32 64 128 256", run("tab lag clear ").trim());
        assertEquals("restore", run("tab lag plugins ").trim());
    }

    @Test
    void everySubcommandNeedsItsPermission() throws Exception {
        start("");
        run("join Ana en_us");
        run("join Bob en_us op");
        // Ana is not op and Bob is; the subcommand name is the failure message of assertFalse, so
        // a failure names the subcommand that leaked its answer.
        for (String sub : new String[] {"tps", "status", "stats", "plugins", "clear", "update", "reload"}) {
            assertHas(run("as Ana lag " + sub), "[to Ana] [SyviLor] You do not have permission to do that.");
            assertFalse(run("as Bob lag " + sub).contains("permission"), sub);
        }
    }
}
