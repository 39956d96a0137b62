package com.syvilor.update;

import com.syvilor.SyviLorPlugin;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Checks whether a newer version of SyviLor has been released.
 *
 * A GET request is sent to the configured check URL without following
 * redirects; the version is parsed out of the Location header of the
 * 3xx redirect response.
 *
 * Network failures are non-fatal: they are logged and, for on-demand checks,
 * reported back to the sender.
 */
public class UpdateChecker {
    /** Captures versions like 1.22 or 2.0.1 out of different URL formats. */
    private static final Pattern VERSION_PATTERN = Pattern.compile("(\\d+(?:\\.\\d+)+)");

    private final SyviLorPlugin plugin;
    private final boolean enabled;
    private final long intervalTicks;
    private final int timeoutMillis;
    private final String checkUrl;
    private final String projectUrl;
    private final boolean notifyInGame;

    /**
     * Written on the main thread in applyResult and read from notifyIfPending; volatile keeps
     * reads current across threads.
     */
    private volatile String latestVersion;
    private volatile boolean upToDate = true;
    /**
     * Limits automatic in-game broadcasts to one per plugin load; command checks and join notices
     * ignore it.
     */
    private volatile boolean announcedThisSession = false;

    public UpdateChecker(SyviLorPlugin plugin) {
        this.plugin = plugin;
        this.enabled = plugin.getConfig().getBoolean("update-checker.enabled", true);
        // Ticks at 20 per second, so the default 12 hours is 20*60*60*12 = 864000 ticks; values
        // below 1 are raised to 1 hour.
        this.intervalTicks = 20L * 60L * 60L
                * Math.max(1, plugin.getConfig().getInt("update-checker.check-interval-hours", 12));
        // Applied separately to connect and read, so one check can take up to about twice this;
        // values below 1 become 1 second.
        this.timeoutMillis = 1000
                * Math.max(1, plugin.getConfig().getInt("update-checker.timeout-seconds", 5));
        this.checkUrl = plugin.getConfig().getString("update-checker.check-url",
                "https://dev.bukkit.org/projects/syvilor-clearlag/files/latest");
        this.projectUrl = plugin.getConfig().getString("update-checker.project-url",
                "https://dev.bukkit.org/projects/syvilor-clearlag");
        this.notifyInGame = plugin.getConfig().getBoolean("update-checker.notify-in-game", true);
    }

    /**
     * Starts the startup check (shortly after boot, so it never delays
     * server startup) and the recurring background check.
     */
    public void start() {
        if (!enabled) {
            return;
        }
        new BukkitRunnable() {
            @Override
            public void run() {
                // Delay of 100 ticks, about 5 seconds, before the first check.
                performCheck(null);
            }
        }.runTaskLaterAsynchronously(plugin, 100L);

        new BukkitRunnable() {
            @Override
            public void run() {
                performCheck(null);
            }
        }.runTaskTimerAsynchronously(plugin, intervalTicks, intervalTicks);
    }

    /** Runs an on-demand check and always reports back to the sender. */
    public void checkNow(final CommandSender sender) {
        sender.sendMessage(plugin.getLangManager().msg(sender, "update.checking"));
        new BukkitRunnable() {
            @Override
            public void run() {
                performCheck(sender);
            }
        }.runTaskAsynchronously(plugin);
    }

    private void performCheck(final CommandSender sender) {
        String found = null;
        String failure = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(checkUrl).openConnection();
            // The version comes from the Location header, which is only visible if the 3xx
            // response is not followed automatically.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            connection.setRequestProperty("User-Agent", "SyviLor-UpdateChecker");
            connection.setRequestMethod("GET");

            int status = connection.getResponseCode();
            // Any non-3xx status, including 200, counts as a failure because there is no redirect
            // target to parse.
            if (status >= 300 && status < 400) {
                String location = connection.getHeaderField("Location");
                found = extractVersion(location);
                if (found == null) {
                    failure = "could not parse a version from the redirect target";
                }
            } else {
                failure = "unexpected HTTP response code " + status;
            }
        } catch (Exception e) {
            // The message may be null for some exceptions; applyResult prints it through
            // String.valueOf.
            failure = e.getMessage();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        final String finalFound = found;
        final String finalFailure = failure;
        // Results are handed back to the main thread; the network work above runs on an async
        // thread.
        new BukkitRunnable() {
            @Override
            public void run() {
                applyResult(finalFound, finalFailure, sender);
            }
        }.runTask(plugin);
    }

    /** Runs on the main thread so chat messages and config access stay safe. */
    private void applyResult(String latest, String failure, CommandSender sender) {
        // A null version always means failure, whether from the network, the status code or
        // parsing.
        if (latest == null) {
            plugin.getLogger().info(plugin.getLangManager().logMsg(
                    "log.update-check-failed", "reason", String.valueOf(failure)));
            if (sender != null) {
                sender.sendMessage(plugin.getLangManager().msg(sender, "update.check-failed"));
            }
            return;
        }

        String current = plugin.getDescription().getVersion();
        // Only a strictly newer release counts; an equal or older remote version marks the plugin
        // as up to date.
        boolean updateAvailable = compareVersions(latest, current) > 0;
        latestVersion = latest;
        upToDate = !updateAvailable;

        if (updateAvailable) {
            plugin.getLogger().info(plugin.getLangManager().logMsg(
                    "log.update-available", "latest", latest, "current", current));
            if (sender != null) {
                sender.sendMessage(plugin.getLangManager().msg(sender, "update.available",
                        "latest", latest, "current", current, "url", projectUrl));
            } else if (notifyInGame && !announcedThisSession) {
                announcedThisSession = true;
                plugin.getLangManager().notifyLocalized("syvilor.notify", "update.available",
                        "latest", latest, "current", current, "url", projectUrl);
            }
        } else {
            plugin.getLogger().info(plugin.getLangManager().logMsg(
                    "log.update-up-to-date", "current", current));
            if (sender != null) {
                sender.sendMessage(plugin.getLangManager().msg(sender, "update.up-to-date",
                        "current", current));
            }
        }
    }

    /**
     * Notifies a joining staff member about a pending update. Uses the cached
     * result, so joining never triggers a new network request.
     */
    public void notifyIfPending(Player player) {
        if (!upToDate && latestVersion != null) {
            player.sendMessage(plugin.getLangManager().msg(player, "update.available",
                    "latest", latestVersion,
                    "current", plugin.getDescription().getVersion(),
                    "url", projectUrl));
        }
    }

    /**
     * Returns the last dotted version number found in the redirect target,
     * or null when there is none.
     */
    private String extractVersion(String url) {
        if (url == null) {
            return null;
        }
        Matcher matcher = VERSION_PATTERN.matcher(url);
        // Keeps the last match, so in a target with several dotted numbers the one nearest the end
        // wins.
        String version = null;
        while (matcher.find()) {
            version = matcher.group(1);
        }
        return version;
    }

    /** Compares dotted version strings. Returns a positive number when latest is newer. */
    private int compareVersions(String latest, String current) {
        String[] latestParts = latest.split("\\.");
        String[] currentParts = current.split("\\.");
        // Missing parts count as 0, so "1.2" equals "1.2.0" and "1.3" is newer than "1.2.9".
        int length = Math.max(latestParts.length, currentParts.length);
        for (int i = 0; i < length; i++) {
            int latestPart = i < latestParts.length ? parseIntSafe(latestParts[i]) : 0;
            int currentPart = i < currentParts.length ? parseIntSafe(currentParts[i]) : 0;
            if (latestPart != currentPart) {
                // Subtraction is bounded because parseIntSafe returns non-negative ints, so it
                // cannot overflow.
                return latestPart - currentPart;
            }
        }
        return 0;
    }

    private int parseIntSafe(String value) {
        try {
            // Strips non-digits, so "1-SNAPSHOT" reads as 1; an empty result or a digit run too
            // large for an int becomes 0.
            return Integer.parseInt(value.replaceAll("[^0-9]", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
