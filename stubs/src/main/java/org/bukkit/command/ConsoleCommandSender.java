// Stand-in (stubs/): a plain replacement for the Bukkit API and server, not the real one.
package org.bukkit.command;

import standin.StandInServer;

/** Stand-in for the Bukkit API: the server console, which holds every permission. */
public class ConsoleCommandSender implements CommandSender {

    private final StandInServer server;

    public ConsoleCommandSender(StandInServer server) {
        this.server = server;
    }

    @Override
    public void sendMessage(String message) {
        server.print(message);
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }
}
