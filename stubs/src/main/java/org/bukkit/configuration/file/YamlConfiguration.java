// Stand-in for the Bukkit server API.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * YAML text through snakeyaml. An ItemStack is written as a map marked with "==", and read back
 * as an ItemStack; nulls in lists keep their places.
 */
public class YamlConfiguration extends FileConfiguration {

    private static final String TYPE_KEY = "==";

    @Override
    public void save(File file) throws IOException {
        file.getAbsoluteFile().getParentFile().mkdirs();
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Files.writeString(file.toPath(), new Yaml(options).dump(toPlain(this)));
    }

    // A missing, empty or unreadable file gives an empty configuration.
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.exists()) return config;
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            if (new Yaml().load(reader) instanceof Map<?, ?> map) fill(config, map);
        } catch (IOException | YAMLException e) {
            Logger.getLogger("YamlConfiguration").severe("Cannot load " + file + ": " + e.getMessage());
        }
        return config;
    }

    private static Object toPlain(Object value) {
        if (value instanceof ConfigurationSection section) {
            Map<String, Object> map = new LinkedHashMap<>();
            section.getKeys(false).forEach(key -> map.put(key, toPlain(section.get(key))));
            return map;
        }
        if (value instanceof List<?> list) return list.stream().map(YamlConfiguration::toPlain).toList();
        // Only type and amount are kept, so item meta is lost; Bukkit's serializer also writes the
        // meta and marks the map with the full class name instead of ItemStack.
        if (value instanceof ItemStack item) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put(TYPE_KEY, "ItemStack");
            map.put("type", item.getType().name());
            map.put("amount", item.getAmount());
            return map;
        }
        return value;
    }

    private static Object fromPlain(Object value) {
        if (value instanceof Map<?, ?> map && map.containsKey(TYPE_KEY)) {
            return new ItemStack(Material.valueOf((String) map.get("type")), ((Number) map.get("amount")).intValue());
        }
        if (value instanceof Map<?, ?> map) return fill(new ConfigurationSection(), map);
        if (value instanceof List<?> list) return list.stream().map(YamlConfiguration::fromPlain).collect(Collectors.toCollection(ArrayList::new));
        return value;
    }

    private static ConfigurationSection fill(ConfigurationSection section, Map<?, ?> map) {
        map.forEach((key, value) -> section.set(String.valueOf(key), fromPlain(value)));
        return section;
    }
}
