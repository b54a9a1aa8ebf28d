/*
 * Holds the command log entries in memory and persists them to command-logs.yml in the plugin data
 * folder under entries.<index>. getEntries hands out a copy and setEntries replaces the contents,
 * so callers edit a copy and write it back; every method locks the storage instance.
 */
package me.bellaren.tGGPunish.service;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;

import me.bellaren.tGGPunish.TGGPunish;
import me.bellaren.tGGPunish.model.CommandLogEntry;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class CommandLogStorage {
	private final TGGPunish plugin;
	private final File file;
	private final List<CommandLogEntry> entries = new ArrayList<>();

	public CommandLogStorage(TGGPunish plugin) {
		this.plugin = plugin;
		this.file = new File(plugin.getDataFolder(), "command-logs.yml");
	}

	public synchronized void load() {
		// Cleared first so loading again does not duplicate entries.
		this.entries.clear();
		if (!this.file.exists()) {
			// With no file yet, an empty file is written, since the list was just cleared.
			this.save();
			return;
		}
		YamlConfiguration configuration = YamlConfiguration.loadConfiguration(this.file);
		ConfigurationSection entrySection = configuration.getConfigurationSection("entries");
		if (entrySection == null) {
			return;
		}
		for (String key : entrySection.getKeys(false)) {
			ConfigurationSection section = entrySection.getConfigurationSection(key);
			if (section == null) {
				continue;
			}
			try {
				this.entries.add(CommandLogEntry.deserialize(section));
			} catch (IllegalArgumentException exception) {
				this.plugin.getLogger().warning("Skipped malformed command log entry at entries." + key);
			}
		}
		// Sorted by timestamp because key order in the file need not follow time.
		this.entries.sort(Comparator.comparingLong(CommandLogEntry::getTimestamp));
	}

	public synchronized void save() {
		// If the folder is missing and cannot be created, nothing is written.
		if (!this.plugin.getDataFolder().exists() && !this.plugin.getDataFolder().mkdirs()) {
			this.plugin.getLogger().warning("Could not create plugin data folder.");
			return;
		}
		YamlConfiguration configuration = new YamlConfiguration();
		// A fresh configuration is written whole, so keys are renumbered from 0 each save and no
		// stale keys remain.
		for (int i = 0; i < this.entries.size(); i++) {
			this.entries.get(i).serialize(configuration.createSection("entries." + i));
		}
		try {
			configuration.save(this.file);
		} catch (IOException exception) {
			this.plugin.getLogger().log(Level.SEVERE, "Could not save command-logs.yml", exception);
		}
	}

	public synchronized List<CommandLogEntry> getEntries() {
		return new ArrayList<>(this.entries);
	}

	public synchronized void setEntries(List<CommandLogEntry> updatedEntries) {
		this.entries.clear();
		this.entries.addAll(updatedEntries);
	}
}
