package com.syvilor.util;

import com.syvilor.SyviLorPlugin;

import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Tameable;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Removes loose world entities (items, experience orbs, arrows and monsters)
 * according to the clear-lag section of config.yml.
 */
public final class EntityCleaner {
    private EntityCleaner() {
    }

    /**
     * Removes matching entities in every loaded world.
     *
     * @param plugin the plugin instance
     * @return the number of removed entities
     */
    public static int clean(SyviLorPlugin plugin) {
        return clean(plugin, null, -1);
    }

    /**
     * Removes matching entities inside a radius around a location, or in every
     * loaded world when location is null (radius is then ignored).
     *
     * @param plugin the plugin instance
     * @param location center for the cleanup (all worlds when null)
     * @param radius maximum block distance from the center (ignored without center)
     * @return the number of removed entities
     */
    public static int clean(SyviLorPlugin plugin, Location location, double radius) {
        int removed = 0;
        // Only used when location is non-null; with the default radius of -1 the square would be
        // 1, but it is ignored then.
        double radiusSquared = radius * radius;
        List<World> worlds = location != null
                ? Collections.singletonList(location.getWorld())
                : Bukkit.getWorlds();
        for (World world : worlds) {
            if (world == null) {
                continue;
            }
            for (Entity entity : world.getEntities()) {
                // Skips entities already removed earlier so they are neither removed twice nor
                // counted.
                if (entity.isDead()) {
                    continue;
                }
                if (location != null && !withinRadius(entity, location, radiusSquared)) {
                    continue;
                }
                if (shouldRemove(plugin, entity)) {
                    entity.remove();
                    removed++;
                }
            }
        }
        return removed;
    }

    /**
     * @return true when the entity is in the same world as the center and
     *         within the squared radius
     */
    private static boolean withinRadius(Entity entity, Location center, double radiusSquared) {
        Location location = entity.getLocation();
        // Entities in another world than the center never match, even if their coordinates are
        // close.
        if (location == null || location.getWorld() != center.getWorld()) {
            return false;
        }
        double dx = location.getX() - center.getX();
        double dy = location.getY() - center.getY();
        double dz = location.getZ() - center.getZ();
        // Compares squared distances to avoid a square root; radius 10 allows dx²+dy²+dz² up to
        // 100.
        return (dx * dx) + (dy * dy) + (dz * dz) <= radiusSquared;
    }

    private static boolean shouldRemove(SyviLorPlugin plugin, Entity entity) {
        FileConfiguration config = plugin.getConfig();
        // Read once per entity; one flag covers both named items and named monsters.
        boolean skipNamed = config.getBoolean("clear-lag.skip-named", true);

        if (entity instanceof Item) {
            if (!config.getBoolean("clear-lag.remove.items", true)) {
                return false;
            }
            Item item = (Item) entity;
            // Items that cannot be picked up for a long time are left alone.
            if (item.getPickupDelay() > 6000) {
                return false;
            }
            ItemStack stack = item.getItemStack();
            if (skipNamed && stack != null && stack.hasItemMeta()) {
                ItemMeta meta = stack.getItemMeta();
                if (meta != null && meta.hasDisplayName()) {
                    return false;
                }
            }
            return true;
        }
        if (entity instanceof ExperienceOrb) {
            return config.getBoolean("clear-lag.remove.experience-orbs", true);
        }
        if (entity instanceof Arrow) {
            return config.getBoolean("clear-lag.remove.arrows", true);
        }
        // Monster removal is off by default, unlike items, orbs and arrows.
        if (entity instanceof Monster) {
            if (!config.getBoolean("clear-lag.remove.monsters", false)) {
                return false;
            }
            LivingEntity living = (LivingEntity) entity;
            if (skipNamed && living.getCustomName() != null) {
                return false;
            }
            if (config.getBoolean("clear-lag.skip-tamed", true) && entity instanceof Tameable
                    && ((Tameable) entity).isTamed()) {
                return false;
            }
            // A monster carrying a passenger is kept so the rider is not left behind.
            if (entity.getPassenger() != null) {
                return false;
            }
            return true;
        }
        // Any other entity type, including players and animals, is never removed.
        return false;
    }
}
