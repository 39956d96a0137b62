// Stand-in (stubs/): a plain replacement for the Bukkit API and server, not the real one.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

/** Stand-in for the Bukkit API: an item stack lying on the ground. */
public class Item extends Entity {

    /** Ticks before a player may pick it up, as for any dropped item. */
    private static final int PICKUP_DELAY = 10;

    private ItemStack stack;

    public Item(Location location, ItemStack stack) {
        super(EntityType.ITEM, location);
        this.stack = stack;
    }

    public ItemStack getItemStack() {
        return stack;
    }

    public void setItemStack(ItemStack stack) {
        this.stack = stack;
    }

    public int getPickupDelay() {
        // Always 10 here; Bukkit's counts down.
        return PICKUP_DELAY;
    }
}
