// Stand-in (stubs/): a plain replacement for the Bukkit API and server, not the real one.
package org.bukkit.inventory.meta;

/** Stand-in for the Bukkit API: an item's extra data, here only its display name. */
public class ItemMeta {

    /**
     * Only a display name, unlike Bukkit's interface.
     */
    private final String displayName;

    public ItemMeta(String displayName) {
        this.displayName = displayName;
    }

    public boolean hasDisplayName() {
        return displayName != null;
    }

    public String getDisplayName() {
        return displayName;
    }
}
