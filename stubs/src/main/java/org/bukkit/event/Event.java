// Stand-in for the Bukkit API (stubs/, see README): only what the plug-in calls.
package org.bukkit.event;

/** In this stand-in the base event holds the cancelled flag of the events that can be cancelled. */
public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
