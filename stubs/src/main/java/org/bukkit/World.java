// Stand-in (stubs/): a plain replacement for the Bukkit API and server, not the real one.
package org.bukkit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Entity;

/** Stand-in for the Bukkit API: a world of entities and chunks, with no terrain. */
public class World {

    private final String name;
    private final List<Entity> entities = new ArrayList<>();
    /** A chunk counts as loaded once something stood in it. */
    private final Map<String, Chunk> loadedChunks = new LinkedHashMap<>();
    private long fullTime;

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<Entity> getEntities() {
        return new ArrayList<>(entities);
    }

    public Chunk[] getLoadedChunks() {
        return loadedChunks.values().toArray(new Chunk[0]);
    }

    public long getFullTime() {
        return fullTime;
    }

    /** Stand-in only: one server tick passes. */
    public void tick() {
        fullTime++;
    }

    /** Stand-in only: the loaded chunk at those chunk coordinates, or an unloaded one. */
    public Chunk getChunkAt(int x, int z) {
        // Bukkit loads the chunk here; this stub gives a fresh unloaded Chunk and loads nothing.
        Chunk chunk = loadedChunks.get(x + ";" + z);
        return chunk != null ? chunk : new Chunk(this, x, z);
    }

    /** Stand-in only: the entity enters the world and loads its chunk. */
    public void addEntity(Entity entity) {
        Location at = entity.getLocation();
        int x = at.getBlockX() >> 4;
        int z = at.getBlockZ() >> 4;
        loadedChunks.computeIfAbsent(x + ";" + z, key -> new Chunk(this, x, z));
        entities.add(entity);
    }

    /** Stand-in only: the entity leaves the world. */
    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }
}
