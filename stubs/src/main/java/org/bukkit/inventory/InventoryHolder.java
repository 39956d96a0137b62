// Stand-in (stubs/): a plain replacement for the Bukkit API and server, not the real one.
package org.bukkit.inventory;

/** Stand-in for the Bukkit API: anything that holds an inventory. */
public interface InventoryHolder {
}
