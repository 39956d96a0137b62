/*
 * Loads the English and Spanish YAML message files from the plugin's lang folder and turns message
 * keys into text in each recipient's language. load() must run first, because it fills the
 * language table and sets the default and forced codes that every lookup reads. cacheJoin and
 * forget keep a per-player language cache keyed by UUID, which languageFor consults. msg, fragment
 * and logMsg all resolve through languageFor and configFor, then fill {name} placeholders. The
 * broadcast and notify helpers send msg output to the console and to online players, each in their
 * own language.
 */
package com.syvilor.lang;

import com.syvilor.SyviLorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Carga y resuelve los idiomas del plugin (archivos lang/*.yml).
 *
 * El prefijo (clave "prefix") se agrega delante de los mensajes devueltos por msg(...).
 * El idioma de cada jugador se determina con su locale de cliente, o se fuerza
 * vía config (lang.force).
 */
public class LangManager {

    private final SyviLorPlugin plugin;
    /**
     * Maps a language code to its parsed file. Only codes whose file loaded without error are
     * present, so containsKey also tells whether a language is usable.
     */
    private final Map<String, YamlConfiguration> languages = new HashMap<>();
    /**
     * Filled on join and cleared on quit; a player with no entry falls back to defaultLang in
     * languageFor.
     */
    private final Map<UUID, String> playerLanguage = new ConcurrentHashMap<>();
    private String defaultLang = "en";
    /**
     * Empty means no forcing; a forced code that is not in languages is ignored at lookup time.
     */
    private String forcedLang = "";

    public LangManager(SyviLorPlugin plugin) {
        this.plugin = plugin;
    }

    public void load() {
        // Clearing first lets load() run again without languages from an earlier load surviving.
        languages.clear();
        File dir = new File(plugin.getDataFolder(), "lang");
        if (!dir.exists()) dir.mkdirs();

        loadOne("en");
        loadOne("es");

        String configuredDefault = plugin.getConfig().getString("lang.default", "en");
        defaultLang = configuredDefault == null ? "en" : configuredDefault.trim().toLowerCase(Locale.ROOT);
        // Falls back to "en" only when it loaded; otherwise the configured code stays, configFor
        // finds nothing, and lookups return the raw key. Example: lang.default "FR " becomes "fr",
        // which is not loaded, so defaultLang becomes "en".
        if (!languages.containsKey(defaultLang)) {
            defaultLang = languages.containsKey("en") ? "en" : defaultLang;
        }
        String configuredForce = plugin.getConfig().getString("lang.force", "");
        forcedLang = configuredForce == null ? "" : configuredForce.trim().toLowerCase(Locale.ROOT);

        // Runs after defaultLang and forcedLang are set, so this line is itself resolved in the
        // new console language.
        plugin.getLogger().info(logMsg("log.languages-loaded",
                "languages", languages.keySet().toString(),
                "default", defaultLang,
                "forced", forcedLang.isEmpty() ? "auto" : forcedLang));
    }

    private void loadOne(String code) {
        String path = "lang/" + code + ".yml";
        File file = new File(plugin.getDataFolder(), path);
        // Copies the bundled file out only when it is absent, so edits made on disk are kept.
        if (!file.exists()) plugin.saveResource(path, false);
        Reader reader = null;
        try {
            reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
            YamlConfiguration cfg = new YamlConfiguration();
            cfg.load(reader);
            languages.put(code, cfg);
        } catch (Exception e) {
            // A failed file is left out of languages; since load() cleared the table first, this
            // warning can only use languages loaded so far, and otherwise prints the raw key.
            plugin.getLogger().warning(logMsg("log.lang-load-failed", "code", code, "error", String.valueOf(e.getMessage())));
        } finally {
            if (reader != null) {
                try { reader.close(); } catch (Exception ignored) {}
            }
        }
    }

    public void cacheJoin(Player player) {
        playerLanguage.put(player.getUniqueId(), detectLanguage(player));
    }

    public void forget(Player player) {
        playerLanguage.remove(player.getUniqueId());
    }

    private String detectLanguage(Player player) {
        if (!forcedLang.isEmpty() && languages.containsKey(forcedLang)) return forcedLang;
        String locale = readClientLocale(player);
        if (locale != null && locale.length() >= 2) {
            // Only the first two letters count. Example: "es_ES" gives "es"; "pt_BR" gives "pt",
            // which is not loaded, so defaultLang is used.
            String raw = locale.substring(0, 2).toLowerCase(Locale.ROOT);
            if (languages.containsKey(raw)) return raw;
        }
        return defaultLang;
    }

    private String readClientLocale(Player player) {
        try {
            // Looked up by reflection at run time; if the method is absent or throws, the catch
            // yields null and detectLanguage falls back to defaultLang.
            Method m = player.getClass().getMethod("getLocale");
            Object val = m.invoke(player);
            return val == null ? null : val.toString();
        } catch (Throwable t) {
            return null;
        }
    }

    /** Idioma efectivo del emisor (consola o jugador). */
    private String languageFor(CommandSender sender) {
        // Rechecked here and not only at join, so a player cached before a reload that set
        // lang.force still gets the forced language.
        if (!forcedLang.isEmpty() && languages.containsKey(forcedLang)) return forcedLang;
        if (sender instanceof Player) {
            String lang = playerLanguage.get(((Player) sender).getUniqueId());
            if (lang != null) return lang;
        }
        return defaultLang;
    }

    private YamlConfiguration configFor(String lang) {
        YamlConfiguration cfg = languages.get(lang);
        // Can still be null when the default language failed to load; callers then use the key as
        // the text.
        return (cfg != null) ? cfg : languages.get(defaultLang);
    }

    /** Mensaje con prefijo, en el idioma del destinatario. */
    public String msg(CommandSender sender, String key) {
        YamlConfiguration cfg = configFor(languageFor(sender));
        String prefix = (cfg == null) ? "" : cfg.getString("prefix", "");
        // A missing key yields the key itself, so gaps in a language file show up as raw keys.
        String text = (cfg == null) ? key : cfg.getString(key, key);
        return plugin.color(prefix + text);
    }

    public String msg(CommandSender sender, String key, String... repl) {
        // Placeholders are filled after the prefix and after plugin.color, so substituted values
        // don't pass through color.
        return applyPlaceholders(msg(sender, key), repl);
    }

    /** Fragmento sin prefijo. */
    public String fragment(CommandSender sender, String key, String... repl) {
        YamlConfiguration cfg = configFor(languageFor(sender));
        String text = (cfg == null) ? key : cfg.getString(key, key);
        return applyPlaceholders(plugin.color(text), repl);
    }

    private String applyPlaceholders(String text, String... repl) {
        String result = text;
        // Reads repl as name/value pairs, and a trailing unpaired element is skipped. Example:
        // ("code", "es", "x") only replaces "{code}" with "es".
        for (int i = 0; i + 1 < repl.length; i += 2) {
            result = result.replace("{" + repl[i] + "}", repl[i + 1]);
        }
        return result;
    }

    /** Anuncio al servidor: consola en su idioma efectivo + cada jugador en el suyo. */
    public void broadcastLocalized(String key, String... repl) {
        // Each recipient's text is resolved separately, so one broadcast can go out in several
        // languages.
        Bukkit.getConsoleSender().sendMessage(msg(Bukkit.getConsoleSender(), key, repl));
        for (Player p : Bukkit.getOnlinePlayers()) {
            p.sendMessage(msg(p, key, repl));
        }
    }

    /** Aviso a consola y a los jugadores con el permiso, localizado por jugador. */
    public void notifyLocalized(String permission, String key, String... repl) {
        Bukkit.getConsoleSender().sendMessage(msg(Bukkit.getConsoleSender(), key, repl));
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.hasPermission(permission)) p.sendMessage(msg(p, key, repl));
        }
    }

    /** Resuelve una clave enviada a consola sin prefijo ni color. */
    public String logMsg(String key, String... repl) {
        // The console never has a playerLanguage entry, so this resolves to the forced code if it
        // is loaded, else to defaultLang.
        YamlConfiguration cfg = configFor(languageFor(Bukkit.getConsoleSender()));
        String text = (cfg == null) ? key : cfg.getString(key, key);
        return applyPlaceholders(text, repl);
    }
}
