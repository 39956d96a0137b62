// Stand-in (stubs/): a plain replacement for the Bukkit API and server, not the real one.
package org.bukkit.event;

/** Stand-in for the Bukkit API: a class whose @EventHandler methods receive events. */
public interface Listener {
}
