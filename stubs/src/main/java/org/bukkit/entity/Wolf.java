// Stand-in (stubs/): a plain replacement for the Bukkit API and server, not the real one.
package org.bukkit.entity;

import org.bukkit.Location;

/** Stand-in for the Bukkit API: a wolf. No player tames anything on the stand-in server. */
public class Wolf extends Animals implements Tameable {

    public Wolf(Location location) {
        super(EntityType.WOLF, location);
    }

    @Override
    public boolean isTamed() {
        return false;
    }
}
