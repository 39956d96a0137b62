package com.syvilor.lang;

import com.syvilor.SyviLorPlugin;
import com.syvilor.update.UpdateChecker;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Cachea el idioma de cada jugador al entrar para usarlo en mensajes
 * y lo olvida al salir. En la misma entrada avisa de una actualización
 * pendiente a los jugadores con permiso syvilor.notify.
 */
public class LocaleListener implements Listener {

    private final SyviLorPlugin plugin;

    public LocaleListener(SyviLorPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * The language is cached before the update notice so that notice can already come out
     * localized.
     */
    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        plugin.getLangManager().cacheJoin(p);
        UpdateChecker up = plugin.getUpdateChecker();
        // getUpdateChecker may be null when update checks are off; the permission is checked here
        // before notifying.
        if (up != null && p.hasPermission("syvilor.notify")) {
            up.notifyIfPending(p);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        plugin.getLangManager().forget(e.getPlayer());
    }
}
