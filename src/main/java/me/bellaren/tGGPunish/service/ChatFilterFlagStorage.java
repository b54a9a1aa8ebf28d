/*
 * Keeps the chat filter flags in memory and saves them, with the counter behind nextId, to
 * chatfilter-flags.yml in the plugin data folder. load replaces the list from disk sorted by
 * creation time, and writes an empty file when none exists. save builds the whole YAML document
 * while holding the lock. By default it hands only the file write to a single background thread,
 * so writes land in the order they were requested. shutdown drains that thread and then writes
 * once more synchronously.
 */
package me.bellaren.tGGPunish.service;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import me.bellaren.tGGPunish.TGGPunish;
import me.bellaren.tGGPunish.model.ChatFilterFlag;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class ChatFilterFlagStorage {
    private final TGGPunish plugin;
    private final File file;
    private final List<ChatFilterFlag> flags = new ArrayList<>();
    private final ExecutorService saveExecutor = Executors.newSingleThreadExecutor();
    /**
     * Numeric suffix for the next id. It is stored as meta.next-id, so ids handed out since the
     * last save reach disk only with the next save.
     */
    private long nextId = 1L;

    public ChatFilterFlagStorage(TGGPunish plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "chatfilter-flags.yml");
    }

    public synchronized void load() {
        flags.clear();
        nextId = 1L;
        if (!file.exists()) {
            save(false);
            return;
        }
        YamlConfiguration configuration = YamlConfiguration.loadConfiguration(file);
        nextId = configuration.getLong("meta.next-id", 1L);
        ConfigurationSection section = configuration.getConfigurationSection("flags");
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            ConfigurationSection flagSection = section.getConfigurationSection(key);
            if (flagSection != null) {
                flags.add(ChatFilterFlag.deserialize(flagSection));
            }
        }
        flags.sort(Comparator.comparingLong(ChatFilterFlag::getCreatedAt));
    }

    public synchronized void save() {
        save(true);
    }

    public synchronized void save(boolean async) {
        if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
            plugin.getLogger().warning("Could not create plugin data folder.");
            return;
        }
        YamlConfiguration configuration = new YamlConfiguration();
        configuration.set("meta.next-id", nextId);
        for (int i = 0; i < flags.size(); i++) {
            // Flags are stored under their list position, so the keys are renumbered on every save
            // and carry no identity.
            flags.get(i).serialize(configuration.createSection("flags." + i));
        }
        // Once shutdown has closed the executor, even an async request writes on the calling
        // thread.
        if (async && !saveExecutor.isShutdown()) {
            saveExecutor.submit(() -> {
                try {
                    configuration.save(file);
                } catch (IOException exception) {
                    plugin.getLogger().log(Level.SEVERE, "Could not save chatfilter-flags.yml", exception);
                }
            });
        } else {
            try {
                configuration.save(file);
            } catch (IOException exception) {
                plugin.getLogger().log(Level.SEVERE, "Could not save chatfilter-flags.yml", exception);
            }
        }
    }

    public synchronized void shutdown() {
        saveExecutor.shutdown();
        try {
            if (!saveExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                saveExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            saveExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }
        save(false);
    }

    public synchronized String nextId() {
        // Zero-padded to six digits: a counter of 7 yields FLAG-000007 and moves to 8.
        return "FLAG-" + String.format("%06d", nextId++);
    }

    public synchronized List<ChatFilterFlag> getAll() {
        // Returns a copy, so callers can change it without touching the stored list. Changes go
        // back through setAll.
        return new ArrayList<>(flags);
    }

    /**
     * Replaces the list as given, without sorting.
     */
    public synchronized void setAll(List<ChatFilterFlag> updated) {
        flags.clear();
        flags.addAll(updated);
    }
}
