package com.syvilor.listeners;

import com.syvilor.SyviLorPlugin;
import com.syvilor.adaptive.AdaptiveController;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.Chunk;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Evitamos máquinas redstone infinitas que destruyen el TPS.
 *
 * Cap suave: al pasar el umbral por chunk dentro de la ventana, se anula el
 * cambio de potencia (newCurrent = oldCurrent). Los contadores y los avisos
 * por chunk se reinician al final de cada ventana.
 */
public class RedstoneListener implements Listener {

    private final SyviLorPlugin plugin;
    private final int maxUpdates;
    private final int windowTicks;
    /**
     * One-element array used as a mutable counter so increments avoid re-putting into the map.
     */
    private final Map<String, int[]> updatesPerChunk = new HashMap<>();
    /**
     * Holds chunks already logged this window so each chunk warns at most once per window.
     */
    private final Set<String> warnedChunks = new HashSet<>();

    public RedstoneListener(SyviLorPlugin plugin) {
        this.plugin = plugin;
        this.maxUpdates = plugin.getConfig().getInt("redstone-limiter.max-updates-per-chunk", 300);
        // Seconds to ticks at 20 per second; at least 1 second, so the default 5 gives 100 ticks.
        this.windowTicks = Math.max(1, plugin.getConfig().getInt("redstone-limiter.window-seconds", 5)) * 20;
    }

    public void start() {
        new BukkitRunnable() {
            @Override
            public void run() {
                updatesPerChunk.clear();
                warnedChunks.clear();
            }
        }.runTaskTimer(plugin, windowTicks, windowTicks);
    }

    /**
     * Not ignoreCancelled because this event cannot be cancelled; only its new current can be
     * changed.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onRedstone(BlockRedstoneEvent event) {
        Chunk chunk = event.getBlock().getChunk();
        String key = chunk.getWorld().getName() + ';' + chunk.getX() + ';' + chunk.getZ();
        int[] counter = updatesPerChunk.get(key);
        if (counter == null) {
            counter = new int[1];
            updatesPerChunk.put(key, counter);
        }
        counter[0]++;
        int effectiveMax = maxUpdates;
        AdaptiveController adaptive = plugin.getAdaptiveController();
        // The adaptive budget never drops below 20 updates, e.g. 300 * 0.05 = 15 -> 20.
        if (adaptive != null) effectiveMax = Math.max(20, (int) (maxUpdates * adaptive.redstoneBudgetFactor()));
        // The counter keeps growing past the limit, so every further update in the window is held
        // until the reset.
        if (counter[0] > effectiveMax) {
            // Soft cap: igualar la nueva potencia a la anterior corta el propagado.
            event.setNewCurrent(event.getOldCurrent());
            if (warnedChunks.add(key)) {
                plugin.getLogger().warning(plugin.getLangManager().logMsg("log.redstone-limited", "chunk", key));
            }
        }
    }
}
