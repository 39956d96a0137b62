// Stand-in (stubs/): a plain replacement for the Bukkit API and server, not the real one.
package org.bukkit.command;

/** Stand-in for the Bukkit API: whoever runs a command, the console or a player. */
public interface CommandSender {

    void sendMessage(String message);

    boolean hasPermission(String permission);
}
