/*
 * Takes the place of a plugin's registered listener in its handler list and forwards each event to
 * the original, timing the call and counting errors and skipped events in atomic counters that
 * PluginGuardian drains once per window. Before forwarding, an open breaker or an active throttle
 * can drop the event; after forwarding, a failure feeds the breaker and is rethrown unchanged.
 */
package com.syvilor.guardian;

import com.syvilor.SyviLorPlugin;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.RegisteredListener;

/**
 * Wikkelt een bestaande {@link RegisteredListener} om zijn per-event tijd en
 * fouten te meten -- en, als de mitigatie actief is, om de listener te
 * <b>throttlen</b> of te <b>pauzeren</b>.
 *
 * <p><b>Throttle</b>: als de throttle is gezet, wordt slechts één op de N
 * events doorgegeven en worden de overige overgeslagen.
 *
 * <p><b>Circuit breaker</b>: na N opvolgende exceptions in dezelfde listener
 * wordt hij gedurende de ingestelde wachttijd gepauzeerd. Daarna wordt het
 * volgende event weer doorgegeven.
 */
public class TimedListener extends RegisteredListener {

    /**
     * The base class gets an executor that does nothing, because callEvent is overridden and calls
     * the delegate directly.
     */
    private static final EventExecutor NOOP = new EventExecutor() {
        @Override
        public void execute(Listener listener, Event event) throws EventException {
        }
    };

    private final RegisteredListener delegate;
    private final SyviLorPlugin plugin;
    private final AtomicLong timeNanos = new AtomicLong();
    private final AtomicInteger errors = new AtomicInteger();
    private final AtomicLong skipped = new AtomicLong();
    private final AtomicLong throttleCounter = new AtomicLong();
    private final AtomicInteger consecutiveErrors = new AtomicInteger();
    private volatile String eventName;
    /**
     * 0 means no throttle; any value that is set is at least 2.
     */
    private volatile int throttleKeepOneIn = 0;
    /**
     * Epoch-millisecond time until which events are skipped.
     */
    private volatile long breakerOpenUntil = 0; // 0 = closed
    /**
     * Zero or less disables the breaker entirely.
     */
    private final int breakerErrorThreshold;
    private final long breakerRetryMillis;

    public TimedListener(RegisteredListener delegate, SyviLorPlugin plugin,
                         int breakerErrorThreshold, long breakerRetryMillis) {
        // Copying priority, plugin and ignore-cancelled keeps the wrapper in the delegate's
        // dispatch position and filtering.
        super(delegate.getListener(),
                NOOP,
                delegate.getPriority(), delegate.getPlugin(), delegate.isIgnoringCancelled());
        this.delegate = delegate;
        this.plugin = plugin;
        this.breakerErrorThreshold = breakerErrorThreshold;
        this.breakerRetryMillis = breakerRetryMillis;
    }

    @Override
    public void callEvent(Event event) throws EventException {
        if (eventName == null) {
            // Taken from the first event seen, so "?" is reported until the listener has fired
            // once.
            eventName = event.getClass().getSimpleName();
        }

        // Check circuit-breaker state.
        boolean halfOpenRecovery = false;
        if (breakerErrorThreshold > 0) {
            long openUntil = breakerOpenUntil;
            if (openUntil != 0) {
                if (System.currentTimeMillis() < openUntil) {
                    skipped.incrementAndGet();
                    return;
                } else {
                    // Pauzetijd voorbij: laat deze event door; als het slaagt, herstellen.
                    breakerOpenUntil = 0;
                    halfOpenRecovery = true;
                }
            }
        }

        // Check throttle
        int keepOneIn = throttleKeepOneIn;
        if (keepOneIn > 1) {
            // With keepOneIn 4, events 4, 8 and 12 pass and the other three of each four are
            // skipped; the counter keeps running across throttle changes.
            long c = throttleCounter.incrementAndGet();
            if (c % keepOneIn != 0) {
                skipped.incrementAndGet();
                return;
            }
        }

        long t0 = System.nanoTime();
        try {
            delegate.callEvent(event);
            consecutiveErrors.set(0);
            if (halfOpenRecovery) {
                plugin.getLogger().info(plugin.getLangManager()
                        .logMsg("log.breaker-recovered", "event", getEventName(), "plugin", ownerName()));
            }
        } catch (EventException ex) {
            onError();
            // Rethrowing leaves the failure to the caller's normal handling; only the counting is
            // added.
            throw ex;
        } catch (RuntimeException ex) {
            onError();
            throw ex;
        } finally {
            // Time is added even when the delegate throws; skipped events add none.
            timeNanos.addAndGet(System.nanoTime() - t0);
        }
    }

    private void onError() {
        errors.incrementAndGet();
        if (breakerErrorThreshold <= 0) return;
        int c = consecutiveErrors.incrementAndGet();
        // With threshold 50, the 50th error in a row pauses the listener for breakerRetryMillis
        // and resets the count.
        if (c >= breakerErrorThreshold) {
            consecutiveErrors.set(0);
            breakerOpenUntil = System.currentTimeMillis() + breakerRetryMillis;
            plugin.getLogger().warning(plugin.getLangManager().logMsg("log.breaker-paused",
                    "event", getEventName(), "plugin", ownerName(),
                    "seconds", String.valueOf(breakerRetryMillis / 1000)));
        }
    }

    private String ownerName() {
        return getPlugin() == null ? "?" : getPlugin().getName();
    }

    public RegisteredListener getDelegate() {
        return delegate;
    }

    /**
     * getAndSet reads and zeroes in one atomic step, so time added by a concurrent call lands in
     * this window or the next and is never lost.
     */
    public long drainTimeNanos() {
        return timeNanos.getAndSet(0);
    }

    public int drainErrors() {
        return errors.getAndSet(0);
    }

    public long drainSkipped() {
        return skipped.getAndSet(0);
    }

    public String getEventName() {
        return eventName == null ? "?" : eventName;
    }

    public int getThrottle() {
        return throttleKeepOneIn;
    }

    public void setThrottle(int keepOneIn) {
        // Values below 2 are raised to 2; clearThrottle is the way to switch the throttle off.
        this.throttleKeepOneIn = Math.max(2, keepOneIn);
    }

    public void clearThrottle() {
        this.throttleKeepOneIn = 0;
    }

    /**
     * Compares with the clock, so it turns false once the pause has passed, even before an event
     * clears the field.
     */
    public boolean isBreakerOpen() {
        return breakerOpenUntil > System.currentTimeMillis();
    }

    /**
     * Returns true whenever a pause time is stored, including one that has passed but has not yet
     * been cleared by an event.
     */
    public boolean resetBreaker() {
        if (breakerOpenUntil != 0) {
            breakerOpenUntil = 0;
            consecutiveErrors.set(0);
            return true;
        }
        return false;
    }
}
