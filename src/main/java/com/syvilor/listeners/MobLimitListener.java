/*
 * Cancels creature spawns whose reason is listed in config when the chunk already holds too many
 * living entities, not counting players or armor stands. Spawner spawns are also cancelled when
 * too many of the same type stand nearby. Both caps are read once at construction and scaled on
 * each event by the adaptive controller if one is present. A reason missing from the list, or an
 * empty list, leaves spawns untouched.
 */
package com.syvilor.listeners;

import com.syvilor.SyviLorPlugin;
import com.syvilor.adaptive.AdaptiveController;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.Chunk;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;

/**
 * Limita el número de mobs por chunk según la razón de spawn (NATURAL,
 * SPAWNER, EGG, etc.).
 *
 *  - Aplica solo a las razones configuradas.
 *  - Excluye jugadores y armor stands del recuento.
 *  - Para SPAWNER, también limita por radio alrededor del mob generado.
 */
public class MobLimitListener implements Listener {

    private final SyviLorPlugin plugin;
    private final int maxPerChunk;
    private final Set<String> checkedReasons = new HashSet<>();
    private final boolean spawnerLimitEnabled;
    private final double spawnerRadius;
    private final int spawnerMaxInRadius;

    public MobLimitListener(SyviLorPlugin plugin) {
        this.plugin = plugin;
        this.maxPerChunk = plugin.getConfig().getInt("mob-limiter.max-per-chunk", 40);
        for (String reason : plugin.getConfig().getStringList("mob-limiter.check-reasons")) {
            // Stored in uppercase so they match the enum names compared in onCreatureSpawn.
            checkedReasons.add(reason.toUpperCase());
        }
        this.spawnerLimitEnabled = plugin.getConfig().getBoolean("mob-limiter.spawner.enabled", true);
        this.spawnerRadius = plugin.getConfig().getDouble("mob-limiter.spawner.radius", 8.0);
        this.spawnerMaxInRadius = plugin.getConfig().getInt("mob-limiter.spawner.max-in-radius", 12);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        String reason = event.getSpawnReason().name();
        if (!checkedReasons.contains(reason)) return;

        // El controlador adaptativo escala los cupos (mínimo 1).
        AdaptiveController adaptive = plugin.getAdaptiveController();
        int effMax = maxPerChunk;
        int effSpawnerMax = spawnerMaxInRadius;
        if (adaptive != null) {
            // Rounded up and kept at least 1. Example: 40 with factor 0.5 gives 20; with factor
            // 0.01 it gives ceil(0.4) = 1.
            effMax = Math.max(1, (int) Math.ceil(maxPerChunk * adaptive.mobLimitFactor()));
            effSpawnerMax = Math.max(1, (int) Math.ceil(spawnerMaxInRadius * adaptive.mobLimitFactor()));
        }

        // A configured max-per-chunk of zero or less turns the chunk cap off, whatever the scaled
        // value is.
        if (effMax > 0 && maxPerChunk > 0) {
            Chunk chunk = event.getLocation().getChunk();
            int count = 0;
            for (Entity e : chunk.getEntities()) {
                if (e instanceof LivingEntity && !(e instanceof Player) && !(e instanceof ArmorStand)) {
                    count++;
                }
            }
            // Reaching the cap is enough to cancel; the count does not have to exceed it.
            if (count >= effMax) {
                event.setCancelled(true);
                return;
            }
        }

        // Gated on the unscaled value, so zero or less in config turns this check off even though
        // effSpawnerMax is at least 1.
        if (spawnerLimitEnabled && "SPAWNER".equals(reason) && spawnerMaxInRadius > 0) {
            int nearby = 0;
            // The box extends spawnerRadius in each direction from the new mob, and only entities
            // of its exact type are counted.
            for (Entity e : event.getEntity().getNearbyEntities(spawnerRadius, spawnerRadius, spawnerRadius)) {
                if (e.getType() == event.getEntityType()) nearby++;
            }
            if (nearby >= effSpawnerMax) {
                event.setCancelled(true);
            }
        }
    }
}
