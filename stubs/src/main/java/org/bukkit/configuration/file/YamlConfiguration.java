// Stand-in (stubs/): a plain replacement for the Bukkit API and server, not the real one.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** Stand-in for the Bukkit API: settings read from YAML by snakeyaml. */
public class YamlConfiguration extends FileConfiguration {

    @SuppressWarnings("unchecked")
    public void load(Reader reader) {
        Object loaded = new Yaml().load(reader);
        // Other top-level content is ignored; Bukkit throws InvalidConfigurationException.
        if (loaded instanceof Map) root = (Map<String, Object>) loaded;
    }

    /** Stand-in only: the file's settings, or none when it is missing. */
    public static YamlConfiguration loadConfiguration(File file) throws IOException {
        YamlConfiguration config = new YamlConfiguration();
        if (file.exists()) {
            try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                config.load(reader);
            }
        }
        return config;
    }
}
