// Stand-in for the Bukkit server API.
package org.bukkit.event;

// Handlers run in this order.
public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
