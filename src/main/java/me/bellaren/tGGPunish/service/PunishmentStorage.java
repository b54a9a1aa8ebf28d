/*
 * Holds each player's punishment history, a list of pending warning messages per player, and a
 * counter used to build record IDs, all persisted to punishments.yml. load replaces every
 * in-memory structure from the file. All methods are synchronized, and the getters return copied
 * lists so callers cannot change the stored ones. save serializes a snapshot under the lock and
 * writes it synchronously or on a single-thread executor; shutdown drains that executor and then
 * writes synchronously. Only the pending-warning mutators and clearAllData save on their own;
 * setHistory, clearHistory, setNextId and nextId rely on a later save.
 */
package me.bellaren.tGGPunish.service;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import me.bellaren.tGGPunish.TGGPunish;
import me.bellaren.tGGPunish.model.PunishmentRecord;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class PunishmentStorage {

    private final TGGPunish plugin;
    private final File file;
    private final Map<UUID, List<PunishmentRecord>> history = new HashMap<>();
    /**
     * Messages queued per player. They stay until clearPendingWarnings removes them, which also
     * deletes the player's key.
     */
    private final Map<UUID, List<String>> pendingWarnings = new HashMap<>();
    private final ExecutorService saveExecutor = Executors.newSingleThreadExecutor();
    /**
     * Persisted as meta.next-id, so IDs keep rising across restarts as long as a save follows each
     * nextId call.
     */
    private long nextId = 1L;

    public PunishmentStorage(TGGPunish plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "punishments.yml");
    }

    /**
     * Resets all state before reading, so sections missing from the file leave nothing stale
     * behind. A missing file is created with a synchronous save.
     */
    public synchronized void load() {
        history.clear();
        pendingWarnings.clear();
        nextId = 1L;

        if (!file.exists()) {
            save(false);
            return;
        }

        YamlConfiguration configuration = YamlConfiguration.loadConfiguration(file);
        // An absent key restarts the counter at 1.
        nextId = configuration.getLong("meta.next-id", 1L);

        ConfigurationSection pendingSection = configuration.getConfigurationSection("pending-warnings");
        if (pendingSection != null) {
            for (String uuidKey : pendingSection.getKeys(false)) {
                UUID uuid = UUID.fromString(uuidKey);
                List<String> warns = pendingSection.getStringList(uuidKey);
                pendingWarnings.put(uuid, new ArrayList<>(warns));
            }
        }

        ConfigurationSection playersSection = configuration.getConfigurationSection("players");
        if (playersSection == null) {
            return;
        }

        for (String uuidKey : playersSection.getKeys(false)) {
            UUID uuid = UUID.fromString(uuidKey);
            ConfigurationSection playerSection = playersSection.getConfigurationSection(uuidKey + ".history");
            if (playerSection == null) {
                continue;
            }

            List<PunishmentRecord> entries = new ArrayList<>();
            for (String index : playerSection.getKeys(false)) {
                ConfigurationSection recordSection = playerSection.getConfigurationSection(index);
                if (recordSection == null) {
                    continue;
                }
                entries.add(PunishmentRecord.deserialize(recordSection));
            }

            // Records are sorted by creation time, so the list order does not depend on how the
            // keys are ordered in the file.
            entries.sort(Comparator.comparingLong(PunishmentRecord::getCreatedAt));
            history.put(uuid, entries);
        }
    }

    public synchronized void save() {
        save(true);
    }

    /**
     * Each record goes under "players.<uuid>.history.<i>", where i is its list position; load
     * re-sorts by creation time anyway. The snapshot is built under the lock, so an async write is
     * not affected by later changes.
     */
    public synchronized void save(boolean async) {
        if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
            plugin.getLogger().warning("Could not create plugin data folder.");
            return;
        }

        YamlConfiguration configuration = new YamlConfiguration();
        configuration.set("meta.next-id", nextId);

        for (Map.Entry<UUID, List<PunishmentRecord>> entry : history.entrySet()) {
            String basePath = "players." + entry.getKey();
            List<PunishmentRecord> records = entry.getValue();

            for (int i = 0; i < records.size(); i++) {
                PunishmentRecord record = records.get(i);
                record.serialize(configuration.createSection(basePath + ".history." + i));
            }
        }

        for (Map.Entry<UUID, List<String>> entry : pendingWarnings.entrySet()) {
            // Empty warning lists are left out, so the file keeps no empty keys.
            if (!entry.getValue().isEmpty()) {
                configuration.set("pending-warnings." + entry.getKey(), entry.getValue());
            }
        }

        if (async && !saveExecutor.isShutdown()) {
            saveExecutor.submit(() -> {
                try {
                    configuration.save(file);
                } catch (IOException exception) {
                    plugin.getLogger().log(Level.SEVERE, "Could not save punishments.yml", exception);
                }
            });
        } else {
            try {
                configuration.save(file);
            } catch (IOException exception) {
                plugin.getLogger().log(Level.SEVERE, "Could not save punishments.yml", exception);
            }
        }
    }

    /**
     * Drains queued writes for up to five seconds before the final synchronous save, so no older
     * snapshot is written after it.
     */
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

    public synchronized String nextId(String prefix) {
        // The counter is zero-padded to at least six digits: prefix "BAN" with counter 42 gives
        // "BAN-000042" and leaves 43. At 1000000 the number just grows wider. The method does not
        // save.
        return prefix + "-" + String.format("%06d", nextId++);
    }

    public synchronized List<PunishmentRecord> getHistory(UUID playerUuid) {
        // Returns a new mutable list, which is empty for unknown players. The record objects
        // themselves are shared.
        return new ArrayList<>(history.getOrDefault(playerUuid, List.of()));
    }

    public synchronized void setHistory(UUID playerUuid, List<PunishmentRecord> records) {
        // The list is stored as given: it is copied but not sorted, and it is not saved.
        history.put(playerUuid, new ArrayList<>(records));
    }

    /**
     * Copies the map and each list, but the records inside are the same objects.
     */
    public synchronized Map<UUID, List<PunishmentRecord>> getAllHistory() {
        Map<UUID, List<PunishmentRecord>> copy = new HashMap<>();
        history.forEach((uuid, records) -> copy.put(uuid, new ArrayList<>(records)));
        return copy;
    }

    public synchronized List<String> getPendingWarnings(UUID playerUuid) {
        return new ArrayList<>(pendingWarnings.getOrDefault(playerUuid, List.of()));
    }

    public synchronized void addPendingWarning(UUID playerUuid, String warning) {
        List<String> warns = pendingWarnings.computeIfAbsent(playerUuid, k -> new ArrayList<>());
        warns.add(warning);
        save();
    }

    public synchronized void clearPendingWarnings(UUID playerUuid) {
        pendingWarnings.remove(playerUuid);
        save();
    }

    public synchronized void clearHistory() {
        // Clears history in memory only. Pending warnings, the counter and the file stay untouched
        // until the next save.
        this.history.clear();
    }

    public synchronized void clearAllData() {
        this.history.clear();
        this.pendingWarnings.clear();
        this.nextId = 1L;
        // Writes synchronously, so the file is empty before the method returns.
        save(false);
    }

    public synchronized void setNextId(long nextId) {
        this.nextId = nextId;
    }
}
