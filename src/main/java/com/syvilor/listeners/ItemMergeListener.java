/*
 * Merges a newly spawned dropped item with similar item entities around it, one tick after the
 * spawn, without letting the stack exceed its maximum size. The merge radius comes from config and
 * is scaled by the adaptive controller when one exists. Each absorbed entity is removed and its
 * amount is added to the spawned item's stack.
 */
package com.syvilor.listeners;

import com.syvilor.SyviLorPlugin;
import com.syvilor.adaptive.AdaptiveController;

import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Reduce la cantidad de items en el suelo fusionándolos por radio,
 * sin superar el tamaño máximo de stack.
 */
public class ItemMergeListener implements Listener {

    private final SyviLorPlugin plugin;
    private final double radius;

    public ItemMergeListener(SyviLorPlugin plugin) {
        this.plugin = plugin;
        this.radius = plugin.getConfig().getDouble("item-merge.radius", 4.0);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onItemSpawn(ItemSpawnEvent event) {
        final Item spawned = event.getEntity();
        // The spawn outcome is final at MONITOR priority; running on the next tick lets the code
        // first check that the item still exists.
        new BukkitRunnable() {
            @Override
            public void run() {
                if (!spawned.isValid() || spawned.isDead()) return;
                merge(spawned);
            }
        }.runTask(plugin);
    }

    private void merge(Item source) {
        ItemStack sourceStack = source.getItemStack();
        if (sourceStack == null) return;
        int maxStack = sourceStack.getMaxStackSize();
        // Unstackable items and stacks that are already full have nothing to gain.
        if (maxStack <= 1 || sourceStack.getAmount() >= maxStack) return;

        // El controlador adaptativo escala el radio de fusión.
        double effectiveRadius = radius;
        AdaptiveController adaptive = plugin.getAdaptiveController();
        if (adaptive != null) effectiveRadius = radius * adaptive.itemMergeRadiusFactor();

        List<Entity> nearby = source.getNearbyEntities(effectiveRadius, effectiveRadius, effectiveRadius);
        for (Entity e : nearby) {
            if (!(e instanceof Item) || e.isDead()) continue;
            Item other = (Item) e;
            ItemStack otherStack = other.getItemStack();
            if (otherStack == null || !otherStack.isSimilar(sourceStack)) continue;

            int combined = sourceStack.getAmount() + otherStack.getAmount();
            // Only whole stacks are absorbed. Example: with max 64 and a source of 40, an item of
            // 30 gives 70 and is skipped, while one of 20 gives 60 and is taken.
            if (combined > maxStack) continue;

            sourceStack.setAmount(combined);
            source.setItemStack(sourceStack);
            other.remove();

            // Once the stack is full, no further stack can fit.
            if (combined >= maxStack) return;
        }
    }
}
