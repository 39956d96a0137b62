// Stand-in (stubs/): a plain replacement for the Bukkit API and server, not the real one.
package org.bukkit.event;

/** Stand-in for the Bukkit API: an event a listener can stop. */
public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}
