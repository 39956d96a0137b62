// Stand-in (stubs/): a plain replacement for the Bukkit API and server, not the real one.
package org.bukkit.entity;

import org.bukkit.Location;

/** Stand-in for the Bukkit API: an armor stand. */
public class ArmorStand extends LivingEntity {

    public ArmorStand(Location location) {
        super(EntityType.ARMOR_STAND, location);
    }
}
