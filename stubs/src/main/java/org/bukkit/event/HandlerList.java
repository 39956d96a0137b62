// Stand-in (stubs/): a plain replacement for the Bukkit API and server, not the real one.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/** Stand-in for the Bukkit API: the listeners of one event kind. */
public class HandlerList {

    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();

    private final List<RegisteredListener> listeners = new ArrayList<>();

    public HandlerList() {
        ALL.add(this);
    }

    public static ArrayList<HandlerList> getHandlerLists() {
        return new ArrayList<>(ALL);
    }

    public synchronized void register(RegisteredListener listener) {
        // A duplicate is added twice here; Bukkit throws IllegalStateException.
        listeners.add(listener);
    }

    public synchronized void unregister(RegisteredListener listener) {
        listeners.remove(listener);
    }

    public static void unregisterAll(Plugin plugin) {
        for (HandlerList list : ALL) {
            synchronized (list) {
                list.listeners.removeIf(listener -> listener.getPlugin() == plugin);
            }
        }
    }

    /** A copy in priority order, LOWEST first; equal priorities keep their registration order. */
    public synchronized RegisteredListener[] getRegisteredListeners() {
        List<RegisteredListener> sorted = new ArrayList<>(listeners);
        sorted.sort(Comparator.comparing(RegisteredListener::getPriority));
        return sorted.toArray(new RegisteredListener[0]);
    }
}
