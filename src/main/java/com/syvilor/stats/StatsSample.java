/*
 * An immutable record of one snapshot, whose fields follow the constructor order and the column
 * order used by the SQL storage.
 */
package com.syvilor.stats;

/** One recorded snapshot of server health metrics. */
public class StatsSample {

    /**
     * Milliseconds since the epoch, compared against the purge cutoff.
     */
    public final long createdAt;
    public final double tps;
    public final int players;
    public final int mobs;
    public final int entities;
    public final int chunks;
    /**
     * Whole mebibytes, truncated.
     */
    public final int memoryUsedMb;
    public final int memoryMaxMb;

    public StatsSample(long createdAt, double tps, int players, int mobs, int entities,
                       int chunks, int memoryUsedMb, int memoryMaxMb) {
        this.createdAt = createdAt;
        this.tps = tps;
        this.players = players;
        this.mobs = mobs;
        this.entities = entities;
        this.chunks = chunks;
        this.memoryUsedMb = memoryUsedMb;
        this.memoryMaxMb = memoryMaxMb;
    }
}
