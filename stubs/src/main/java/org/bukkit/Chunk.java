// Stand-in for the Bukkit server API.
package org.bukkit;

import org.bukkit.entity.Entity;

public class Chunk {

    private final World world;
    private final int x;
    private final int z;

    public Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    // A chunk is 16 x 16 blocks: an entity stands in it when its block coordinates shifted by 4 match.
    public Entity[] getEntities() {
        return world.getEntities().stream()
                .filter(e -> e.getLocation().getBlockX() >> 4 == x && e.getLocation().getBlockZ() >> 4 == z)
                .toArray(Entity[]::new);
    }
}
