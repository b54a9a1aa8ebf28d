// Stand-in for Paper 1.21's org.bukkit.configuration.file.YamlConfiguration (Paper's API is not
// served by any registry here): reads and writes block-style YAML with SnakeYAML, as Bukkit does.
package org.bukkit.configuration.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {
    @Override
    public String saveToString() {
        String dump = yaml().dump(plain(this));
        return dump.equals("{}\n") ? "" : dump;
    }

    /** A missing file gives an empty configuration; a broken one is logged and gives an empty one too. */
    public static YamlConfiguration loadConfiguration(File file) {
        try {
            return load(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8), file.toString());
        } catch (FileNotFoundException exception) {
            return new YamlConfiguration();
        }
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        return load(reader, "configuration from stream");
    }

    private static YamlConfiguration load(Reader reader, String source) {
        YamlConfiguration configuration = new YamlConfiguration();
        try (BufferedReader in = new BufferedReader(reader)) {
            // YAML comments are dropped on load and never written back, while Bukkit's
            // YamlConfiguration processes comments and keeps them on save.
            Object data = yaml().load(in.lines().collect(Collectors.joining("\n")));
            if (data instanceof Map<?, ?> map) {
                fill(configuration, map);
            } else if (data != null) {
                throw new YAMLException("Top level is not a Map.");
            }
        } catch (Exception exception) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load " + source, exception);
        }
        return configuration;
    }

    private static void fill(ConfigurationSection section, Map<?, ?> map) {
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            String key = String.valueOf(entry.getKey());
            if (entry.getValue() instanceof Map<?, ?> child) {
                fill(section.createSection(key), child);
            } else {
                section.set(key, entry.getValue());
            }
        }
    }

    private static Object plain(Object value) {
        if (!(value instanceof MemorySection section)) {
            return value;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        section.getValues(false).forEach((key, child) -> map.put(key, plain(child)));
        return map;
    }

    private static Yaml yaml() {
        LoaderOptions loader = new LoaderOptions();
        loader.setMaxAliasesForCollections(Integer.MAX_VALUE);
        loader.setCodePointLimit(Integer.MAX_VALUE);
        DumperOptions dumper = new DumperOptions();
        dumper.setIndent(2);
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // A plain SafeConstructor means maps carrying Bukkit's '==' type key stay maps here, while
        // Bukkit's YamlConstructor turns them back into ConfigurationSerializable objects.
        return new Yaml(new SafeConstructor(loader), new Representer(dumper), dumper, loader);
    }
}
