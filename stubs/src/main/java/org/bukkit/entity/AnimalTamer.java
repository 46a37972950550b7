// Stand-in for the Bukkit server API.
package org.bukkit.entity;

import java.util.UUID;

public interface AnimalTamer {

    UUID getUniqueId();
}
