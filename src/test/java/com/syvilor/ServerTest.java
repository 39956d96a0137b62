package com.syvilor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Starts the stand-in server in-process with SyviLor taken from the test class path, sends it
 * console lines and reads what came back; ticks are advanced by the test.
 */
abstract class ServerTest {

    @TempDir
    File folder;
    StandInServer server;
    JavaPlugin plugin;
    /** The version plugin.yml gives SyviLor, or null for the build's. */
    String version;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    /**
     * Starts with this YAML as plugins/SyviLor/config.yml over the bundled defaults; the update
     * check goes to a closed port on loopback unless the YAML says where.
     */
    void start(String configYaml) throws Exception {
        File config = new File(folder, "plugins/SyviLor/config.yml");
        config.getParentFile().mkdirs();
        if (!configYaml.contains("update-checker:")) {
            // Without its own update-checker entry, the config points the check at port 9 on
            // loopback, which is closed.
            configYaml += "\nupdate-checker:\n  check-url: http://localhost:9/latest\n";
        }
        Files.writeString(config.toPath(), configYaml);
        startAsIs();
    }

    /** Starts with whatever files plugins/SyviLor/ holds now. */
    void startAsIs() throws Exception {
        // Autoflush makes each line readable as soon as it is printed.
        server = new StandInServer(folder, new PrintStream(output, true, StandardCharsets.UTF_8));
        String yml = new String(getClass().getResourceAsStream("/plugin.yml").readAllBytes(), StandardCharsets.UTF_8);
        // Only the first version line in plugin.yml is replaced.
        if (version != null) yml = yml.replaceFirst("version: .*", "version: '" + version + "'");
        plugin = server.enable(new ByteArrayInputStream(yml.getBytes(StandardCharsets.UTF_8)), getClass().getClassLoader());
    }

    String output() {
        // Any writer holding the server's monitor finishes before the copy is taken.
        synchronized (server) {
            return output.toString(StandardCharsets.UTF_8);
        }
    }

    /** Runs a console line and returns what it printed at once. */
    String run(String line) {
        // Anything other threads print during the call is included too.
        int from = output().length();
        server.line(line);
        return output().substring(from);
    }

    void ticks(int count) throws InterruptedException {
        for (int i = 0; i < count; i++) server.tick();
    }

    /** Ticks until the output printed from now on holds one of the texts, for ten seconds at most. */
    String tickUntil(String... texts) throws InterruptedException {
        int from = output().length();
        long end = System.currentTimeMillis() + 10_000;
        // The bound is wall-clock time, not a number of ticks. The 1 ms sleep lets background
        // threads move on.
        while (System.currentTimeMillis() < end) {
            for (String text : texts) {
                if (output().substring(from).contains(text)) return output().substring(from);
            }
            server.tick();
            Thread.sleep(1);
        }
        // On timeout this returns what did arrive, so the caller's assertHas fails and shows it.
        return output().substring(from);
    }

    static void assertHas(String output, String... parts) {
        for (String part : parts) assertTrue(output.contains(part), "missing [" + part + "] in:\n" + output);
    }

    @AfterEach
    void stopServer() {
        // The server is null when the test never started it.
        if (server != null) server.stop();
    }
}
