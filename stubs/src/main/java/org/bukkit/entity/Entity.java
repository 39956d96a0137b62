// Stand-in (stubs/): a plain replacement for the Bukkit API and server, not the real one.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;

/** Stand-in for the Bukkit API: something in a world. Entities here never move. */
public class Entity {

    private final EntityType type;
    private final Location location;
    private String customName;
    private boolean dead;

    public Entity(EntityType type, Location location) {
        this.type = type;
        this.location = location;
    }

    public EntityType getType() {
        return type;
    }

    public Location getLocation() {
        return location;
    }

    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    public boolean isDead() {
        return dead;
    }

    /** Alive and in its world. */
    public boolean isValid() {
        return !dead && location.getWorld().getEntities().contains(this);
    }

    public void remove() {
        dead = true;
        location.getWorld().removeEntity(this);
    }

    /** Nothing rides anything on the stand-in server. */
    public Entity getPassenger() {
        return null;
    }

    /** Entities of the same world inside the box around this one, this one left out. */
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> found = new ArrayList<>();
        for (Entity other : location.getWorld().getEntities()) {
            Location at = other.getLocation();
            // Measures from entity positions, not Bukkit's bounding boxes.
            if (other != this && Math.abs(at.getX() - location.getX()) <= x
                    && Math.abs(at.getY() - location.getY()) <= y
                    && Math.abs(at.getZ() - location.getZ()) <= z) {
                found.add(other);
            }
        }
        return found;
    }
}
