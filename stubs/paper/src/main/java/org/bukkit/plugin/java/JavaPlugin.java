// Stand-in for Paper's API: the base class of a plug-in's main class.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private static JavaPlugin loaded;

    private Server server;
    private String name;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration newConfig;

    /** Called by the server (reflectively, as Paper's loader does in this package) before onEnable. */
    final void init(Server server, String name, File dataFolder, Logger logger) {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
        this.logger = logger;
        loaded = this;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public String getName() {
        return name;
    }

    public Server getServer() {
        return server;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return logger;
    }

    /**
     * Passes the name on as given, whereas Bukkit lower-cases it, also tries the plug-in-prefixed
     * name, and gives null for another plug-in's command.
     */
    public PluginCommand getCommand(String name) {
        return server.getPluginCommand(name);
    }

    public FileConfiguration getConfig() {
        if (newConfig == null) {
            reloadConfig();
        }
        return newConfig;
    }

    /** Loads config.yml from the data folder, with the jar's config.yml as defaults. */
    public void reloadConfig() {
        newConfig = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        InputStream defaults = getClass().getClassLoader().getResourceAsStream("config.yml");
        if (defaults != null) {
            newConfig.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
        }
    }

    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            return;
        }
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource 'config.yml' cannot be found");
            }
            dataFolder.mkdirs();
            Files.copy(in, file.toPath());
        } catch (IOException exception) {
            logger.log(Level.SEVERE, "Could not save config.yml to " + file, exception);
        }
    }

    /**
     * Finds only the plug-in last passed to init, whereas Bukkit looks it up through the class
     * loader of the given class.
     */
    public static <T extends JavaPlugin> T getPlugin(Class<T> clazz) {
        if (!clazz.isInstance(loaded)) {
            throw new IllegalStateException(clazz.getName() + " is not loaded");
        }
        return clazz.cast(loaded);
    }
}
