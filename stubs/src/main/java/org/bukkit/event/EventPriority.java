// Stand-in (stubs/): a plain replacement for the Bukkit API and server, not the real one.
package org.bukkit.event;

/** Stand-in for the Bukkit API: the order listeners are called in, first to last. */
public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
