// Stand-in (stubs/): a plain replacement for the Bukkit API and server, not the real one.
package org.bukkit.command;

/** Stand-in for the Bukkit API: runs a command. */
public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
