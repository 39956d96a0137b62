// Stand-in (stubs/): a plain replacement for the Bukkit API and server, not the real one.
package org.bukkit.command;

/** Stand-in for the Bukkit API: a command known to the server. */
public class Command {
}
