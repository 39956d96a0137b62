// Stand-in (stubs/): a plain replacement for the Bukkit API and server, not the real one.
package org.bukkit.event;

/** Stand-in for the Bukkit API: something that happened; each kind has its own HandlerList. */
public abstract class Event {

    public abstract HandlerList getHandlers();
}
