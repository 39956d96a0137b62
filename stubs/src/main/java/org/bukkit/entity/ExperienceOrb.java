// Stand-in (stubs/): a plain replacement for the Bukkit API and server, not the real one.
package org.bukkit.entity;

import org.bukkit.Location;

/** Stand-in for the Bukkit API: an experience orb. */
public class ExperienceOrb extends Entity {

    public ExperienceOrb(Location location) {
        super(EntityType.EXPERIENCE_ORB, location);
    }
}
