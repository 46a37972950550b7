// Stand-in for the Bukkit server API.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

// An entity stands in its location's world from creation until it is removed.
public class Entity {

    private final UUID id;
    private final Location location;

    public Entity(Location location) {
        this(location, UUID.randomUUID());
    }

    protected Entity(Location location, UUID id) {
        this.id = id;
        this.location = location.clone();
        location.getWorld().addEntity(this);
    }

    public UUID getUniqueId() {
        return id;
    }

    public World getWorld() {
        return location.getWorld();
    }

    // A copy, so the caller may move it.
    public Location getLocation() {
        return location.clone();
    }

    // The box of the given half-sizes around this entity.
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        return getWorld().getEntities().stream()
                .filter(e -> e != this
                        && Math.abs(e.location.getX() - location.getX()) <= x
                        && Math.abs(e.location.getY() - location.getY()) <= y
                        && Math.abs(e.location.getZ() - location.getZ()) <= z)
                .toList();
    }

    public void remove() {
        getWorld().removeEntity(this);
    }
}
