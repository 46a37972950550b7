// Stand-in for the Bukkit server API.
package org.bukkit.event;

// Every event here can be cancelled; the host honours it after all handlers ran.
public abstract class Event {

    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
