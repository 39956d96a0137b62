// Stand-in (stubs/): a plain replacement for the Bukkit API and server, not the real one.
package org.bukkit.entity;

import org.bukkit.Location;

/** Stand-in for the Bukkit API: an arrow lying in the world. */
public class Arrow extends Entity {

    public Arrow(Location location) {
        super(EntityType.ARROW, location);
    }
}
