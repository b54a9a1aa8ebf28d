/*
 * Records players' commands into an in-memory log held by CommandLogStorage, flags private-message
 * commands with their target, and answers newest-first queries by player or over all private
 * messages. reload reads the command-log config section, loads the file, trims to the entry cap
 * and starts an asynchronous autosave timer, so it runs before anything is recorded. Each change
 * sets a dirty flag that save, shutdown and the timer clear after writing. Public methods
 * synchronize on the service, and the autosave task locks the same monitor, so a save does not run
 * in the middle of recording an entry.
 */
package me.bellaren.tGGPunish.service;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import me.bellaren.tGGPunish.TGGPunish;
import me.bellaren.tGGPunish.model.CommandLogEntry;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public final class CommandLogService {
	/**
	 * Fallback labels when the config section is missing or its alias list is empty; matching is
	 * exact set membership, so each namespaced form needs its own entry.
	 */
	private static final List<String> DEFAULT_PRIVATE_MESSAGE_ALIASES = List.of(
		"msg",
		"minecraft:msg",
		"tell",
		"minecraft:tell",
		"w",
		"minecraft:w",
		"reply",
		"minecraft:reply",
		"r",
		"minecraft:r"
	);

	private final TGGPunish plugin;
	private final CommandLogStorage storage;

	private boolean enabled = true;
	private int maxStoredEntries = 5000;
	private int defaultQueryLimit = 20;
	/**
	 * 200 ticks is ten seconds at the server's 20 ticks per second.
	 */
	private long autosaveIntervalTicks = 200L;
	private Set<String> privateMessageAliases = Set.copyOf(DEFAULT_PRIVATE_MESSAGE_ALIASES);
	/**
	 * True while memory holds changes not yet written; set by recordCommand and trimToMaxEntries,
	 * cleared by save and the autosave task.
	 */
	private boolean dirty;
	private BukkitTask autosaveTask;

	public CommandLogService(TGGPunish plugin) {
		this.plugin = plugin;
		this.storage = new CommandLogStorage(plugin);
	}

	public synchronized void reload() {
		// Only persist pending changes; the in-memory list is empty before the first load.
		if (this.dirty) {
			this.save();
		}
		ConfigurationSection section = this.plugin.getConfig().getConfigurationSection("command-log");
		// A missing section leaves logging on; otherwise the key itself defaults to true.
		this.enabled = section == null || section.getBoolean("enabled", true);
		// Values below 1 become 1, so trimming always keeps at least the newest entry.
		this.maxStoredEntries = Math.max(1, section == null ? 5000 : section.getInt("max-stored-entries", 5000));
		this.defaultQueryLimit = Math.max(1, section == null ? 20 : section.getInt("default-query-limit", 20));
		// Floor of 20 ticks: a configured 5 becomes 20.
		this.autosaveIntervalTicks = Math.max(20L, section == null ? 200L : section.getLong("autosave-interval-ticks", 200L));
		this.privateMessageAliases = this.loadAliases(section);
		// load replaces the in-memory list with the file, and trimming afterwards applies a cap
		// that may have been lowered, marking the log dirty if anything was dropped.
		this.storage.load();
		this.trimToMaxEntries();
		// Restarted on every reload because the interval may have changed.
		this.restartAutosaveTask();
	}

	public synchronized void save() {
		this.storage.save();
		this.dirty = false;
	}

	public synchronized void shutdown() {
		if (this.autosaveTask != null) {
			this.autosaveTask.cancel();
			this.autosaveTask = null;
		}
		this.save();
	}

	/**
	 * Returns the stored entry, or empty when logging is off or the parser rejects the message.
	 * For label msg with first argument Steve, an online Steve gives his exact name and UUID; an
	 * offline one keeps the name as typed with a null UUID.
	 */
	public synchronized Optional<CommandLogEntry> recordCommand(Player player, String rawMessage) {
		if (!this.enabled) {
			return Optional.empty();
		}
		Optional<CommandLogParser.ParsedCommand> parsed = CommandLogParser.parse(rawMessage);
		if (parsed.isEmpty()) {
			return Optional.empty();
		}
		String targetName = "";
		UUID targetUuid = null;
		boolean privateMessage = this.isPrivateMessageCommand(parsed.get());
		if (privateMessage) {
			// isPrivateMessageCommand requires at least one argument, so getFirst cannot fail
			// here. A reply names no target, so its target is the last private-message partner.
			// A UUID is stored only if the target is online; otherwise the name is kept as given.
			targetName = parsed.get().isReply()
				? this.getLastPrivateMessagePartner(player.getUniqueId())
				: parsed.get().arguments().getFirst();
			Player onlineTarget = Bukkit.getPlayerExact(targetName);
			if (onlineTarget != null) {
				targetUuid = onlineTarget.getUniqueId();
				targetName = onlineTarget.getName();
			}
		}
		// getEntries returns a copy, so the new entry reaches storage only through setEntries
		// below.
		List<CommandLogEntry> entries = this.storage.getEntries();
		CommandLogEntry entry = new CommandLogEntry(
			System.currentTimeMillis(),
			player.getUniqueId(),
			player.getName(),
			parsed.get().normalizedCommand(),
			parsed.get().commandLabel(),
			privateMessage,
			targetName,
			targetUuid
		);
		entries.add(entry);
		this.storage.setEntries(this.trimEntries(entries));
		this.dirty = true;
		return Optional.of(entry);
	}

	/**
	 * Matches by UUID when the name resolves to a known player, so older entries under a previous
	 * name still match, and otherwise by case-insensitive name; results are newest first and
	 * capped by effectiveLimit.
	 */
	public synchronized List<CommandLogEntry> getCommandsByPlayer(String playerName, Integer limit) {
		String normalizedName = this.normalizeName(playerName);
		Optional<UUID> resolvedUuid = this.resolvePlayerUuid(playerName);
		return this.storage.getEntries().stream()
			.filter(entry -> this.matchesPlayer(entry.getPlayerUuid(), entry.getPlayerName(), normalizedName, resolvedUuid))
			.sorted(Comparator.comparingLong(CommandLogEntry::getTimestamp).reversed())
			.limit(this.effectiveLimit(limit))
			.toList();
	}

	public synchronized List<CommandLogEntry> getPrivateMessagesByPlayer(String playerName, Integer limit) {
		String normalizedName = this.normalizeName(playerName);
		Optional<UUID> resolvedUuid = this.resolvePlayerUuid(playerName);
		return this.storage.getEntries().stream()
			.filter(CommandLogEntry::isPrivateMessage)
			.filter(entry -> this.matchesPlayer(entry.getPlayerUuid(), entry.getPlayerName(), normalizedName, resolvedUuid)
				|| this.matchesPlayer(entry.getTargetUuid(), entry.getTargetName(), normalizedName, resolvedUuid))
			.sorted(Comparator.comparingLong(CommandLogEntry::getTimestamp).reversed())
			.limit(this.effectiveLimit(limit))
			.toList();
	}

	public synchronized List<CommandLogEntry> getAllPrivateMessages(Integer limit) {
		return this.storage.getEntries().stream()
			.filter(CommandLogEntry::isPrivateMessage)
			.sorted(Comparator.comparingLong(CommandLogEntry::getTimestamp).reversed())
			.limit(this.effectiveLimit(limit))
			.toList();
	}

	/**
	 * Finds the newest private message the player sent or received and returns the other party's
	 * name, or "Player" when none exists; received messages count only if the target UUID was
	 * stored.
	 */
	public synchronized String getLastPrivateMessagePartner(UUID playerUuid) {
		return this.storage.getEntries()
			.stream()
			.filter(CommandLogEntry::isPrivateMessage)
			.filter(entry -> entry.getPlayerUuid().equals(playerUuid) || entry.getTargetUuid() != null && entry.getTargetUuid().equals(playerUuid))
			.sorted(Comparator.comparingLong(CommandLogEntry::getTimestamp).reversed())
			.findFirst()
			.map(entry -> entry.getPlayerUuid().equals(playerUuid) ? entry.getTargetName() : entry.getPlayerName())
			.orElse("Player");
	}

	public synchronized boolean isPrivateMessageCommand(String rawMessage) {
		Optional<CommandLogParser.ParsedCommand> parsed = CommandLogParser.parse(rawMessage);
		return parsed.isPresent() && this.isPrivateMessageCommand(parsed.get());
	}

	/**
	 * Blank aliases are dropped and the rest trimmed and lowercased; an empty configured list
	 * falls back to the defaults, and the LinkedHashSet keeps config order.
	 */
	private Set<String> loadAliases(ConfigurationSection section) {
		List<String> configuredAliases = section == null
			? DEFAULT_PRIVATE_MESSAGE_ALIASES
			: section.getStringList("private-message-aliases");
		if (configuredAliases.isEmpty()) {
			configuredAliases = DEFAULT_PRIVATE_MESSAGE_ALIASES;
		}
		Set<String> aliases = new LinkedHashSet<>();
		for (String alias : configuredAliases) {
			if (alias != null && !alias.isBlank()) {
				aliases.add(alias.trim().toLowerCase(Locale.ROOT));
			}
		}
		return aliases;
	}

	private void restartAutosaveTask() {
		if (this.autosaveTask != null) {
			this.autosaveTask.cancel();
		}
		// The task runs off the main thread, so it takes the service lock before touching dirty;
		// both delay and period use the configured interval.
		this.autosaveTask = this.plugin.getServer().getScheduler().runTaskTimerAsynchronously(this.plugin, () -> {
			synchronized (this) {
				if (!this.dirty) {
					return;
				}
				this.storage.save();
				this.dirty = false;
			}
		}, this.autosaveIntervalTicks, this.autosaveIntervalTicks);
	}

	/**
	 * Works on a copy so the caller's list is left unchanged.
	 */
	private List<CommandLogEntry> trimEntries(List<CommandLogEntry> entries) {
		List<CommandLogEntry> trimmed = new ArrayList<>(entries);
		this.trimInPlace(trimmed);
		return trimmed;
	}

	private void trimToMaxEntries() {
		List<CommandLogEntry> entries = this.storage.getEntries();
		int before = entries.size();
		this.trimInPlace(entries);
		// Writes back and marks dirty only when trimming removed something.
		if (entries.size() != before) {
			this.storage.setEntries(entries);
			this.dirty = true;
		}
	}

	private void trimInPlace(List<CommandLogEntry> entries) {
		// Sorting oldest first lets removeFirst drop the oldest entries: a cap of 3 with 5 entries
		// removes the two earliest.
		entries.sort(Comparator.comparingLong(CommandLogEntry::getTimestamp));
		while (entries.size() > this.maxStoredEntries) {
			entries.removeFirst();
		}
	}

	private boolean matchesPlayer(UUID entryUuid, String entryName, String normalizedName, Optional<UUID> resolvedUuid) {
		// A UUID match wins; otherwise names are compared after normalizing, where a null entry
		// name becomes "" and matches only an empty query.
		if (entryUuid != null && resolvedUuid.isPresent() && entryUuid.equals(resolvedUuid.get())) {
			return true;
		}
		return this.normalizeName(entryName).equals(normalizedName);
	}

	private boolean isPrivateMessageCommand(CommandLogParser.ParsedCommand parsedCommand) {
		// A label alone is not a private message: "msg" with no arguments returns false, which
		// also guarantees recordCommand an argument to read.
		return this.privateMessageAliases.contains(parsedCommand.commandLabel()) && !parsedCommand.arguments().isEmpty();
	}

	public synchronized Optional<UUID> resolvePlayerUuid(String playerName) {
		Player online = Bukkit.getPlayerExact(playerName);
		if (online != null) {
			return Optional.of(online.getUniqueId());
		}
		OfflinePlayer offline = Bukkit.getOfflinePlayer(playerName);
		// A name that has never joined and is not online resolves to empty, leaving callers with
		// name matching only.
		if (!offline.hasPlayedBefore() && !offline.isOnline()) {
			return Optional.empty();
		}
		return Optional.of(offline.getUniqueId());
	}

	private String normalizeName(String value) {
		return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
	}

	/**
	 * Null uses the configured default, and any value is clamped to 1..100: 500 gives 100, 0 gives
	 * 1, and a default above 100 is still cut to 100.
	 */
	private long effectiveLimit(Integer requestedLimit) {
		int limit = requestedLimit == null ? this.defaultQueryLimit : requestedLimit;
		return Math.max(1, Math.min(limit, 100));
	}
}
