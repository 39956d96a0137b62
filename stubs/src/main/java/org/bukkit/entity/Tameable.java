// Stand-in (stubs/): a plain replacement for the Bukkit API and server, not the real one.
package org.bukkit.entity;

/** Stand-in for the Bukkit API: a mob that a player can tame. */
public interface Tameable {

    boolean isTamed();
}
