/*
 * Keeps player notes in an in-memory list, with the next id counter, and persists both to
 * notes.yml in the plugin data folder. reload rebuilds the list from the file, and each change
 * such as add, remove or clear saves the whole list again. Saves build the YAML snapshot while
 * holding the lock and can write it on a single background thread, so writes happen in the order
 * they were requested.
 */
package me.bellaren.tGGPunish.service;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.stream.Collectors;

import me.bellaren.tGGPunish.TGGPunish;
import me.bellaren.tGGPunish.model.Note;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class NoteService {
    private final TGGPunish plugin;
    private final File file;
    private final List<Note> notes = new ArrayList<>();
    private int nextNoteId = 1;
    private final ExecutorService saveExecutor = Executors.newSingleThreadExecutor();

    public NoteService(TGGPunish plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "notes.yml");
    }

    public synchronized void reload() {
        notes.clear();
        // The counter is reset before loading so that a missing file or missing meta key starts
        // ids at 1.
        nextNoteId = 1;

        if (!file.exists()) {
            // With no file yet, an empty notes.yml is written synchronously so it exists straight
            // away.
            save(false);
            return;
        }

        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        nextNoteId = config.getInt("meta.next-id", 1);

        ConfigurationSection notesSection = config.getConfigurationSection("notes");
        if (notesSection != null) {
            for (String key : notesSection.getKeys(false)) {
                ConfigurationSection sec = notesSection.getConfigurationSection(key);
                if (sec != null) {
                    try {
                        notes.add(Note.deserialize(sec));
                    } catch (Exception e) {
                        plugin.getLogger().warning("Failed to deserialize note entry: " + key);
                    }
                }
            }
        }
    }

    public synchronized void save() {
        save(true);
    }

    public synchronized void save(boolean async) {
        if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
            plugin.getLogger().warning("Could not create plugin data folder for notes.");
            return;
        }

        YamlConfiguration config = new YamlConfiguration();
        config.set("meta.next-id", nextNoteId);

        // Sections are keyed by list position and not by note id, so ids survive a save only
        // through the note's own serialized data.
        for (int i = 0; i < notes.size(); i++) {
            notes.get(i).serialize(config.createSection("notes." + i));
        }

        // Once the executor has been shut down, an async request falls back to writing on the
        // calling thread, so saves after shutdown still reach disk.
        if (async && !saveExecutor.isShutdown()) {
            saveExecutor.submit(() -> {
                try {
                    config.save(file);
                } catch (IOException exception) {
                    plugin.getLogger().log(Level.SEVERE, "Could not save notes.yml", exception);
                }
            });
        } else {
            try {
                config.save(file);
            } catch (IOException exception) {
                plugin.getLogger().log(Level.SEVERE, "Could not save notes.yml", exception);
            }
        }
    }

    public synchronized Note addNote(UUID targetUuid, String targetName, String actorName, String content) {
        // Ids come from a counter that only goes up and is saved as meta.next-id, so removed ids
        // are not reused after a reload.
        Note note = new Note(nextNoteId++, targetUuid, targetName, actorName, System.currentTimeMillis(), content);
        notes.add(note);
        save(true);
        return note;
    }

    public synchronized List<Note> getNotes(UUID targetUuid) {
        return notes.stream()
                .filter(n -> n.getTargetUuid().equals(targetUuid))
                .collect(Collectors.toList());
    }

    public synchronized boolean removeNote(UUID targetUuid, int noteId) {
        // Both the target and the id must match, so an id that belongs to another player's note
        // removes nothing and returns false.
        boolean removed = notes.removeIf(n -> n.getTargetUuid().equals(targetUuid) && n.getId() == noteId);
        if (removed) {
            save(true);
        }
        return removed;
    }

    public synchronized int clearNotes(UUID targetUuid) {
        List<Note> toRemove = getNotes(targetUuid);
        int count = toRemove.size();
        if (count > 0) {
            notes.removeAll(toRemove);
            save(true);
        }
        return count;
    }

    public void shutdown() {
        // Writes already queued still run, but this returns without waiting for them to finish.
        saveExecutor.shutdown();
    }
}
