// Stand-in (stubs/): a plain replacement for the Bukkit API and server, not the real one.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.Listener;

/** Stand-in for the Bukkit API: hands an event to a listener. */
public interface EventExecutor {

    void execute(Listener listener, Event event) throws EventException;
}
