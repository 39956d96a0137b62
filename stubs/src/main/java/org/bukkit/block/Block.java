// Stand-in (stubs/): a plain replacement for the Bukkit API and server, not the real one.
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.World;

/** Stand-in for the Bukkit API: a block position in a world. */
public class Block {

    /**
     * Block here keeps no y.
     */
    private final World world;
    private final int x;
    private final int z;

    public Block(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public Chunk getChunk() {
        return world.getChunkAt(x >> 4, z >> 4);
    }
}
