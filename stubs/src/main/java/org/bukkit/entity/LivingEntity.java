// Stand-in for the Bukkit server API.
package org.bukkit.entity;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;

public class LivingEntity extends Entity {

    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private double health = 20;

    public LivingEntity(Location location) {
        this(location, UUID.randomUUID());
    }

    protected LivingEntity(Location location, UUID id) {
        super(location, id);
        attributes.put(Attribute.GENERIC_MAX_HEALTH, new AttributeInstance(20));
        attributes.put(Attribute.GENERIC_MOVEMENT_SPEED, new AttributeInstance(0.3));
    }

    public AttributeInstance getAttribute(Attribute attribute) {
        return attributes.get(attribute);
    }

    public double getHealth() {
        return health;
    }

    /**
     * Any value is stored here, even below 0 or above max health; Bukkit's throws
     * IllegalArgumentException outside 0 to the max.
     */
    public void setHealth(double health) {
        this.health = health;
    }

    // A hit by the source: unless cancelled, the final damage comes off, and at 0 the entity dies.
    public void damage(double amount, Entity source) {
        EntityDamageByEntityEvent event = Bukkit.getPluginManager().callEvent(new EntityDamageByEntityEvent(source, this, amount));
        if (event.isCancelled()) return;
        health = Math.max(0, health - event.getFinalDamage());
        if (health == 0) {
            Bukkit.getPluginManager().callEvent(new EntityDeathEvent(this));
            remove();
        }
    }
}
