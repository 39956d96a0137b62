// Stand-in (stubs/): a plain replacement for the Bukkit API and server, not the real one.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.inventory.InventoryHolder;

/** Stand-in for the Bukkit API: a hopper block, holder of its inventory. */
public class Hopper implements InventoryHolder {

    private final Location location;

    public Hopper(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
