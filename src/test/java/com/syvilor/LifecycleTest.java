/*
 * Checks what starting, reloading and stopping SyviLor leave on disk, in the scheduler and in the
 * handler lists. One test starts with no config at all, stops, edits a language file and starts
 * again to see the edit kept. The other counts SyviLor's tasks and listeners around a reload to
 * show nothing is registered twice.
 */
package com.syvilor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.event.HandlerList;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.scheduler.BukkitTask;
import org.junit.jupiter.api.Test;

/** Jobs 1 and 15: start, the files written, reload and stop. */
class LifecycleTest extends ServerTest {

    @Test
    void startWritesFilesAndStopLeavesNothingBehind() throws Exception {
        // startAsIs writes no config.yml first, so the plugin must create its files itself.
        startAsIs();
        File data = new File(folder, "plugins/SyviLor");
        assertTrue(new File(data, "config.yml").isFile());
        assertTrue(new File(data, "lang/es.yml").isFile());
        assertTrue(output().contains("Languages loaded: [en, es]"));
        assertTrue(output().contains("Detected server version 26.2"));
        assertTrue(output().contains("SyviLor enabled on"));
        assertTrue(run("lag").contains("[SyviLor] Commands:"));

        run("stop");
        assertTrue(output().contains("[INFO] [SyviLor] SyviLor disabled."));
        // No task of any owner is pending after stop.
        assertEquals(0, server.getScheduler().getPendingTasks().size());
        for (HandlerList list : HandlerList.getHandlerLists()) {
            for (RegisteredListener listener : list.getRegisteredListeners()) {
                assertNotEquals("SyviLor", listener.getPlugin().getName());
            }
        }

        // An edited language file is kept on the next start.
        Path english = new File(data, "lang/en.yml").toPath();
        // The quoted help heading is replaced in place; the next start must read this file and not
        // overwrite it.
        Files.writeString(english, Files.readString(english).replace("'&eCommands:'", "'Edited help'"));
        startAsIs();
        assertTrue(run("lag").contains("[SyviLor] Edited help"));
    }

    private int tasksAndListenersOfSyviLor() {
        int count = 0;
        for (BukkitTask task : server.getScheduler().getPendingTasks()) {
            // Compares by identity with the instance the server enabled.
            if (task.getOwner() == plugin) count++;
        }
        for (HandlerList list : HandlerList.getHandlerLists()) {
            for (RegisteredListener listener : list.getRegisteredListeners()) {
                if (listener.getPlugin() == plugin) count++;
            }
        }
        return count;
    }

    @Test
    void reloadAppliesEditedConfigInNewLanguageWithoutDoubling() throws Exception {
        start("");
        run("join Bob en_us");
        ticks(40);
        // The baseline is taken after a join and some ticks, so it already includes what the
        // plugin starts at that point.
        int before = tasksAndListenersOfSyviLor();
        // The whole config is replaced, so the closed-port update URL that start adds must be
        // written again here.
        Files.writeString(new File(folder, "plugins/SyviLor/config.yml").toPath(),
                "lang:\n  default: es\nclear-lag:\n  interval-seconds: 100\n"
                + "update-checker:\n  check-url: http://localhost:9/latest\n");
        assertHas(run("lag reload"), "[SyviLor] Configuración e idiomas recargados.");
        ticks(20);
        assertEquals(before, tasksAndListenersOfSyviLor());
        // Twenty ticks after the reload are one second, so the 100 s interval reads 99 s.
        assertHas(run("lag tps"), "Próxima limpieza en 99 s");
        // A player who joined before the reload keeps the language of their client.
        assertHas(run("as Bob lag"), "[to Bob] [SyviLor] Commands:");
    }
}
