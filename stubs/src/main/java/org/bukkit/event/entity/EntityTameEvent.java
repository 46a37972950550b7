// Stand-in for the Bukkit server API.
package org.bukkit.event.entity;

import org.bukkit.entity.AnimalTamer;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Event;

/**
 * Holds the tamed entity and its new owner; unlike Bukkit's event, this stub declares no handler
 * list.
 */
public class EntityTameEvent extends Event {

    private final LivingEntity entity;
    private final AnimalTamer owner;

    public EntityTameEvent(LivingEntity entity, AnimalTamer owner) {
        this.entity = entity;
        this.owner = owner;
    }

    public LivingEntity getEntity() {
        return entity;
    }

    public AnimalTamer getOwner() {
        return owner;
    }
}
