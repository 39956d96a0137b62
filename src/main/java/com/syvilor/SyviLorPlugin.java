package com.syvilor;

import com.syvilor.adaptive.AdaptiveController;
import com.syvilor.commands.LagCommand;
import com.syvilor.guardian.PluginGuardian;
import com.syvilor.lang.LangManager;
import com.syvilor.lang.LocaleListener;
import com.syvilor.listeners.HopperListener;
import com.syvilor.listeners.ItemMergeListener;
import com.syvilor.listeners.MobLimitListener;
import com.syvilor.listeners.RedstoneListener;
import com.syvilor.stats.StatsManager;
import com.syvilor.tasks.ClearLagTask;
import com.syvilor.tasks.TpsMonitor;
import com.syvilor.update.UpdateChecker;
import com.syvilor.util.ServerVersion;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * {@link SyviLorPlugin} is the main Bukkit plugin class for SyviLor.
 *
 * <p><b>What it does:</b> SyviLor watches server health and trims things that
 * cause lag (ground items, mobs, redstone, hoppers, plugin event handlers).
 * Each feature is a small module that this plugin owns.</p>
 *
 * <p><b>Overview:</b> {@code onEnable()} calls {@link #startModules()}, which
 * constructs every module (TPS monitor, ClearLag task, mob limiter, redstone
 * limiter, …) and starts the ones that are enabled in {@code config.yml}.
 * {@code onDisable()} calls {@link #stopModules()}, which unwraps the plugin
 * guardian's handlers, cancels all scheduled tasks, unregisters listeners,
 * shuts down the stats manager and nulls every module reference.
 * {@code reloadPlugin()} tears down and rebuilds everything, so
 * {@code /lag reload} picks up config changes without restarting the server.</p>
 *
 * <p><b>Lifecycle:</b> {@code onEnable} saves the default config, starts modules
 * and registers the {@code /lag} command. Getters are exposed so other classes
 * (e.g. {@link com.syvilor.commands.LagCommand}) can reach the live module
 * instances.</p>
 *
 * <p><b>Pitfall:</b> every module that hooks Bukkit listeners or schedules tasks
 * must be stopped in {@link #stopModules()}; otherwise {@code /lag reload} would
 * leave old handlers running and duplicate work on every reload.</p>
 */
public class SyviLorPlugin extends JavaPlugin {

    private TpsMonitor tpsMonitor;
    private ClearLagTask clearLagTask;
    private StatsManager statsManager;
    private AdaptiveController adaptiveController;
    private PluginGuardian pluginGuardian;
    private LangManager langManager;
    private UpdateChecker updateChecker;

    @Override
    public void onEnable() {
        // The default config must be on disk before startModules, since every module reads its
        // settings from getConfig() in its constructor or start().
        saveDefaultConfig();
        // Modules are built before the command and the log lines below, which dereference
        // langManager and would throw if it were still null.
        startModules();

        LagCommand command = new LagCommand(this);
        getCommand("lag").setExecutor(command);
        getCommand("lag").setTabCompleter(command);

        String api = langManager.logMsg(ServerVersion.isModern() ? "log.api-modern" : "log.api-legacy");
        getLogger().info(langManager.logMsg("log.detected-version", "version", ServerVersion.displayName(), "mode", api));
        if (ServerVersion.isNewerThanTested()) {
            getLogger().info(langManager.logMsg("log.newer-than-tested", "tested",
                    ServerVersion.TESTED_MAX_MAJOR + "." + ServerVersion.TESTED_MAX_MINOR));
        }
        getLogger().info(langManager.logMsg("log.enabled", "server", Bukkit.getVersion()));
    }

    @Override
    public void onDisable() {
        // The disabled message is resolved before stopModules nulls langManager; if onEnable
        // failed before startModules ran, the plain English text is used instead.
        String disabled = langManager != null ? langManager.logMsg("log.disabled") : "SyviLor disabled.";
        stopModules();
        getLogger().info(disabled);
    }

    public void reloadPlugin() {
        // Stopping first cancels every task and unregisters every listener owned by this plugin,
        // so the rebuilt modules never run alongside the old ones.
        stopModules();
        // The config is reloaded between stop and start so the new module instances read fresh
        // values rather than the cached ones.
        reloadConfig();
        startModules();
    }

    private void startModules() {
        // The language manager is created first because the other modules may send localized
        // messages as soon as they start.
        langManager = new LangManager(this);
        langManager.load();
        // A reload builds a new manager, so players already online are cached again.
        for (Player player : Bukkit.getOnlinePlayers()) langManager.cacheJoin(player);
        Bukkit.getPluginManager().registerEvents(new LocaleListener(this), this);

        tpsMonitor = new TpsMonitor(this);
        tpsMonitor.start();

        adaptiveController = new AdaptiveController(this);
        adaptiveController.start();

        pluginGuardian = new PluginGuardian(this);
        pluginGuardian.start();

        updateChecker = new UpdateChecker(this);
        updateChecker.start();

        // Modules that are switched off are set to null, so getters return null and callers such
        // as LagCommand must check for it.
        if (getConfig().getBoolean("clear-lag.enabled", true)) {
            clearLagTask = new ClearLagTask(this);
            clearLagTask.start();
        } else {
            clearLagTask = null;
        }

        if (getConfig().getBoolean("stats.enabled", true)) {
            statsManager = new StatsManager(this);
            statsManager.start();
        } else {
            statsManager = null;
        }

        // These listeners are not kept in fields; they are removed only through
        // HandlerList.unregisterAll in stopModules.
        if (getConfig().getBoolean("mob-limiter.enabled", true)) {
            Bukkit.getPluginManager().registerEvents(new MobLimitListener(this), this);
        }
        if (getConfig().getBoolean("item-merge.enabled", true)) {
            Bukkit.getPluginManager().registerEvents(new ItemMergeListener(this), this);
        }
        if (getConfig().getBoolean("redstone-limiter.enabled", true)) {
            RedstoneListener redstone = new RedstoneListener(this);
            redstone.start();
            Bukkit.getPluginManager().registerEvents(redstone, this);
        }
        // Unlike the other limiters, the hopper limiter stays off when the key is missing.
        if (getConfig().getBoolean("hopper-limiter.enabled", false)) {
            HopperListener hopper = new HopperListener(this);
            hopper.start();
            Bukkit.getPluginManager().registerEvents(hopper, this);
        }
    }

    private void stopModules() {
        // Remove the guardian's handler wrappers before unregistering everything.
        if (pluginGuardian != null) {
            // Unwrapping must come before unregisterAll so the guardian can still restore other
            // plugins' handlers while it holds its references.
            pluginGuardian.unwrapAll();
            pluginGuardian = null;
        }
        // A single cancelTasks call stops every task scheduled with this plugin, including the
        // timers started by the TPS monitor, adaptive controller, clear task and update checker.
        Bukkit.getScheduler().cancelTasks(this);
        HandlerList.unregisterAll(this);
        if (statsManager != null) {
            statsManager.shutdown();
            statsManager = null;
        }
        // These modules need no explicit shutdown: their tasks and listeners were already removed
        // by the two calls above.
        tpsMonitor = null;
        clearLagTask = null;
        adaptiveController = null;
        updateChecker = null;
        langManager = null;
    }

    public TpsMonitor getTpsMonitor() {
        return tpsMonitor;
    }

    public AdaptiveController getAdaptiveController() {
        return adaptiveController;
    }

    public PluginGuardian getPluginGuardian() {
        return pluginGuardian;
    }

    public ClearLagTask getClearLagTask() {
        return clearLagTask;
    }

    public StatsManager getStatsManager() {
        return statsManager;
    }

    public LangManager getLangManager() {
        return langManager;
    }

    public UpdateChecker getUpdateChecker() {
        return updateChecker;
    }

    public String color(String text) {
        // A null input becomes an empty string rather than an exception.
        return ChatColor.translateAlternateColorCodes('&', text == null ? "" : text);
    }
}
