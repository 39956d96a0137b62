package com.syvilor.commands;

import com.syvilor.SyviLorPlugin;
import com.syvilor.adaptive.AdaptiveController;
import com.syvilor.guardian.PluginGuardian;
import com.syvilor.stats.StatsManager;
import com.syvilor.stats.StatsSample;
import com.syvilor.tasks.ClearLagTask;
import com.syvilor.tasks.TpsMonitor;
import com.syvilor.update.UpdateChecker;
import com.syvilor.util.EntityCleaner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;

/**
 * {@link LagCommand} implements the {@code /lag} command and all of its
 * subcommands; it is both the {@link CommandExecutor} and the
 * {@link TabCompleter}.
 *
 * <p><b>What it does:</b> each subcommand is either an <em>action</em>
 * (clear, reload, update) or an <em>inspection</em> (tps, status, stats,
 * plugins). Both {@code /lag clear} and {@code /lag clear <radius>} delegate
 * to {@link EntityCleaner}; the plain form also resets the ClearLag
 * countdown.</p>
 *
 * <p><b>Permissions:</b> each subcommand is guarded by its own permission node
 * (syvilor.&lt;sub&gt;).</p>
 *
 * <p><b>Radius clamping:</b> {@code /lag clear <radius>} is clamped to
 * {@code clear-lag.command.max-radius} from config so a mistyped value cannot
 * clear the entire map.</p>
 *
 * <p><b>Module collaboration:</b> {@code /lag tps} reads live data from
 * {@link com.syvilor.tasks.TpsMonitor}; {@code /lag stats} asks
 * {@link com.syvilor.stats.StatsManager} for recent samples; {@code /lag plugins}
 * talks to {@link com.syvilor.guardian.PluginGuardian}.</p>
 *
 * <p><b>Lifecycle:</b> constructed once in {@link SyviLorPlugin#onEnable()} and
 * registered as both the {@code CommandExecutor} and {@code TabCompleter} for
 * {@code /lag}. It holds no state besides the plugin reference.</p>
 *
 * <p><b>Pitfall:</b> Bukkit invokes {@link #onTabComplete} on the main thread,
 * so it must not do disk or network I/O. Everything returned there is computed
 * from in-memory state.</p>
 */
public class LagCommand implements CommandExecutor, TabCompleter {

    /**
     * The order here is the order in which tab completion suggests subcommands.
     */
    private static final List<String> SUBCOMMANDS = Arrays.asList(
            "tps", "status", "stats", "plugins", "clear", "update", "reload");

    private static final List<String> CLEAR_RADIUS_SUGGESTIONS = Arrays.asList(
            "16", "32", "64", "128", "256");

    private final SyviLorPlugin plugin;

    /**
     * @param plugin the owning plugin instance; used for config, language keys,
     *               and cross-module access
     */
    public LagCommand(SyviLorPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Dispatches to the appropriate subcommand handler after checking the
     * sender's permission. Unknown subcommands (or no subcommand) just print
     * the help text instead of erroring out.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Subcommand matching ignores case, so "/lag TPS" works the same as "/lag tps".
        String sub = args[0].toLowerCase();
        if (sub.equals("tps")) {
            if (noPermission(sender, "syvilor.tps")) return true;
            sendTps(sender);
        } else if (sub.equals("status")) {
            if (noPermission(sender, "syvilor.status")) return true;
            sendStatus(sender);
        } else if (sub.equals("stats")) {
            if (noPermission(sender, "syvilor.stats")) return true;
            handleStats(sender, args);
        } else if (sub.equals("plugins")) {
            if (noPermission(sender, "syvilor.plugins")) return true;
            handlePlugins(sender, args);
        } else if (sub.equals("clear")) {
            if (noPermission(sender, "syvilor.clear")) return true;
            handleClear(sender, args);
        } else if (sub.equals("update")) {
            if (noPermission(sender, "syvilor.update")) return true;
            handleUpdate(sender);
        } else if (sub.equals("reload")) {
            if (noPermission(sender, "syvilor.reload")) return true;
            // Reload replaces every module, including the language manager, so the confirmation
            // message below is taken from the freshly loaded one.
            plugin.reloadPlugin();
            sender.sendMessage(plugin.getLangManager().msg(sender, "reloaded"));
        } else {
            sendHelp(sender);
        }
        // True is returned on every path, so Bukkit never prints the usage line from plugin.yml.
        return true;
    }

    /**
     * Tiny permission guard so every subcommand handler does not have to
     * repeat the same "if no permission, message + return" block.
     *
     * @return true if the sender was denied, false if they are allowed
     */
    private boolean noPermission(CommandSender sender, String permission) {
        if (sender.hasPermission(permission)) return false;
        sender.sendMessage(plugin.getLangManager().msg(sender, "no-permission"));
        return true;
    }

    /** Prints the help block from the language file. */
    private void sendHelp(CommandSender sender) {
        sender.sendMessage(plugin.getLangManager().msg(sender, "help.header"));
        sender.sendMessage(plugin.getLangManager().msg(sender, "help.tps"));
        sender.sendMessage(plugin.getLangManager().msg(sender, "help.status"));
        sender.sendMessage(plugin.getLangManager().msg(sender, "help.stats"));
        sender.sendMessage(plugin.getLangManager().msg(sender, "help.plugins"));
        sender.sendMessage(plugin.getLangManager().msg(sender, "help.clear"));
        sender.sendMessage(plugin.getLangManager().msg(sender, "help.update"));
        sender.sendMessage(plugin.getLangManager().msg(sender, "help.reload"));
    }

    private void handleClear(CommandSender sender, String[] args) {
        // No argument: same action as automatic clearing; also restart the countdown.
        if (args.length <= 1) {
            int amount = EntityCleaner.clean(plugin);
            ClearLagTask task = plugin.getClearLagTask();
            // The ClearLag task is null when clear-lag.enabled is false; then only the cleanup
            // runs.
            if (task != null) task.resetTimer();
            // The global result is broadcast to everyone, while the radius result further down
            // goes only to the sender.
            plugin.getLangManager().broadcastLocalized("clear.done", "count", String.valueOf(amount));
            return;
        }

        // With a radius argument: requires a player (for their location reference).
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getLangManager().msg(sender, "clear.need-player-for-radius"));
            return;
        }

        double radius;
        try {
            // parseDouble accepts "NaN" and "Infinity". Infinity is clamped to max below. NaN
            // fails both the <= 0 and > max checks, so it reaches the cleaner unchanged.
            radius = Double.parseDouble(args[1]);
        } catch (NumberFormatException e) {
            sender.sendMessage(plugin.getLangManager().msg(sender, "clear.invalid-radius", "input", args[1]));
            return;
        }
        // Zero and negative radii are rejected with the same message as text that will not parse.
        if (radius <= 0) {
            sender.sendMessage(plugin.getLangManager().msg(sender, "clear.invalid-radius", "input", args[1]));
            return;
        }

        // Safety cap to prevent mistyped huge values from clearing the entire map.
        double max = plugin.getConfig().getDouble("clear-lag.command.max-radius", 500);
        if (radius > max) {
            radius = max;
            sender.sendMessage(plugin.getLangManager().msg(sender, "clear.radius-clamped",
                    "max", String.valueOf((int) max)));
        }

        Player player = (Player) sender;
        int amount = EntityCleaner.clean(plugin, player.getLocation(), radius);
        sender.sendMessage(plugin.getLangManager().msg(sender, "clear.done-radius",
                "count", String.valueOf(amount), "radius", String.valueOf((int) radius)));
    }

    /**
     * Delegates to {@link UpdateChecker} for an immediate check, or reports
     * that the checker is unavailable if there is none.
     */
    private void handleUpdate(CommandSender sender) {
        UpdateChecker checker = plugin.getUpdateChecker();
        if (checker == null) {
            // This text is hard-coded and color-coded, not taken from the language file.
            sender.sendMessage(plugin.color("&cThe update checker is disabled in the config."));
            return;
        }
        checker.checkNow(sender);
    }

    /**
     * Asks the {@link StatsManager} for the most recent samples (1–20, default
     * 5) and prints them when the callback delivers the result or an error.
     */
    private void handleStats(final CommandSender sender, String[] args) {
        final StatsManager stats = plugin.getStatsManager();
        if (stats == null) {
            sender.sendMessage(plugin.getLangManager().msg(sender, "command.stats.disabled"));
            return;
        }
        int count = 5;
        if (args.length > 1) {
            try {
                // Example: "50" becomes 20, "0" or "-3" becomes 1, and "abc" keeps the default of
                // 5.
                count = Integer.parseInt(args[1]);
            } catch (NumberFormatException ignored) {
                // Invalid value falls back to 5.
            }
        }
        count = Math.max(1, Math.min(20, count));

        // The result comes through a callback, so the reply may arrive after this method has
        // returned; sender is final for that reason.
        stats.fetchRecent(count, new StatsManager.StatsCallback() {
            @Override
            public void accept(List<StatsSample> list, String error) {
                // A null list with no error is reported as an error with "no data", not as an
                // empty result.
                if (error != null || list == null) {
                    sender.sendMessage(plugin.getLangManager().msg(sender, "command.stats.error",
                            "message", error == null ? "no data" : error));
                    return;
                }
                if (list.isEmpty()) {
                    sender.sendMessage(plugin.getLangManager().msg(sender, "command.stats.empty"));
                    return;
                }
                sender.sendMessage(plugin.getLangManager().msg(sender, "command.stats.header",
                        "count", String.valueOf(list.size())));
                // A new formatter is made on each callback because SimpleDateFormat is not
                // thread-safe and the callback's thread is not fixed here.
                SimpleDateFormat format = new SimpleDateFormat("dd/MM HH:mm");
                for (StatsSample sample : list) {
                    sender.sendMessage(plugin.getLangManager().msg(sender, "command.stats.row",
                            "date", format.format(new Date(sample.createdAt)),
                            "tps", formatTps(sample.tps),
                            "players", String.valueOf(sample.players),
                            "mobs", String.valueOf(sample.mobs),
                            "used", String.valueOf(sample.memoryUsedMb),
                            "max", String.valueOf(sample.memoryMaxMb)));
                }
            }
        });
    }

    /**
     * Handler for {@code /lag plugins [restore]}. With no argument it prints
     * the per-plugin cost/error table, the top task counts and the quarantined
     * plugins. With {@code restore} it restores quarantined plugins and clears
     * all mitigations.
     */
    private void handlePlugins(CommandSender sender, String[] args) {
        PluginGuardian guardian = plugin.getPluginGuardian();
        if (guardian == null || !guardian.isEnabled()) {
            sender.sendMessage(plugin.getLangManager().msg(sender, "command.plugins.disabled"));
            return;
        }
        // /lag plugins restore -> full rollback of mitigations
        if (args.length > 1 && args[1].equalsIgnoreCase("restore")) {
            // Restore runs before clearing mitigations, and both counts are reported to the sender
            // together.
            int unquarantined = guardian.restoreQuarantined();
            int cleared = guardian.clearMitigations();
            sender.sendMessage(plugin.getLangManager().msg(sender, "command.plugins.restored",
                    "restored", String.valueOf(unquarantined), "cleared", String.valueOf(cleared)));
            return;
        }
        sender.sendMessage(plugin.getLangManager().msg(sender, "command.plugins.header"));
        List<PluginGuardian.Entry> entries = guardian.getSnapshot();
        if (entries.isEmpty()) {
            sender.sendMessage(plugin.getLangManager().msg(sender, "command.plugins.empty"));
        } else {
            int index = 1;
            for (PluginGuardian.Entry entry : entries) {
                // Status flags are assembled from language-file fragments.
                StringBuilder extras = new StringBuilder();
                // Several flags can apply at once; their fragments are concatenated with no
                // separator of their own.
                if (entry.skipped > 0) {
                    extras.append(plugin.getLangManager().fragment(sender,
                            "command.plugins.row-skipped", "count", String.valueOf(entry.skipped)));
                }
                if (entry.paused) {
                    extras.append(plugin.getLangManager().fragment(sender, "command.plugins.row-paused"));
                }
                if (entry.throttled) {
                    extras.append(plugin.getLangManager().fragment(sender, "command.plugins.row-throttled"));
                }
                sender.sendMessage(plugin.getLangManager().msg(sender, "command.plugins.row",
                        "position", String.valueOf(index), "plugin", entry.plugin,
                        "ms", String.valueOf(entry.ms), "event", entry.worstEvent,
                        "errors", String.valueOf(entry.errors), "extras", extras.toString()));
                index++;
            }
        }
        // Second section: top task counts.
        List<String> tasks = guardian.topTaskCounts(3);
        if (!tasks.isEmpty()) {
            sender.sendMessage(plugin.getLangManager().msg(sender, "command.plugins.tasks",
                    "list", joinColored(tasks)));
        }
        List<String> quarantined = guardian.describeQuarantined();
        if (!quarantined.isEmpty()) {
            sender.sendMessage(plugin.getLangManager().msg(sender, "command.plugins.quarantined",
                    "list", joinColored(quarantined)));
        }
    }

    /** Joins a list with gray commas, switching back to yellow before each following item. */
    private String joinColored(List<String> parts) {
        // Each item after the first is re-colored yellow after the gray comma, so the first item
        // keeps whatever color the surrounding message gives it.
        String separator = ChatColor.GRAY + ", " + ChatColor.YELLOW;
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (builder.length() > 0) builder.append(separator);
            builder.append(part);
        }
        return builder.toString();
    }

    /**
     * Renders the current TPS, the {@link TpsMonitor} averages (1/5/15 min)
     * and current JVM memory. If adaptive mode is on, also shows the current
     * stress and the mob/redstone factors. If the ClearLag task is running,
     * shows the seconds until the next cleanup.
     */
    private void sendTps(CommandSender sender) {
        TpsMonitor monitor = plugin.getTpsMonitor();
        sender.sendMessage(plugin.getLangManager().msg(sender, "command.tps.header"));
        // Unlike the other modules, the monitor is used without a null check; it is always created
        // in startModules, but it is null briefly during a reload.
        sender.sendMessage(plugin.getLangManager().msg(sender, "command.tps.current",
                "value", formatTps(monitor.getCurrentTps())));
        sender.sendMessage(plugin.getLangManager().msg(sender, "command.tps.averages",
                "m1", formatTps(monitor.getAverageTps(60)),
                "m5", formatTps(monitor.getAverageTps(300)),
                "m15", formatTps(monitor.getAverageTps(900))));

        Runtime runtime = Runtime.getRuntime();
        // Used memory is the heap the JVM has reserved minus its free part, in MiB (1048576 = 1024
        // * 1024), rounded down.
        long used = (runtime.totalMemory() - runtime.freeMemory()) / 1048576;
        long max = runtime.maxMemory() / 1048576;
        sender.sendMessage(plugin.getLangManager().msg(sender, "command.tps.memory",
                "used", String.valueOf(used), "max", String.valueOf(max)));

        AdaptiveController adaptive = plugin.getAdaptiveController();
        if (adaptive != null && adaptive.isEnabled()) {
            sender.sendMessage(plugin.getLangManager().msg(sender, "command.tps.stress",
                    "stress", adaptive.stressPercent(),
                    "mobfactor", String.format("%.2f", adaptive.mobLimitFactor()),
                    "redstonefactor", String.format("%.2f", adaptive.redstoneBudgetFactor())));
        }

        ClearLagTask task = plugin.getClearLagTask();
        if (task != null) {
            sender.sendMessage(plugin.getLangManager().msg(sender, "command.tps.next-cleanup",
                    "seconds", String.valueOf(task.getSecondsLeft())));
        }
    }

    /**
     * Counts entities per world by type and prints a line per world. This
     * loop runs on the main thread and calls {@link World#getEntities()}, so
     * on worlds with very many entities it can briefly cost TPS.
     */
    private void sendStatus(CommandSender sender) {
        sender.sendMessage(plugin.getLangManager().msg(sender, "command.status.header"));
        for (World world : Bukkit.getWorlds()) {
            int chunks = world.getLoadedChunks().length;
            int entities = 0, items = 0, mobs = 0, hostiles = 0;
            for (Entity entity : world.getEntities()) {
                entities++;
                // Items count toward entities but not mobs. Monsters count as both mobs and
                // hostiles. Other living non-players count only as mobs, and players count only as
                // entities.
                if (entity instanceof Item) items++;
                else if (entity instanceof Monster) {
                    mobs++;
                    hostiles++;
                } else if (entity instanceof LivingEntity && !(entity instanceof Player)) {
                    mobs++;
                }
            }
            sender.sendMessage(plugin.getLangManager().msg(sender, "command.status.world-line",
                    "world", world.getName(), "chunks", String.valueOf(chunks),
                    "entities", String.valueOf(entities), "items", String.valueOf(items),
                    "mobs", String.valueOf(mobs), "hostile", String.valueOf(hostiles)));
        }
    }

    /**
     * Color-codes a TPS value (green >= 18, yellow >= 15, else red) so admins
     * can spot trouble at a glance.
     */
    private String formatTps(double tps) {
        // Example: 17.99 is yellow, 14.9 is red, and 20.0 is green.
        ChatColor color = tps >= 18 ? ChatColor.GREEN
                : tps >= 15 ? ChatColor.YELLOW : ChatColor.RED;
        return color + String.format("%.1f", tps);
    }

    /**
     * First arg completes against the subcommand list; for {@code clear}, the
     * second arg suggests a few common radius values, and for {@code plugins}
     * it suggests {@code restore} (the permission check for an actual run
     * still happens in {@link #onCommand}).
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        List<String> result = new ArrayList<>();
        if (args.length == 1) {
            String prefix = args[0].toLowerCase();
            for (String sub : SUBCOMMANDS) {
                if (sub.startsWith(prefix)) result.add(sub);
            }
        } else if (args.length == 2 && args[0].equalsIgnoreCase("clear")) {
            String prefix = args[1].toLowerCase();
            for (String radius : CLEAR_RADIUS_SUGGESTIONS) {
                if (radius.startsWith(prefix)) result.add(radius);
            }
        } else if (args.length == 2 && args[0].equalsIgnoreCase("plugins")) {
            // An empty second argument matches, so "restore" is offered as soon as a space follows
            // "plugins".
            if ("restore".startsWith(args[1].toLowerCase())) result.add("restore");
        }
        // A list is always returned, never null; an empty list means no suggestions rather than
        // Bukkit's default player names.
        return result;
    }
}
