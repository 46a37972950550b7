// Stand-in for the Bukkit server API.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;

public class Wolf extends LivingEntity implements Tameable {

    private UUID ownerId;
    private String customName;

    public Wolf(Location location) {
        super(location);
    }

    @Override
    public boolean isTamed() {
        return ownerId != null;
    }

    // The Player while the owner is online; else a tamer that is not a Player.
    @Override
    public AnimalTamer getOwner() {
        if (ownerId == null) return null;
        Player online = Bukkit.getServer().getPlayer(ownerId);
        UUID id = ownerId;
        return online != null ? online : () -> id;
    }

    public void setOwner(AnimalTamer owner) {
        ownerId = owner == null ? null : owner.getUniqueId();
    }

    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }
}
