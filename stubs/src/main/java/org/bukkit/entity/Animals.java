// Stand-in (stubs/): a plain replacement for the Bukkit API and server, not the real one.
package org.bukkit.entity;

import org.bukkit.Location;

/** Stand-in for the Bukkit API: a passive mob (cow, wolf). */
public class Animals extends LivingEntity {

    public Animals(EntityType type, Location location) {
        super(type, location);
    }
}
