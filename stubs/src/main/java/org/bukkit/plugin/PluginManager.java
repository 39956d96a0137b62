// Stand-in (stubs/): a plain replacement for the Bukkit API and server, not the real one.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;

import standin.StandInServer;

/** Stand-in for the Bukkit API: registers listeners and fires events. */
public class PluginManager {

    private final StandInServer server;

    public PluginManager(StandInServer server) {
        this.server = server;
    }

    /** Registers each @EventHandler method in the HandlerList of its event's class. */
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found; Bukkit also registers non-public handlers declared in the
        // class.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.getParameterCount() != 1) continue;
            HandlerList list;
            try {
                list = (HandlerList) method.getParameterTypes()[0].getMethod("getHandlerList").invoke(null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("No HandlerList for " + method, e);
            }
            method.setAccessible(true);
            EventExecutor executor = (target, event) -> {
                try {
                    method.invoke(target, event);
                } catch (InvocationTargetException e) {
                    throw new EventException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new EventException(e);
                }
            };
            list.register(new RegisteredListener(listener, executor, handler.priority(), plugin,
                    handler.ignoreCancelled()));
        }
    }

    /** Stand-in only: calls every listener in priority order; one that throws is logged and skipped. */
    public void callEvent(Event event) {
        // Listeners of disabled plugins are still called; Bukkit skips them.
        for (RegisteredListener listener : event.getHandlers().getRegisteredListeners()) {
            try {
                listener.callEvent(event);
            } catch (Throwable t) {
                Throwable cause = t instanceof EventException && t.getCause() != null ? t.getCause() : t;
                server.print("[SEVERE] Could not pass event " + event.getClass().getSimpleName() + " to "
                        + listener.getPlugin().getName() + ": " + cause);
            }
        }
    }
}
