package com.syvilor.listeners;

import com.syvilor.SyviLorPlugin;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.block.Hopper;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Embudos inteligentes: limita la velocidad de transferencia de cada embudo.
 *
 * Si un embudo intenta transferir antes de que pase el intervalo configurado
 * (en ticks) desde su última transferencia, el evento se cancela. El registro
 * de transferencias se vacía cada 6000 ticks.
 */
public class HopperListener implements Listener {

    private final SyviLorPlugin plugin;
    private final long cooldownTicks;
    /**
     * Key is "world;x;y;z" of the hopper block, value is the tick of its last allowed transfer.
     */
    private final Map<String, Long> lastTransfer = new HashMap<>();
    /** Ticks counted by this listener, since world time can stand still or be set back. */
    private long currentTick;

    public HopperListener(SyviLorPlugin plugin) {
        this.plugin = plugin;
        this.cooldownTicks = plugin.getConfig().getLong("hopper-limiter.transfer-cooldown-ticks", 16);
    }

    public void start() {
        new BukkitRunnable() {
            @Override
            public void run() {
                currentTick++;
            }
        }.runTaskTimer(plugin, 1L, 1L);
        new BukkitRunnable() {
            @Override
            public void run() {
                // Clearing bounds memory from hoppers that no longer exist; right after it, each
                // hopper's next transfer is allowed at once.
                lastTransfer.clear();
            }
        }.runTaskTimer(plugin, 6000L, 6000L);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInventoryMove(InventoryMoveItemEvent event) {
        InventoryHolder holder = event.getInitiator().getHolder();
        if (!(holder instanceof Hopper)) return;
        Hopper hopper = (Hopper) holder;
        Location loc = hopper.getLocation();
        if (loc == null || loc.getWorld() == null) return;

        String key = loc.getWorld().getName() + ';' + loc.getBlockX() + ';' + loc.getBlockY() + ';' + loc.getBlockZ();
        long now = currentTick;

        Long previous = lastTransfer.get(key);
        // With the default 16, a transfer at tick 100 blocks further ones until tick 116.
        if (previous != null && (now - previous) < cooldownTicks) {
            event.setCancelled(true);
            return;
        }
        lastTransfer.put(key, now);
    }
}
