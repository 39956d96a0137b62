package com.syvilor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.event.HandlerList;
import org.bukkit.plugin.RegisteredListener;
import org.junit.jupiter.api.Test;

/** Job 1: start, the files written, and stop. */
class LifecycleTest extends ServerTest {

    @Test
    void startWritesFilesAndStopLeavesNothingBehind() throws Exception {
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
        assertEquals(0, server.getScheduler().getPendingTasks().size());
        for (HandlerList list : HandlerList.getHandlerLists()) {
            for (RegisteredListener listener : list.getRegisteredListeners()) {
                assertTrue(listener.getPlugin().getName().equals("SyviLor") == false);
            }
        }

        // An edited language file is kept on the next start.
        Path english = new File(data, "lang/en.yml").toPath();
        Files.writeString(english, Files.readString(english).replace("'&eCommands:'", "'Edited help'"));
        startAsIs();
        assertTrue(run("lag").contains("[SyviLor] Edited help"));
    }
}
