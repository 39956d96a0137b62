// Stand-in (stubs/): a plain replacement for the Bukkit API and server, not the real one.
package org.bukkit.plugin;

/** Stand-in for the Bukkit API: a loaded plugin. */
public interface Plugin {

    String getName();

    boolean isEnabled();
}
