// Stand-in (stubs/): a plain replacement for the Bukkit API and server, not the real one.
package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.inventory.meta.ItemMeta;

/** Stand-in for the Bukkit API: an amount of one material, with an optional display name. */
public class ItemStack {

    private final String material;
    private int amount;
    private final ItemMeta meta;

    public ItemStack(String material, int amount, ItemMeta meta) {
        this.material = material;
        this.amount = amount;
        this.meta = meta;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    /** Swords do not stack, ender pearls stack to 16, everything else to 64. */
    public int getMaxStackSize() {
        if (material.equals("DIAMOND_SWORD")) return 1;
        return material.equals("ENDER_PEARL") ? 16 : 64;
    }

    public boolean hasItemMeta() {
        return meta != null;
    }

    public ItemMeta getItemMeta() {
        return meta;
    }

    /** Same material and the same display name, whatever the amounts. */
    public boolean isSimilar(ItemStack other) {
        return other != null && material.equals(other.material)
                && Objects.equals(displayName(), other.displayName());
    }

    private String displayName() {
        return meta == null ? null : meta.getDisplayName();
    }
}
