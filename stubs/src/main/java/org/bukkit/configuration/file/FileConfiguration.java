// Stand-in (stubs/): a plain replacement for the Bukkit API and server, not the real one.
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Bukkit API: settings read by dotted path ("a.b.c"). A path missing here is
 * looked up in the defaults, then the caller's default is used.
 */
public class FileConfiguration {

    protected Map<String, Object> root = new LinkedHashMap<>();
    private FileConfiguration defaults;

    /** Stand-in only: values for the paths this file lacks. */
    public void setDefaults(FileConfiguration defaults) {
        this.defaults = defaults;
    }

    private Object get(String path) {
        Object node = root;
        for (String part : path.split("\\.")) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(part) : null;
        }
        if (node == null && defaults != null) return defaults.get(path);
        return node;
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof Map ? def : value.toString();
    }

    public boolean getBoolean(String path, boolean def) {
        Object value = get(path);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    public int getInt(String path, int def) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    public long getLong(String path, long def) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).longValue() : def;
    }

    public double getDouble(String path, double def) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).doubleValue() : def;
    }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List) {
            // Each item, null too, becomes text; Bukkit keeps only strings and primitive values.
            for (Object item : (List<?>) get(path)) list.add(String.valueOf(item));
        }
        return list;
    }

    public List<Integer> getIntegerList(String path) {
        List<Integer> list = new ArrayList<>();
        for (String item : getStringList(path)) {
            try {
                // 3.5 is dropped here; Bukkit keeps it as 3.
                list.add(Integer.parseInt(item.trim()));
            } catch (NumberFormatException ignored) {
                // Items that are no whole number are left out.
            }
        }
        return list;
    }
}
