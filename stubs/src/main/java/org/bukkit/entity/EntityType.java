// Stand-in (stubs/): a plain replacement for the Bukkit API and server, not the real one.
package org.bukkit.entity;

/** Stand-in for the Bukkit API: the kinds of entity the stand-in server can hold. */
public enum EntityType {
    PLAYER, ZOMBIE, SKELETON, COW, WOLF, ARMOR_STAND, ARROW, EXPERIENCE_ORB, ITEM
}
