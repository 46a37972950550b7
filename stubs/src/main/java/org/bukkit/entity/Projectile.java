// Stand-in for the Bukkit server API.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.projectiles.ProjectileSource;

/**
 * No setShooter here, unlike Bukkit's Projectile.
 */
public class Projectile extends Entity {

    private final ProjectileSource shooter;

    public Projectile(Location location, ProjectileSource shooter) {
        super(location);
        this.shooter = shooter;
    }

    public ProjectileSource getShooter() {
        return shooter;
    }
}
