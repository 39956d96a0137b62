// Stand-in (stubs/): a plain replacement for the Bukkit API and server, not the real one.
package org.bukkit.event;

/** Stand-in for the Bukkit API: a listener failed while handling an event. */
public class EventException extends Exception {

    public EventException(Throwable cause) {
        super(cause);
    }
}
