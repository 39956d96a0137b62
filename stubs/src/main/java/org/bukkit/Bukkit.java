// Stand-in (stubs/): a plain replacement for the Bukkit API and server, not the real one.
package org.bukkit;

import java.util.Collection;
import java.util.List;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

import standin.StandInServer;

/** Stand-in for the Bukkit API: static access to the one running stand-in server. */
public final class Bukkit {

    private static StandInServer server;

    private Bukkit() {
    }

    /** Called by the stand-in server when it starts. */
    public static void setServer(StandInServer running) {
        // A second call replaces the server here; Bukkit throws instead.
        server = running;
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static List<World> getWorlds() {
        return server.getWorlds();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static ConsoleCommandSender getConsoleSender() {
        return server.getConsoleSender();
    }

    public static String getVersion() {
        return StandInServer.VERSION;
    }

    public static String getBukkitVersion() {
        return StandInServer.BUKKIT_VERSION;
    }
}
