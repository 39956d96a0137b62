// Stand-in (stubs/): a plain replacement for the Bukkit API and server, not the real one.
package org.bukkit.entity;

import org.bukkit.Location;

/** Stand-in for the Bukkit API: a hostile mob (zombie, skeleton). */
public class Monster extends LivingEntity {

    public Monster(EntityType type, Location location) {
        super(type, location);
    }
}
