// Stand-in of the Bukkit API (no Bukkit server can be had here). Unlike Bukkit, the base class keeps
// the cancelled flag, so that each Cancellable event below needs no fields of its own.
package org.bukkit.event;

public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
