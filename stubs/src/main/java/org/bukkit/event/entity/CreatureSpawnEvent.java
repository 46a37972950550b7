// Stand-in for the Bukkit server API.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Event;

public class CreatureSpawnEvent extends Event {

    /**
     * Only BREEDING here; Bukkit lists many other spawn reasons.
     */
    public enum SpawnReason {
        BREEDING
    }

    private final LivingEntity entity;
    private final SpawnReason reason;

    public CreatureSpawnEvent(LivingEntity entity, SpawnReason reason) {
        this.entity = entity;
        this.reason = reason;
    }

    public LivingEntity getEntity() {
        return entity;
    }

    public SpawnReason getSpawnReason() {
        return reason;
    }
}
