// Stand-in for the Bukkit server API.
package org.bukkit;

public enum Sound {
    ENTITY_IRON_GOLEM_REPAIR, ENTITY_PLAYER_LEVELUP, ENTITY_WITCH_DRINK
}
