// Stand-in for the Bukkit server API.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Event;

/**
 * Lacks Bukkit's mother, father and bred-with item.
 */
public class EntityBreedEvent extends Event {

    private final LivingEntity child;
    private final LivingEntity breeder;

    public EntityBreedEvent(LivingEntity child, LivingEntity breeder) {
        this.child = child;
        this.breeder = breeder;
    }

    public LivingEntity getEntity() {
        return child;
    }

    public LivingEntity getBreeder() {
        return breeder;
    }
}
