// Stand-in for the Bukkit server API.
package org.bukkit.entity;

import java.util.Collection;

import org.bukkit.potion.PotionEffect;

/**
 * Unlike Bukkit's, not an Entity here.
 */
public class ThrownPotion {

    private final Collection<PotionEffect> effects;

    public ThrownPotion(Collection<PotionEffect> effects) {
        this.effects = effects;
    }

    public Collection<PotionEffect> getEffects() {
        return effects;
    }
}
