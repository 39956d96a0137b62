// Stand-in (stubs/): a plain replacement for the Bukkit API and server, not the real one.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;

import standin.StandInServer;

/** Stand-in for the Bukkit API: a joined player. An op holds every permission, others none. */
public class Player extends LivingEntity implements CommandSender {

    private final StandInServer server;
    private final String name;
    private final String locale;
    private final boolean op;
    private final UUID uniqueId = UUID.randomUUID();

    public Player(StandInServer server, String name, String locale, boolean op, Location location) {
        super(EntityType.PLAYER, location);
        this.server = server;
        this.name = name;
        this.locale = locale;
        this.op = op;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    /** The client's language, e.g. "es_es". */
    public String getLocale() {
        return locale;
    }

    @Override
    public boolean hasPermission(String permission) {
        // Only op counts here; Bukkit also applies each permission's declared default.
        return op;
    }

    @Override
    public void sendMessage(String message) {
        server.print("[to " + name + "] " + message);
    }
}
