// Stand-in (stubs/): a plain replacement for the Bukkit API and server, not the real one.
package org.bukkit.inventory;

/** Stand-in for the Bukkit API: an inventory, known by its holder. */
public class Inventory {

    /**
     * Holds no items, unlike Bukkit's Inventory.
     */
    private final InventoryHolder holder;

    public Inventory(InventoryHolder holder) {
        this.holder = holder;
    }

    public InventoryHolder getHolder() {
        return holder;
    }
}
