/*
 * Keeps the punishment ledger for the server and mirrors it remotely. It reads reasons, offense
 * ladders and display settings from the plugin config, then issues and revokes bans, mutes, shadow
 * mutes, warnings and kicks by editing each player's record list in PunishmentStorage. Each issued
 * or revoked punishment is also posted to a Discord bot endpoint and a Supabase punishments table.
 * Almost all public methods are synchronized on the instance, so history reads and writes share
 * one lock. Network calls run on HttpClient or virtual threads, and work that must touch players
 * is passed back to the Bukkit scheduler. reload must run before reasons or offense ladders are
 * used, because the constructor only sets defaults and storage.load is called only from reload.
 */
package me.bellaren.tGGPunish.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import me.bellaren.tGGPunish.TGGPunish;
import me.bellaren.tGGPunish.model.ConfiguredReason;
import me.bellaren.tGGPunish.model.PunishmentRecord;
import me.bellaren.tGGPunish.model.PunishmentType;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Mutable state here is the config-derived fields and maps plus the PunishmentStorage it owns. The
 * maps are rebuilt in place on each reload, so callers holding a map returned by reasons() see the
 * new contents afterwards.
 */
public final class PunishmentService {
    /**
     * One parser instance serves every template and message, because the service formats
     * components in many places.
     */
    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();
    /**
     * createPunishment writes this revoke reason onto each active record that a new punishment of
     * the same type supersedes. getNextOffenseLevel compares against this exact string to keep
     * counting such records, so records saved under different text would stop counting toward
     * offense levels.
     */
    private static final String REPLACED_REASON = "Replaced by newer punishment";

    private final TGGPunish plugin;
    private final PunishmentStorage storage;
    /**
     * Keys are lower-cased reason keys, so lookups ignore case. Each value keeps the key in its
     * configured case. The insertion order follows the config, so listings come out in config
     * order.
     */
    private final Map<String, ConfiguredReason> banReasons = new LinkedHashMap<>();
    /**
     * This map is filled from mute-type entries, and reasons() also returns it for every type that
     * is not BAN.
     */
    private final Map<String, ConfiguredReason> muteReasons = new LinkedHashMap<>();

    /**
     * This stays null until setMuteGroupService is called, and until then syncMuteGroupState does
     * nothing.
     */
    private MuteGroupService muteGroupService;
    /**
     * The getter hands out this concurrent set itself, and no method here adds to, removes from or
     * reads it, so its contents are managed entirely through that reference.
     */
    private final Set<UUID> tggKickingPlayers = ConcurrentHashMap.newKeySet();

    /**
     * The live set is returned rather than a copy, so changes made through it are seen by every
     * holder.
     */
    public Set<UUID> getTggKickingPlayers() {
        return tggKickingPlayers;
    }

    // Supabase / Discord Bot settings
    private static final HttpClient HTTP_CLIENT = HttpClient.newHttpClient();
    /**
     * reload overwrites this default with discord.bot-url. broadcastToDiscordBot posts to this
     * base with "/broadcast-punishment" appended.
     */
    private String discordBotUrl = "http://localhost:3000";
    /**
     * While the URL or the key below is blank, addPendingWarning, fetchAndDeliverPendingWarnings
     * and pullDataFromSupabase stay local or stop. Other remote calls check
     * plugin.isSupabaseConfigured() instead.
     */
    private String supabaseUrl = "";
    private String supabaseAnonKey = "";

    /**
     * The appeal link and network name below are inserted into the ban screen as plain text
     * through unparsed placeholders.
     */
    private String discordUrl;
    private String discordLabel;
    private String networkName;
    private String banScreenTemplate;
    private String guiTitleTemplate;
    /**
     * The ban-broadcast settings change only when the config has a ban-broadcast section.
     * Otherwise the constructor defaults, or the values from the last reload, stay in force.
     */
    private boolean banBroadcastEnabled;
    private String banBroadcastSound;
    private float banBroadcastVolume;
    private float banBroadcastPitch;
    private String banBroadcastFormat;

    /**
     * reload stores this upper-cased, and this class only exposes it through getSystemMode.
     */
    private String systemMode;
    /**
     * getNextOffenseLevel turns this into a millisecond gap. Matching offenses further apart than
     * this start the level count again.
     */
    private int resetTimerDays;
    /**
     * applyOffense fills the <category> and <level> tokens with plain String.replace before any
     * MiniMessage parsing happens.
     */
    private String reasonFormat;
    /**
     * The map is keyed by lower-cased category name. Each value maps an offense level to a
     * duration spec, and the spec "warning" in any case makes applyOffense issue a warning
     * instead.
     */
    private final Map<String, Map<Integer, String>> offenses = new LinkedHashMap<>();
    /**
     * This holds category names in their configured case and load order. applyOffense uses it to
     * find the display form of a category, and the getter returns the live list.
     */
    private final List<String> offenseCategories = new ArrayList<>();
    public String getSystemMode() {
        return systemMode;
    }

    public List<String> getOffenseCategories() {
        return offenseCategories;
    }

    /**
     * reload sets this from punishment-system.history-page-size, with 10 as the default. It is
     * only exposed here and is never used for paging inside this class.
     */
    private int historyPageSize;

    public int getHistoryPageSize() {
        return historyPageSize;
    }

    /**
     * Most fields are given the same defaults that reload falls back to, so a service that has
     * never been reloaded still formats ban screens and broadcasts.
     */
    public PunishmentService(TGGPunish plugin) {
        this.plugin = plugin;
        this.discordUrl = "https://discord.gg/yourserver";
        this.discordLabel = "discord.gg/yourserver";
        // reload falls back to this literal for a missing network-name. For the other templates it
        // keeps the current value instead.
        this.networkName = "BetterPunish Network";
        // createBanScreen fills <network_name>, <id>, <reason>, <staff>, <duration>, <expires>,
        // <discord_label> and <discord_url>.
        this.banScreenTemplate = """
                <newline><gradient:#ff6b6b:#ffb86c><bold>Your access has been suspended</bold></gradient>
                <gray>------------------------------------------</gray>
                <white>Network:</white> <gradient:#ffd166:#f97316><bold><network_name></bold></gradient>
                <white>Punishment ID:</white> <gold><bold><id></bold></gold>
                <white>Reason:</white> <red><reason></red>
                <white>Issued by:</white> <yellow><staff></yellow>
                <white>Duration:</white> <aqua><duration></aqua>
                <white>Expires:</white> <aqua><expires></aqua>
                <gray>------------------------------------------</gray>
                <white>Think this was a mistake?</white>
                <white>Appeal:</white> <gradient:#7dd3fc:#22d3ee><bold><discord_label></bold></gradient>
                <gray><discord_url></gray>
                <newline>
                """;
        // Only getGuiTitleTemplate reads this. Its <type> and <page> tags are not resolved
        // anywhere in this class.
        this.guiTitleTemplate = "<gradient:#f97316:#fb7185><bold>BetterPunish</bold></gradient> <gray>-</gray> <white><type></white> <dark_gray>[<page>]</dark_gray>";
        this.banBroadcastEnabled = true;
        // This is a Bukkit Sound constant name that is resolved only when a ban is broadcast, so a
        // bad name shows up first as a logged warning at that moment.
        this.banBroadcastSound = "ITEM_MACE_SMASH_GROUND";
        this.banBroadcastVolume = 1.5f;
        this.banBroadcastPitch = 0.8f;
        // playBanSoundAndBroadcast fills <player>, <staff>, <reason>, <duration> and <id>, all as
        // unparsed text.
        this.banBroadcastFormat = "<newline><red><bold>☠ PLAYER BANNED ☠</bold></red><newline><gray>------------------------------------------</gray><newline><white>Player</white> <gradient:#ff4b2b:#ff416c><bold><player></bold></gradient> <white>was banned by</white> <yellow><staff></yellow>!<newline><white>Reason:</white> <red><reason></red><newline><white>Duration:</white> <aqua><duration></aqua><newline><gray>------------------------------------------</gray><newline>";
        this.systemMode = "OFFENSE";
        this.resetTimerDays = 90;
        this.reasonFormat = "<category>";
        this.historyPageSize = 10;
        // The storage is created here, but its data is read only when reload calls storage.load.
        this.storage = new PunishmentStorage(plugin);
    }

    public String getGuiTitleTemplate() {
        return guiTitleTemplate;
    }

    /**
     * The config is reloaded first so every getter after it sees the new file. Reason maps and
     * offense tables are then cleared and rebuilt from one of two layouts, and storage is reloaded
     * last.
     */
    public synchronized void reload() {
        plugin.reloadConfig();

        // Clearing first means a reason removed from the config disappears instead of lingering
        // from the previous load.
        banReasons.clear();
        muteReasons.clear();

        networkName = plugin.getConfig().getString("network-name", "BetterPunish Network");
        banScreenTemplate = plugin.getConfig().getString("ban-screen.format", banScreenTemplate);
        guiTitleTemplate = plugin.getConfig().getString("gui.punishment-title-format", guiTitleTemplate);
        discordUrl = plugin.getConfig().getString("discord.invite-url", discordUrl);
        discordLabel = plugin.getConfig().getString("discord.display", discordLabel);
        discordBotUrl = plugin.getConfig().getString("discord.bot-url", "http://localhost:3000");

        // Trailing slashes are stripped so appending "/rest/v1/..." never produces a double slash.
        // A value ending in "//" loses both slashes.
        supabaseUrl = plugin.getConfig().getString("supabase.url", "").replaceAll("/+$", "");
        supabaseAnonKey = plugin.getConfig().getString("supabase.anon-key", "");

        // When the section is missing, these fields keep their previous values rather than being
        // reset.
        ConfigurationSection broadcastSection = plugin.getConfig().getConfigurationSection("ban-broadcast");
        if (broadcastSection != null) {
            banBroadcastEnabled = broadcastSection.getBoolean("enabled", true);
            banBroadcastSound = broadcastSection.getString("sound", "ITEM_MACE_SMASH_GROUND");
            banBroadcastVolume = (float) broadcastSection.getDouble("volume", 1.5);
            banBroadcastPitch = (float) broadcastSection.getDouble("pitch", 0.8);
            banBroadcastFormat = broadcastSection.getString("format", banBroadcastFormat);
        }

        // The mode is upper-cased with the ROOT locale, so "offense" and "OFFENSE" are treated the
        // same.
        systemMode = plugin.getConfig().getString("punishment-system.mode", "OFFENSE").toUpperCase(Locale.ROOT);
        resetTimerDays = plugin.getConfig().getInt("punishment-system.reset-timer-days", 90);
        reasonFormat = plugin.getConfig().getString("punishment-system.reason-format", "<category>");
        historyPageSize = plugin.getConfig().getInt("punishment-system.history-page-size", 10);

        // Both offense structures are cleared together, so the category list and the ladders are
        // rebuilt from the same source.
        offenses.clear();
        offenseCategories.clear();

        ConfigurationSection reasonsSection = plugin.getConfig().getConfigurationSection("reasons");
        // A missing or empty "reasons" section selects the older layout: separate ban-reasons and
        // mute-reasons sections plus a standalone offenses section.
        if (reasonsSection == null || reasonsSection.getKeys(false).isEmpty()) {
            ConfigurationSection banSection = plugin.getConfig().getConfigurationSection("ban-reasons");
            if (banSection != null) {
                loadReasonsInto(banSection, banReasons);
            }

            ConfigurationSection muteSection = plugin.getConfig().getConfigurationSection("mute-reasons");
            if (muteSection != null) {
                loadReasonsInto(muteSection, muteReasons);
            }

            // With no offenses configured, the built-in ladders are loaded, so offense mode always
            // has categories to work with.
            ConfigurationSection offensesSection = plugin.getConfig().getConfigurationSection("offenses");
            if (offensesSection == null || offensesSection.getKeys(false).isEmpty()) {
                loadDefaultOffenses();
            } else {
                // Each key is added to the category list even when its value is not a section.
                // Only keys that are sections get an offense ladder.
                for (String key : offensesSection.getKeys(false)) {
                    offenseCategories.add(key);
                    ConfigurationSection catSection = offensesSection.getConfigurationSection(key);
                    if (catSection != null) {
                        Map<Integer, String> levels = new LinkedHashMap<>();
                        for (String subKey : catSection.getKeys(false)) {
                            if (subKey.startsWith("offense-")) {
                                try {
                                    // A key such as "offense-2" gives level 2. A key with a
                                    // non-numeric suffix, such as "offense-x", is skipped without
                                    // a warning, and keys without the prefix are ignored.
                                    int level = Integer.parseInt(subKey.substring("offense-".length()));
                                    levels.put(level, catSection.getString(subKey));
                                } catch (NumberFormatException ignored) {
                                }
                            }
                        }
                        // The ladder is stored under the lower-cased key, while the category list
                        // keeps the original case for display.
                        offenses.put(key.toLowerCase(Locale.ROOT), levels);
                    }
                }
            }
        } else {
            // In the unified layout, every entry defines both a reason (ban or mute) and an
            // offense ladder under the same key.
            for (String key : reasonsSection.getKeys(false)) {
                ConfigurationSection sec = reasonsSection.getConfigurationSection(key);
                if (sec == null) continue;

                // Only the exact type MUTE (after upper-casing) makes a mute reason. Any other
                // value, including a missing type, makes a ban reason.
                String typeStr = sec.getString("type", "BAN").toUpperCase(Locale.ROOT);
                String display = sec.getString("display", key);
                String duration = sec.getString("duration", "permanent");
                // The reason keeps its configured-case key as its key, and the display text
                // defaults to the key when none is set.
                ConfiguredReason reason = new ConfiguredReason(key, display, duration);

                if (typeStr.equals("MUTE")) {
                    muteReasons.put(key.toLowerCase(Locale.ROOT), reason);
                } else {
                    banReasons.put(key.toLowerCase(Locale.ROOT), reason);
                }

                // Levels here are plain integer keys such as "1" and "2". Non-numeric keys are
                // skipped.
                ConfigurationSection offSection = sec.getConfigurationSection("offenses");
                Map<Integer, String> levels = new LinkedHashMap<>();
                if (offSection != null) {
                    for (String subKey : offSection.getKeys(false)) {
                        try {
                            int level = Integer.parseInt(subKey);
                            levels.put(level, offSection.getString(subKey));
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }
                // An entry with no valid levels becomes a one-step ladder that uses its own
                // duration. For example, duration "7d" gives {1=7d}, so every configured reason
                // can be used as an offense category.
                if (levels.isEmpty()) {
                    levels.put(1, duration);
                }
                offenses.put(key.toLowerCase(Locale.ROOT), levels);
                offenseCategories.add(key);
            }
        }

        // Stored history is reloaded after the config, so reload always reflects the data on disk
        // as well as the new settings.
        storage.load();
    }

    /**
     * Both structures are cleared again here so the built-in set never mixes with partial config
     * data.
     */
    private void loadDefaultOffenses() {
        offenseCategories.clear();
        offenses.clear();
        // Map.of ladders are immutable and are only looked up by level, so their iteration order
        // does not matter.
        addDefaultOffense("Cheating", Map.of(1, "7d", 2, "30d", 3, "permanent"));
        addDefaultOffense("Exploiting", Map.of(1, "14d", 2, "60d", 3, "permanent"));
        addDefaultOffense("Doxxing", Map.of(1, "permanent"));
        addDefaultOffense("AltAbuse", Map.of(1, "90d", 2, "permanent"));
        addDefaultOffense("HateSpeech", Map.of(1, "90d", 2, "permanent"));
        addDefaultOffense("ServerCrashAttempts", Map.of(1, "30d", 2, "permanent"));
        // The duration spec "Warning" makes applyOffense issue a warning at that level instead of
        // a timed punishment.
        addDefaultOffense("Advertising", Map.of(1, "Warning", 2, "7d", 3, "permanent"));
        addDefaultOffense("Spam", Map.of(1, "Warning", 2, "30m", 3, "2h"));
        addDefaultOffense("Toxicity", Map.of(1, "Warning", 2, "1h", 3, "24h"));
        addDefaultOffense("StaffImpersonation", Map.of(1, "12h", 2, "1d", 3, "14d"));
        addDefaultOffense("Harassment/Trolling", Map.of(1, "Warning", 2, "6h", 3, "1d"));
        addDefaultOffense("GameplayViolations", Map.of(1, "Warning", 2, "1d", 3, "3d"));
        addDefaultOffense("Duping", Map.of(1, "30d", 2, "permanent"));
        addDefaultOffense("Racism", Map.of(1, "20d", 2, "permanent"));
        addDefaultOffense("NSFW", Map.of(1, "10d", 2, "permanent"));
        addDefaultOffense("BugAbuse", Map.of(1, "20d", 2, "permanent"));
    }

    /**
     * The display name goes into the category list as given, and the ladder is stored under its
     * lower-cased form.
     */
    private void addDefaultOffense(String category, Map<Integer, String> levels) {
        offenseCategories.add(category);
        offenses.put(category.toLowerCase(Locale.ROOT), levels);
    }

    /**
     * Storage writes are delegated under the service lock, so they never interleave with history
     * edits made by other synchronized methods.
     */
    public synchronized void save() {
        storage.save();
    }

    /**
     * Shutdown goes through the same lock, so it waits for any history edit already in progress.
     */
    public synchronized void shutdown() {
        storage.shutdown();
    }

    /**
     * The service is injected after construction. syncMuteGroupState ignores mute changes until it
     * is set.
     */
    public synchronized void setMuteGroupService(MuteGroupService muteGroupService) {
        this.muteGroupService = muteGroupService;
    }

    /**
     * The view is read-only, but it still shows later reloads. BAN returns the ban reasons, and
     * every other type, including SHADOWMUTE, WARN and KICK, returns the mute reasons.
     */
    public synchronized Map<String, ConfiguredReason> reasons(PunishmentType type) {
        return Collections.unmodifiableMap(type == PunishmentType.BAN ? banReasons : muteReasons);
    }

    /**
     * The type must match exactly, so asking for MUTE never returns a SHADOWMUTE. When several
     * records of the type are active, the one with the latest creation time wins.
     */
    public synchronized Optional<PunishmentRecord> getActivePunishment(UUID uuid, PunishmentType type) {
        long now = System.currentTimeMillis();
        return storage.getHistory(uuid).stream()
                .filter(record -> record.getType() == type)
                .filter(record -> record.isActive(now))
                .max(Comparator.comparingLong(PunishmentRecord::getCreatedAt));
    }

    /**
     * Each player adds at most their newest active record of the type. The combined list is then
     * ordered newest first.
     */
    public synchronized List<PunishmentRecord> getActivePunishments(PunishmentType type) {
        long now = System.currentTimeMillis();
        List<PunishmentRecord> result = new ArrayList<>();

        for (List<PunishmentRecord> records : storage.getAllHistory().values()) {
            records.stream()
                    .filter(record -> record.getType() == type)
                    .filter(record -> record.isActive(now))
                    .max(Comparator.comparingLong(PunishmentRecord::getCreatedAt))
                    .ifPresent(result::add);
        }

        // Sorting by creation time in reverse puts the most recently issued punishment first.
        result.sort(Comparator.comparingLong(PunishmentRecord::getCreatedAt).reversed());
        return result;
    }

    /**
     * This sorts the list returned by storage newest first. createPunishment sorts the history it
     * stores oldest first.
     */
    public synchronized List<PunishmentRecord> getHistoryByUuid(UUID uuid) {
        List<PunishmentRecord> history = storage.getHistory(uuid);
        history.sort(Comparator.comparingLong(PunishmentRecord::getCreatedAt).reversed());
        return history;
    }

    /**
     * Only regular mutes count here. A player who only has a SHADOWMUTE returns false.
     */
    public synchronized boolean hasActiveMute(UUID uuid) {
        return getActivePunishment(uuid, PunishmentType.MUTE).isPresent();
    }

    /**
     * The key set is copied so callers can iterate while history changes.
     */
    public synchronized List<UUID> getTrackedPlayerUuids() {
        return new ArrayList<>(storage.getAllHistory().keySet());
    }

    /**
     * There are three lookups, in order: an exact online name, then any stored record whose player
     * name matches ignoring case, then Bukkit's offline cache. The cache result is accepted only
     * if that player has joined before or is online.
     */
    public synchronized Optional<UUID> resolveKnownPlayer(String input) {
        Player online = Bukkit.getPlayerExact(input);
        if (online != null) {
            return Optional.of(online.getUniqueId());
        }

        for (Map.Entry<UUID, List<PunishmentRecord>> entry : storage.getAllHistory().entrySet()) {
            for (PunishmentRecord record : entry.getValue()) {
                // The first match in map iteration order wins, so two UUIDs that once used the
                // same name resolve to whichever the map yields first.
                if (record.getPlayerName().equalsIgnoreCase(input)) {
                    return Optional.of(entry.getKey());
                }
            }
        }

        // The last step can return a UUID for a name with no punishment history, as long as the
        // server has seen that player.
        OfflinePlayer fallback = Bukkit.getOfflinePlayer(input);
        if (fallback.hasPlayedBefore() || fallback.isOnline()) {
            return Optional.of(fallback.getUniqueId());
        }

        return Optional.empty();
    }

    /**
     * This overload records an empty source message.
     */
    public synchronized PunishmentRecord applyPredefinedPunishment(PunishmentType type, UUID playerUuid, String playerName, String reasonKey, CommandSender actor, boolean silent) {
        return applyPredefinedPunishment(type, playerUuid, playerName, reasonKey, actor, "", silent);
    }

    /**
     * The reason key is looked up in the reasons for this type. An unknown key throws
     * IllegalArgumentException. The expiry is resolved against the player's current active
     * punishment of the same type.
     */
    public synchronized PunishmentRecord applyPredefinedPunishment(PunishmentType type, UUID playerUuid, String playerName, String reasonKey, CommandSender actor, String sourceMessage, boolean silent) {
        boolean isAnticheat = false;
        String lookupKey = reasonKey;
        // A ban key ending in "/anticheat" (any case) whose base starts with "cheating" is looked
        // up by its base. "Cheating/Anticheat" is looked up as "cheating". "Spam/anticheat" keeps
        // its full key and usually fails the lookup.
        if (type == PunishmentType.BAN && reasonKey.toLowerCase(Locale.ROOT).endsWith("/anticheat")) {
            String baseKey = reasonKey.substring(0, reasonKey.length() - "/anticheat".length());
            if (baseKey.toLowerCase(Locale.ROOT).startsWith("cheating")) {
                isAnticheat = true;
                lookupKey = baseKey;
            }
        }

        // The error message quotes the key exactly as given, including any suffix.
        ConfiguredReason reason = Optional.ofNullable(reasons(type).get(lookupKey.toLowerCase(Locale.ROOT)))
                .orElseThrow(() -> new IllegalArgumentException("Unknown " + type.lowerName() + " reason: " + reasonKey));

        // The stored key becomes the configured key plus "/Anticheat". That suffix shows
        // "Anticheat" as the issuer on the ban screen and skips the public ban broadcast. It still
        // counts toward the Cheating offense level through the "category/" rule.
        if (isAnticheat) {
            reason = new ConfiguredReason(
                    reason.key() + "/Anticheat",
                    reason.display(),
                    reason.durationSpec()
            );
        }

        // The current active punishment of the same type goes into expiry resolution, so the new
        // expiry can take the existing one into account.
        long now = System.currentTimeMillis();
        PunishmentRecord current = getActivePunishment(playerUuid, type).orElse(null);
        long expiresAt = resolveExpiry(type, reason.durationSpec(), current, now);
        return createPunishment(type, playerUuid, playerName, actor, reason, sanitizeSourceMessage(sourceMessage), expiresAt, silent);
    }

    /**
     * The trimmed reason text is used as both key and display. The expiry is computed without
     * looking at any current ban, and a null or blank reason throws before anything is stored.
     */
    public synchronized PunishmentRecord applyTempBan(UUID playerUuid, String playerName, String duration, String reasonText, CommandSender actor, boolean silent) {
        String normalizedReason = reasonText == null ? "" : reasonText.trim();
        if (normalizedReason.isEmpty()) {
            throw new IllegalArgumentException("Tempban reason cannot be empty.");
        }

        // Passing null as the current record means an existing ban never affects this expiry.
        long expiresAt = DurationParser.resolveExpiry(duration, null, System.currentTimeMillis());
        return createPunishment(
                PunishmentType.BAN,
                playerUuid,
                playerName,
                actor,
                new ConfiguredReason(normalizedReason, normalizedReason, duration),
                "",
                expiresAt,
                silent
        );
    }

    /**
     * This overload records an empty source message.
     */
    public synchronized PunishmentRecord applyCustomBan(UUID playerUuid, String playerName, String duration, String reasonText, CommandSender actor, boolean silent) {
        return applyCustomBan(playerUuid, playerName, duration, reasonText, actor, "", silent);
    }

    /**
     * This goes through applyCustomPunishment, which also validates the reason.
     */
    public synchronized PunishmentRecord applyCustomBan(UUID playerUuid, String playerName, String duration, String reasonText, CommandSender actor, String sourceMessage, boolean silent) {
        return applyCustomPunishment(PunishmentType.BAN, playerUuid, playerName, duration, reasonText, actor, sourceMessage, silent);
    }

    public synchronized PunishmentRecord applyCustomMute(UUID playerUuid, String playerName, String duration, String reasonText, CommandSender actor, boolean silent) {
        return applyCustomMute(playerUuid, playerName, duration, reasonText, actor, "", silent);
    }

    public synchronized PunishmentRecord applyCustomMute(UUID playerUuid, String playerName, String duration, String reasonText, CommandSender actor, String sourceMessage, boolean silent) {
        return applyCustomPunishment(PunishmentType.MUTE, playerUuid, playerName, duration, reasonText, actor, sourceMessage, silent);
    }

    /**
     * Shadow mutes take the generic expiry path in resolveExpiry, not the mute-specific one.
     */
    public synchronized PunishmentRecord applyCustomShadowMute(UUID playerUuid, String playerName, String duration, String reasonText, CommandSender actor, String sourceMessage, boolean silent) {
        return applyCustomPunishment(PunishmentType.SHADOWMUTE, playerUuid, playerName, duration, reasonText, actor, sourceMessage, silent);
    }

    /**
     * The input is tried first as a punishment ID and then as a player name. If an ID matches but
     * the record is the wrong type or no longer active, the result is empty and the name path is
     * not tried.
     */
    public synchronized Optional<PunishmentRecord> revokeActiveByPlayer(String playerOrId, PunishmentType type, CommandSender actor) {
        // IDs are compared ignoring case, so "ban-12" finds "BAN-12".
        Optional<PunishmentRecord> byId = findById(playerOrId);
        if (byId.isPresent()) {
            PunishmentRecord record = byId.get();
            // Unmuting also removes shadow mutes, while unbanning only matches bans.
            boolean matchesType = record.getType() == type || (type == PunishmentType.MUTE && record.getType() == PunishmentType.SHADOWMUTE);
            if (matchesType && record.isActive(System.currentTimeMillis())) {
                // Every type other than BAN gets the revoke reason "Unmuted".
                record.revoke(actorName(actor), type == PunishmentType.BAN ? "Unbanned" : "Unmuted", System.currentTimeMillis());
                storage.save();
                if (record.getType() == PunishmentType.MUTE || record.getType() == PunishmentType.SHADOWMUTE) {
                    syncMuteGroupState(record.getPlayerUuid());
                }
                // The revocation is published as its own event, with a fresh ID from
                // storage.nextId, the type UNBAN or UNMUTE, and an expiry of -1 that
                // broadcastPunishment sends as null.
                broadcastPunishment(
                        storage.nextId(type == PunishmentType.BAN ? "UNBAN" : "UNMUTE"),
                        type == PunishmentType.BAN ? "UNBAN" : "UNMUTE",
                        record.getPlayerUuid().toString(),
                        record.getPlayerName(),
                        "CONSOLE",
                        actorName(actor),
                        record.getRevokeReason(),
                        "N/A",
                        System.currentTimeMillis(),
                        -1
                );
                return Optional.of(record);
            }
            return Optional.empty();
        }

        // The name path resolves a UUID through resolveKnownPlayer and returns empty if the name
        // is unknown.
        Optional<UUID> uuid = resolveKnownPlayer(playerOrId);
        if (uuid.isEmpty()) {
            return Optional.empty();
        }

        Optional<PunishmentRecord> active = getActivePunishment(uuid.get(), type);
        // A shadow mute is looked up only when no regular mute is active, so a player with both
        // loses only the regular one per call.
        if (active.isEmpty() && type == PunishmentType.MUTE) {
            active = getActivePunishment(uuid.get(), PunishmentType.SHADOWMUTE);
        }

        // The record is saved before the mute group is synced and the event is published, so both
        // see the revoked state.
        active.ifPresent(record -> {
            record.revoke(actorName(actor), type == PunishmentType.BAN ? "Unbanned" : "Unmuted", System.currentTimeMillis());
            storage.save();
            if (record.getType() == PunishmentType.MUTE || record.getType() == PunishmentType.SHADOWMUTE) {
                syncMuteGroupState(record.getPlayerUuid());
            }
            broadcastPunishment(
                    storage.nextId(type == PunishmentType.BAN ? "UNBAN" : "UNMUTE"),
                    type == PunishmentType.BAN ? "UNBAN" : "UNMUTE",
                    record.getPlayerUuid().toString(),
                    record.getPlayerName(),
                    "CONSOLE",
                    actorName(actor),
                    record.getRevokeReason(),
                    "N/A",
                    System.currentTimeMillis(),
                    -1
            );
        });
        return active;
    }

    /**
     * Every record of every player is scanned, so the cost grows with total history size. The id
     * must be non-null because it is trimmed.
     */
    public synchronized Optional<PunishmentRecord> findById(String id) {
        String normalized = id.trim().toUpperCase(Locale.ROOT);
        for (List<PunishmentRecord> records : storage.getAllHistory().values()) {
            for (PunishmentRecord record : records) {
                // The upper-case normalization above does not affect this comparison, since
                // equalsIgnoreCase ignores case anyway.
                if (record.getId().equalsIgnoreCase(normalized)) {
                    return Optional.of(record);
                }
            }
        }
        return Optional.empty();
    }
    /**
     * The screen is built from the configured template. Every value goes in as unparsed text, so
     * MiniMessage tags inside a reason or name are shown literally rather than applied.
     */
    public synchronized Component createBanScreen(PunishmentRecord record) {
        long now = System.currentTimeMillis();
        // The duration is the time left until expiry, measured from now, so the same ban shows a
        // shorter duration on later joins.
        String expires = record.isPermanent() ? "Permanent" : FormatUtil.formatTimestamp(record.getExpiresAt());
        String duration = record.isPermanent() ? "Permanent" : FormatUtil.formatDurationUntil(record.getExpiresAt(), now);
        
        // The staff slot shows "Anticheat" when the reason key ends in "/anticheat". Otherwise it
        // shows the name of the issuer.
        return MINI_MESSAGE.deserialize(
                banScreenTemplate,
                TagResolver.resolver(
                        Placeholder.unparsed("id", record.getId()),
                        Placeholder.unparsed("reason", record.getReasonDisplay()),
                        Placeholder.unparsed("staff", record.getReasonKey() != null && record.getReasonKey().toLowerCase(Locale.ROOT).endsWith("/anticheat") ? "Anticheat" : record.getActorName()),
                        Placeholder.unparsed("duration", duration),
                        Placeholder.unparsed("expires", expires),
                        Placeholder.unparsed("discord_url", discordUrl),
                        Placeholder.unparsed("discord_label", discordLabel),
                        Placeholder.unparsed("network_name", networkName)
                )
        );
    }

    /**
     * Tags inside the message itself are parsed. Values that must stay literal have to be passed
     * as unparsed placeholders, as the callers in this class do.
     */
    public synchronized Component format(String message, TagResolver... resolvers) {
        return MINI_MESSAGE.deserialize(message, TagResolver.resolver(resolvers));
    }

    /**
     * A sender with no name is shown as "Console".
     */
    public synchronized String actorName(CommandSender actor) {
        return actor.getName() == null ? "Console" : actor.getName();
    }

    /**
     * Players are identified by their UUID string. Every other sender, such as the console,
     * becomes "CONSOLE".
     */
    public synchronized String actorId(CommandSender actor) {
        if (actor instanceof Player player) {
            return player.getUniqueId().toString();
        }

        return "CONSOLE";
    }

    public synchronized String discordUrl() {
        return discordUrl;
    }

    public synchronized String discordLabel() {
        return discordLabel;
    }

    /**
     * A negative expiry from the resolver means permanent and comes back as Long.MAX_VALUE. An
     * expiry already past is clamped to 0. With a resolved expiry of now + 3,600,000 ms, the
     * result is 3,600,000.
     */
    public synchronized long previewMuteDurationMillis(UUID playerUuid, String reasonKey, String fallbackDuration) {
        long now = System.currentTimeMillis();
        PunishmentRecord current = getActivePunishment(playerUuid, PunishmentType.MUTE).orElse(null);
        long expiresAt = resolveMuteExpiry(reasonKey, fallbackDuration, current, now);

        // Only negative values are read as permanent. Zero falls through to the clamp below.
        if (expiresAt < 0) {
            return Long.MAX_VALUE;
        }

        return Math.max(0L, expiresAt - now);
    }

    /**
     * Custom bans, mutes and shadow mutes share this path. The trimmed reason text becomes both
     * key and display, and the source message is cleaned before storage.
     */
    private PunishmentRecord applyCustomPunishment(PunishmentType type, UUID playerUuid, String playerName, String duration, String reasonText, CommandSender actor, String sourceMessage, boolean silent) {
        String normalizedReason = reasonText == null ? "" : reasonText.trim();
        if (normalizedReason.isEmpty()) {
            throw new IllegalArgumentException(type.displayName() + " reason cannot be empty.");
        }

        long now = System.currentTimeMillis();
        // The lookup is restricted to the same type, so a custom mute never considers an active
        // shadow mute.
        PunishmentRecord current = getActivePunishment(playerUuid, type).orElse(null);
        long expiresAt = resolveExpiry(type, duration, current, now);
        return createPunishment(
                type,
                playerUuid,
                playerName,
                actor,
                new ConfiguredReason(normalizedReason, normalizedReason, duration),
                sanitizeSourceMessage(sourceMessage),
                expiresAt,
                silent
        );
    }

    /**
     * This is the shared issue path. It revokes active records of the same type, appends and saves
     * the new record, kicks a banned player who is online, syncs mute groups for MUTE, publishes
     * the event, and then either alerts staff (when silent) or broadcasts a non-anticheat ban.
     */
    private PunishmentRecord createPunishment(PunishmentType type, UUID playerUuid, String playerName, CommandSender actor, ConfiguredReason reason, String sourceMessage, long expiresAt, boolean silent) {
        List<PunishmentRecord> history = storage.getHistory(playerUuid);
        long now = System.currentTimeMillis();

        // Every active record of this type is revoked as "Replaced by newer punishment" by the
        // same actor, so a player has at most one active record per type after this.
        history.stream()
                .filter(record -> record.getType() == type)
                .filter(record -> record.isActive(now))
                .forEach(record -> record.revoke(actorName(actor), REPLACED_REASON, now));

        // The ID is drawn from storage with the type name as its prefix. The record is created at
        // the same moment the older ones were revoked.
        PunishmentRecord record = new PunishmentRecord(
                storage.nextId(type.name()),
                type,
                playerUuid,
                playerName,
                actorId(actor),
                actorName(actor),
                reason.key(),
                reason.display(),
                sourceMessage,
                now,
                expiresAt,
                -1,
                "",
                "",
                silent,
                new ArrayList<>()
        );

        // The history is re-sorted oldest first after appending, so records imported with earlier
        // timestamps stay in time order.
        history.add(record);
        history.sort(Comparator.comparingLong(PunishmentRecord::getCreatedAt));
        storage.setHistory(playerUuid, history);
        // Saving happens before the kick and any broadcasts, so the new record is on disk even if
        // a later step throws.
        storage.save();

        // An online banned player is removed at once and shown the same screen createBanScreen
        // builds.
        if (type == PunishmentType.BAN) {
            Player online = Bukkit.getPlayer(playerUuid);
            if (online != null) {
                online.kick(createBanScreen(record));
            }
        }

        // Only MUTE syncs mute groups here. A new SHADOWMUTE does not.
        if (type == PunishmentType.MUTE) {
            syncMuteGroupState(playerUuid);
        }

        // The duration text is measured from the creation time. For example, an expiry seven days
        // ahead gives seven days.
        String durationStr = record.isPermanent() ? "Permanent" : FormatUtil.formatDurationUntil(record.getExpiresAt(), now);
        broadcastPunishment(
                record.getId(),
                record.getType().name(),
                playerUuid.toString(),
                playerName,
                record.getActorId(),
                record.getActorName(),
                record.getReasonDisplay(),
                durationStr,
                record.getCreatedAt(),
                record.getExpiresAt()
        );

        // A silent punishment only alerts staff. A public broadcast happens only for non-silent
        // bans whose key does not end in "/anticheat".
        if (silent) {
            notifyStaffOfSilentPunishment(record, durationStr);
        } else if (type == PunishmentType.BAN) {
            String rKey = record.getReasonKey();
            boolean isAnticheatBan = rKey != null && rKey.toLowerCase(Locale.ROOT).endsWith("/anticheat");
            if (!isAnticheatBan) {
                playBanSoundAndBroadcast(record, durationStr);
            }
        }

        return record;
    }

    /**
     * Public, so mute-state changes made outside this class can also be pushed to the mute group
     * service.
     */
    public synchronized void syncMuteGroupState(UUID playerUuid) {
        if (muteGroupService != null) {
            muteGroupService.syncPlayerMuteState(playerUuid);
        }
    }

    /**
     * Newlines and runs of whitespace collapse to single spaces, and null becomes "". The result
     * is capped at 180 characters plus "...", so a 200-character message is stored as its first
     * 180 characters followed by "...", 183 characters in all.
     */
    private String sanitizeSourceMessage(String sourceMessage) {
        if (sourceMessage == null) {
            return "";
        }

        String normalized = sourceMessage
                .replace('\n', ' ')
                .replace('\r', ' ')
                .replaceAll("\\s+", " ")
                .trim();
        // The length is checked after collapsing whitespace, so padding does not count toward the
        // cap.
        if (normalized.length() > 180) {
            return normalized.substring(0, 180) + "...";
        }

        return normalized;
    }

    /**
     * Only MUTE uses the mute-specific resolver. Every other type, including SHADOWMUTE, uses the
     * general one.
     */
    private long resolveExpiry(PunishmentType type, String durationSpec, PunishmentRecord current, long now) {
        if (type == PunishmentType.MUTE) {
            return DurationParser.resolveMuteExpiry(durationSpec, current, now);
        }

        return DurationParser.resolveExpiry(durationSpec, current, now);
    }

    /**
     * A blank or unknown reason key falls back to the caller's duration. A known mute reason uses
     * its configured duration.
     */
    private long resolveMuteExpiry(String reasonKey, String fallbackDuration, PunishmentRecord current, long now) {
        String normalizedReasonKey = reasonKey == null ? "" : reasonKey.trim().toLowerCase(Locale.ROOT);
        // The key is trimmed and lower-cased first so it matches how muteReasons is keyed.
        ConfiguredReason configuredReason = normalizedReasonKey.isBlank() ? null : muteReasons.get(normalizedReasonKey);
        String durationSpec = configuredReason == null ? fallbackDuration : configuredReason.durationSpec();
        return DurationParser.resolveMuteExpiry(durationSpec, current, now);
    }

    /**
     * The older layout stores each reason as a sub-section with display and duration values. These
     * default to the key itself and to "permanent".
     */
    private void loadReasonsInto(ConfigurationSection section, Map<String, ConfiguredReason> target) {
        for (String key : section.getKeys(false)) {
            String display = section.getString(key + ".display", key);
            String duration = section.getString(key + ".duration", "permanent");
            target.put(key.toLowerCase(Locale.ROOT), new ConfiguredReason(key, display, duration));
        }
    }
    /**
     * A free-text warning is recorded under the reason key "custom".
     */
    public synchronized PunishmentRecord recordWarning(UUID playerUuid, String playerName, String reasonText, CommandSender actor, boolean silent) {
        return recordWarning(playerUuid, playerName, "custom", reasonText, actor, silent);
    }

    /**
     * The warning is appended and saved without revoking anything and without a public broadcast.
     * applyOffense publishes its own WARN event after calling this. A null or blank reason key is
     * stored as "custom".
     */
    public synchronized PunishmentRecord recordWarning(UUID playerUuid, String playerName, String reasonKey, String reasonText, CommandSender actor, boolean silent) {
        List<PunishmentRecord> history = storage.getHistory(playerUuid);
        long now = System.currentTimeMillis();
        // The creation time is also passed as the expiry, which marks the record as an instant
        // event, like a kick, rather than a timed punishment.
        PunishmentRecord record = new PunishmentRecord(
                storage.nextId("WARN"),
                PunishmentType.WARN,
                playerUuid,
                playerName,
                actorId(actor),
                actorName(actor),
                (reasonKey != null && !reasonKey.isBlank()) ? reasonKey : "custom",
                reasonText,
                "",
                now,
                now,
                -1,
                "",
                "",
                silent,
                new ArrayList<>()
        );
        // Unlike createPunishment, the history is not re-sorted here, so the new warning is simply
        // appended.
        history.add(record);
        storage.setHistory(playerUuid, history);
        storage.save();

        // A silent warning alerts staff with "N/A" as its duration. A non-silent warning produces
        // no message from this method.
        if (silent) {
            notifyStaffOfSilentPunishment(record, "N/A");
        }
        return record;
    }

    /**
     * Only the record is written. The player is not disconnected here, and no event is published.
     */
    public synchronized PunishmentRecord recordKick(UUID playerUuid, String playerName, String reasonText, CommandSender actor, boolean silent) {
        List<PunishmentRecord> history = storage.getHistory(playerUuid);
        long now = System.currentTimeMillis();
        // The key is always "custom". The creation time also fills the expiry slot, as it does for
        // warnings.
        PunishmentRecord record = new PunishmentRecord(
                storage.nextId("KICK"),
                PunishmentType.KICK,
                playerUuid,
                playerName,
                actorId(actor),
                actorName(actor),
                "custom",
                reasonText,
                "",
                now,
                now,
                -1,
                "",
                "",
                silent,
                new ArrayList<>()
        );
        // The record is appended and saved without sorting, in the same way as recordWarning.
        history.add(record);
        storage.setHistory(playerUuid, history);
        storage.save();

        if (silent) {
            notifyStaffOfSilentPunishment(record, "N/A");
        }
        return record;
    }

    /**
     * This returns only warnings stored locally. Rows kept remotely are read by
     * fetchAndDeliverPendingWarnings.
     */
    public synchronized List<String> getPendingWarnings(UUID playerUuid) {
        return storage.getPendingWarnings(playerUuid);
    }

    /**
     * Stored in one place only, so it is delivered once: remotely when both URL and key are set
     * (asynchronously), otherwise, or when the remote save fails, locally as "staff: reason".
     */
    public synchronized void addPendingWarning(UUID playerUuid, String staffName, String reason) {
        // The "staff: reason" form is split again at the first ": " when the warning is delivered.
        String warningMsg = staffName + ": " + reason;

        if (supabaseUrl == null || supabaseUrl.isBlank() || supabaseAnonKey == null || supabaseAnonKey.isBlank()) {
            storage.addPendingWarning(playerUuid, warningMsg);
            return;
        }

        // Building the request can throw, for example on a malformed URL. That case falls back to
        // local storage, as a failed send does.
        try {
            JsonObject json = new JsonObject();
            json.addProperty("player_uuid", playerUuid.toString());
            json.addProperty("staff_name", staffName);
            json.addProperty("reason", reason);
            // The time is sent as a UTC ISO-8601 string, so the table stores when the warning was
            // issued.
            json.addProperty("created_at", formatIso8601(System.currentTimeMillis()));

            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(supabaseUrl + "/rest/v1/pending_warnings"))
                    .header("apikey", supabaseAnonKey)
                    .header("Authorization", "Bearer " + supabaseAnonKey)
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(json.toString()))
                    .build();

            // The method returns before the request finishes, so the caller never learns whether
            // the remote save worked.
            HTTP_CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                    .thenAccept(response -> {
                        // Only 200 and 201 count as saved. Any other status logs a warning and
                        // queues the warning locally instead.
                        if (response.statusCode() != 201 && response.statusCode() != 200) {
                            plugin.getLogger().warning("Failed to save pending warning to Supabase. Status: " + response.statusCode());
                            storage.addPendingWarning(playerUuid, warningMsg);
                        }
                    })
                    .exceptionally(ex -> {
                        // A transport failure queues the warning locally without logging it.
                        storage.addPendingWarning(playerUuid, warningMsg);
                        return null;
                    });
        } catch (Exception ex) {
            // If building the request fails, the warning is stored locally, so it is not lost.
            plugin.getLogger().warning("Error adding Supabase pending warning: " + ex.getMessage());
            storage.addPendingWarning(playerUuid, warningMsg);
        }
    }

    /**
     * This clears only warnings stored locally.
     */
    public synchronized void clearPendingWarnings(UUID playerUuid) {
        storage.clearPendingWarnings(playerUuid);
    }

    /**
     * Local warnings are delivered and cleared first. When Supabase is configured, remote rows for
     * the player are fetched asynchronously, delivered through the scheduler, and then deleted
     * remotely. Unlike most methods here, this one is not synchronized.
     */
    public void fetchAndDeliverPendingWarnings(Player player) {
        UUID uuid = player.getUniqueId();

        // 1. Local storage
        List<String> localWarnings = storage.getPendingWarnings(uuid);
        // Nothing is scheduled when there are no local warnings, so an empty list never produces
        // an empty banner.
        if (!localWarnings.isEmpty()) {
            deliverWarningsToPlayer(player, localWarnings);
            // Local entries are cleared as soon as delivery is scheduled. If the player leaves
            // within the delay, those warnings are not shown and are not kept.
            storage.clearPendingWarnings(uuid);
        }

        // 2. Supabase
        if (supabaseUrl == null || supabaseUrl.isBlank() || supabaseAnonKey == null || supabaseAnonKey.isBlank()) {
            return;
        }

        // The player_uuid=eq. filter asks the REST API for only this player's rows.
        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(supabaseUrl + "/rest/v1/pending_warnings?player_uuid=eq." + uuid))
                    .header("apikey", supabaseAnonKey)
                    .header("Authorization", "Bearer " + supabaseAnonKey)
                    .header("Accept", "application/json")
                    .GET()
                    .build();

            // Any status other than 200, or an empty array, is ignored without logging.
            HTTP_CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                    .thenAccept(response -> {
                        if (response.statusCode() == 200) {
                            JsonArray array = JsonParser.parseString(response.body()).getAsJsonArray();
                            if (array.size() > 0) {
                                List<String> supabaseWarnings = new ArrayList<>();
                                for (int i = 0; i < array.size(); i++) {
                                    JsonObject obj = array.get(i).getAsJsonObject();
                                    // Each row needs non-null staff_name and reason values. A row
                                    // missing either makes the callback throw, and that throw is
                                    // not passed to the exceptionally handler chained earlier.
                                    String staff = obj.get("staff_name").getAsString();
                                    String reason = obj.get("reason").getAsString();
                                    supabaseWarnings.add(staff + ": " + reason);
                                }

                                // Delivery is moved back onto the main server thread, and it is
                                // skipped if the player has gone offline by then.
                                plugin.getServer().getScheduler().runTask(plugin, () -> {
                                    if (player.isOnline()) {
                                        deliverWarningsToPlayer(player, supabaseWarnings);
                                    }
                                });

                                // The remote delete is sent right after delivery is scheduled, so
                                // the rows are removed even if the player leaves before they are
                                // shown.
                                clearPendingWarningsInSupabase(uuid);
                            }
                        }
                    })
                    .exceptionally(ex -> {
                        plugin.getLogger().warning("Error fetching pending warnings from Supabase: " + ex.getMessage());
                        return null;
                    });
        } catch (Exception ex) {
            plugin.getLogger().warning("Error starting Supabase warning fetch: " + ex.getMessage());
        }
    }

    /**
     * The message is sent 40 ticks later (about two seconds at 20 ticks per second), and only if
     * the player is still online. Each entry is split at the first ": ". "Mod: spam: again" shows
     * staff "Mod" and reason "spam: again", and an entry with no separator shows staff "Team".
     */
    private void deliverWarningsToPlayer(Player player, List<String> warnings) {
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (player.isOnline()) {
                player.sendMessage(format("<gray>------------------------------------------</gray>"));
                player.sendMessage(format("<gradient:#facc15:#f97316><bold>⚠️ OFFLINE WARNINGS</bold></gradient>"));
                player.sendMessage(format("<gray>You received warnings while you were offline:</gray>"));
                for (String warning : warnings) {
                    // indexOf finds the first separator, so colons inside the reason stay part of
                    // the reason.
                    int colonIndex = warning.indexOf(": ");
                    String staff = colonIndex == -1 ? "Team" : warning.substring(0, colonIndex);
                    String reason = colonIndex == -1 ? warning : warning.substring(colonIndex + 2);
                    player.sendMessage(format(" <gray>•</gray> <red><reason></red> <gray>(By: <yellow><staff></yellow>)</gray>",
                            Placeholder.unparsed("reason", reason),
                            Placeholder.unparsed("staff", staff)));
                }
                player.sendMessage(format("<gray>------------------------------------------</gray>"));
                // Every list of warnings plays one chime, at fixed volume and pitch.
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 1f);
            }
        }, 40L); // 2 seconds delay
    }

    /**
     * This deletes every remote pending-warning row for the player. Only a status other than 200
     * or 204 is logged, and a transport failure produces no message.
     */
    private void clearPendingWarningsInSupabase(UUID playerUuid) {
        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(supabaseUrl + "/rest/v1/pending_warnings?player_uuid=eq." + playerUuid))
                    .header("apikey", supabaseAnonKey)
                    .header("Authorization", "Bearer " + supabaseAnonKey)
                    .DELETE()
                    .build();

            HTTP_CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                    .thenAccept(response -> {
                        // 200 and 204 are the success statuses for a REST delete.
                        if (response.statusCode() != 200 && response.statusCode() != 204) {
                            plugin.getLogger().warning("Failed to clear pending warnings in Supabase. Status: " + response.statusCode());
                        }
                    });
        } catch (Exception ex) {
            plugin.getLogger().warning("Error clearing Supabase pending warnings: " + ex.getMessage());
        }
    }

    /**
     * Instant.toString gives UTC ISO-8601 with a trailing Z. An epoch of 0 gives
     * "1970-01-01T00:00:00Z".
     */
    private String formatIso8601(long epochMillis) {
        return Instant.ofEpochMilli(epochMillis).toString();
    }

    /**
     * Every local record is uploaded to the punishments table on a virtual thread, one blocking
     * request per record, and the issuer gets the success and failure counts back on the main
     * thread. Local history is left unchanged.
     */
    public void migrateLocalDataToSupabase(CommandSender sender) {
        if (!plugin.isSupabaseConfigured()) {
            sender.sendMessage(format("<red>Migration failed: Supabase is not configured!</red>"));
            return;
        }

        // The records are collected on the calling thread before the worker starts, so the upload
        // works from a snapshot of the list.
        Map<UUID, List<PunishmentRecord>> allHistory = storage.getAllHistory();
        List<PunishmentRecord> allRecords = new ArrayList<>();
        allHistory.values().forEach(allRecords::addAll);

        if (allRecords.isEmpty()) {
            sender.sendMessage(format("<yellow>No local punishments found to migrate.</yellow>"));
            return;
        }

        sender.sendMessage(format("<green>Found <count> local punishments. Starting migration...</green>",
                Placeholder.unparsed("count", String.valueOf(allRecords.size()))));

        // The requests are blocking, so they run on a virtual thread to keep them off the server
        // thread.
        Thread.ofVirtual().name("betterpunish-migration").start(() -> {
            int success = 0;
            int failed = 0;

            for (PunishmentRecord record : allRecords) {
                try {
                    JsonObject json = new JsonObject();
                    json.addProperty("id", record.getId());
                    json.addProperty("type", record.getType().name());
                    json.addProperty("player_uuid", record.getPlayerUuid().toString());
                    json.addProperty("player_name", record.getPlayerName());
                    json.addProperty("actor_id", record.getActorId());
                    json.addProperty("actor_name", record.getActorName());
                    json.addProperty("reason", record.getReasonDisplay());
                    // The duration is measured from creation to expiry, so it gives the full
                    // original length rather than the time left.
                    String durationStr = record.isPermanent() ? "Permanent" : FormatUtil.formatDurationUntil(record.getExpiresAt(), record.getCreatedAt());
                    json.addProperty("duration", durationStr);

                    // ISO-8601 format for dates
                    json.addProperty("created_at", formatIso8601(record.getCreatedAt()));
                    // An expiry of 0 or below is sent as null, matching broadcastPunishment.
                    if (record.getExpiresAt() > 0) {
                        json.addProperty("expires_at", formatIso8601(record.getExpiresAt()));
                    } else {
                        json.add("expires_at", JsonNull.INSTANCE);
                    }

                    // A revoked ban or mute goes up together with the UNBAN or UNMUTE row, timed at
                    // its revocation, that the pull applies to it.
                    JsonArray rows = new JsonArray();
                    rows.add(json);
                    // Only revoked bans, mutes and shadow mutes get a second row. A shadow mute is
                    // revoked as UNMUTE, which the pull applies to SHADOWMUTE as well.
                    if (record.isRevoked() && record.getType() != PunishmentType.WARN && record.getType() != PunishmentType.KICK) {
                        JsonObject revocation = json.deepCopy();
                        // The revocation row's ID is the original ID with "UN" in front, so
                        // "BAN-7" gets "UNBAN-7" and uploading again maps to the same row.
                        revocation.addProperty("id", "UN" + record.getId());
                        revocation.addProperty("type", record.getType() == PunishmentType.BAN ? "UNBAN" : "UNMUTE");
                        revocation.addProperty("actor_id", "CONSOLE");
                        // The revoking staff name goes in actor_name, while actor_id is always
                        // "CONSOLE" for revocation rows.
                        revocation.addProperty("actor_name", record.getRevokedBy());
                        revocation.addProperty("reason", record.getRevokeReason());
                        revocation.addProperty("duration", "N/A");
                        revocation.addProperty("created_at", formatIso8601(record.getRevokedAt()));
                        revocation.add("expires_at", JsonNull.INSTANCE);
                        rows.add(revocation);
                    }

                    HttpRequest request = HttpRequest.newBuilder()
                            .uri(URI.create(supabaseUrl + "/rest/v1/punishments"))
                            .header("apikey", supabaseAnonKey)
                            .header("Authorization", "Bearer " + supabaseAnonKey)
                            .header("Content-Type", "application/json")
                            .header("Prefer", "resolution=merge-duplicates")
                            .POST(HttpRequest.BodyPublishers.ofString(rows.toString()))
                            .build();

                    // The send is synchronous on the virtual thread, so records go up one at a
                    // time and in order.
                    HttpResponse<String> response = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
                    // A record and its revocation row go in one request, so the pair counts as a
                    // single success or failure.
                    if (response.statusCode() == 201 || response.statusCode() == 200 || response.statusCode() == 204) {
                        success++;
                    } else {
                        failed++;
                    }
                } catch (Exception ex) {
                    failed++;
                }

                try {
                    // A 10 ms pause between requests spreads them out. A migration of 1,000
                    // records waits at least ten seconds in total.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
            }

            int finalSuccess = success;
            int finalFailed = failed;
            // The result message is scheduled onto the main thread because the worker runs off it.
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                sender.sendMessage(format("<green><bold>Migration completed!</bold></green> <gray>|</gray> <white><success></white> <gray>successfully uploaded,</gray> <red><failed></red> <gray>failed.</gray>",
                        Placeholder.unparsed("success", String.valueOf(finalSuccess)),
                        Placeholder.unparsed("failed", String.valueOf(finalFailed))));
            });
        });
    }

    /**
     * A JSON summary of the event is posted to the bot's "/broadcast-punishment" endpoint when the
     * plugin reports the bot as configured. It is fire-and-forget, and failures are dropped
     * without logging.
     */
    public void broadcastToDiscordBot(String id, String type, String playerUuid, String playerName, String actorName, String reason, String duration, long timestamp) {
        if (plugin.isDiscordBotConfigured()) {
            try {
                JsonObject json = new JsonObject();
                json.addProperty("type", type);
                json.addProperty("playerUuid", playerUuid);
                json.addProperty("playerName", playerName);
                json.addProperty("actorName", actorName);
                json.addProperty("reason", reason);
                json.addProperty("duration", duration);
                json.addProperty("timestamp", timestamp);

                // No authentication header is sent, unlike the Supabase requests.
                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(discordBotUrl + "/broadcast-punishment"))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(json.toString()))
                        .build();

                // The exceptionally handler swallows transport errors, and non-success statuses
                // are not checked.
                HTTP_CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                        .exceptionally(ex -> {
                            return null;
                        });
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Goes to the Discord bot first, then to the punishments table if that is configured; only the
     * table gets actorId, the issuer's UUID or "CONSOLE". An expiry of 0 or below is sent as null.
     */
    public void broadcastPunishment(String id, String type, String playerUuid, String playerName, String actorId, String actorName, String reason, String duration, long timestamp, long expiresAt) {
        // The bot is notified before the Supabase check, so it still receives events when the
        // table is not configured.
        broadcastToDiscordBot(id, type, playerUuid, playerName, actorName, reason, duration, timestamp);
        // The table write is gated on plugin.isSupabaseConfigured(), not on the URL and key fields
        // of this class.
        if (!plugin.isSupabaseConfigured()) {
            return;
        }

        try {
            JsonObject json = new JsonObject();
            json.addProperty("id", id);
            json.addProperty("type", type);
            json.addProperty("player_uuid", playerUuid);
            json.addProperty("player_name", playerName);
            json.addProperty("actor_id", actorId);
            json.addProperty("actor_name", actorName);
            json.addProperty("reason", reason);
            json.addProperty("duration", duration);
            json.addProperty("created_at", formatIso8601(timestamp));

            // This sends null for permanent records and for revocation events, whose expiry is -1.
            if (expiresAt > 0) {
                json.addProperty("expires_at", formatIso8601(expiresAt));
            } else {
                json.add("expires_at", JsonNull.INSTANCE);
            }

            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(supabaseUrl + "/rest/v1/punishments"))
                    .header("apikey", supabaseAnonKey)
                    .header("Authorization", "Bearer " + supabaseAnonKey)
                    .header("Content-Type", "application/json")
                    .header("Prefer", "resolution=merge-duplicates")
                    .POST(HttpRequest.BodyPublishers.ofString(json.toString()))
                    .build();

            // Send results are only logged, so a failed write does not stop or roll back the local
            // punishment.
            HTTP_CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                    .thenAccept(response -> {
                        if (response.statusCode() != 201 && response.statusCode() != 200 && response.statusCode() != 204) {
                            plugin.getLogger().warning("Failed to save punishment to Supabase. Status: " + response.statusCode() + " Body: " + response.body());
                        }
                    })
                    .exceptionally(ex -> {
                        plugin.getLogger().warning("Error saving punishment to Supabase: " + ex.getMessage());
                        return null;
                    });
        } catch (Exception exception) {
            plugin.getLogger().warning("Failed to construct Supabase punishment insert: " + exception.getMessage());
        }
    }

    /**
     * The same component goes to the console and to every online player with the
     * betterpunish.chatfilter.notify permission.
     */
    private void notifyStaffOfSilentPunishment(PunishmentRecord record, String durationStr) {
        Component alert = format(
                "<red><bold>Silent Alert</bold></red> <gray>|</gray> <yellow><staff></yellow> <gray>punished</gray> <white><player></white> <dark_gray>|</dark_gray> <gray>Type:</gray> <aqua><type></aqua> <dark_gray>|</dark_gray> <gray>Reason:</gray> <red><reason></red> <dark_gray>|</dark_gray> <gray>Duration:</gray> <aqua><duration></aqua> <dark_gray>|</dark_gray> <gold><id></gold>",
                Placeholder.unparsed("staff", record.getActorName()),
                Placeholder.unparsed("player", record.getPlayerName()),
                Placeholder.unparsed("type", record.getType().displayName()),
                Placeholder.unparsed("reason", record.getReasonDisplay()),
                Placeholder.unparsed("duration", durationStr),
                Placeholder.unparsed("id", record.getId())
        );

        Bukkit.getConsoleSender().sendMessage(alert);

        // Silent punishments of every type reuse the chat-filter notify permission.
        String notifyPerm = "betterpunish.chatfilter.notify";
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.hasPermission(notifyPerm)) {
                player.sendMessage(alert);
            }
        }
    }

    /**
     * The message is broadcast first. The sound is then played to every online player at the
     * configured volume and pitch. A blank sound name skips the sound, and an unknown one logs a
     * warning and plays the built-in fallback.
     */
    private void playBanSoundAndBroadcast(PunishmentRecord record, String durationStr) {
        if (!banBroadcastEnabled) {
            return;
        }

        Component broadcastMessage = format(
                banBroadcastFormat,
                Placeholder.unparsed("player", record.getPlayerName()),
                Placeholder.unparsed("staff", record.getActorName()),
                Placeholder.unparsed("reason", record.getReasonDisplay()),
                Placeholder.unparsed("duration", durationStr),
                Placeholder.unparsed("id", record.getId())
        );

        // The message goes out even when the sound setting is blank or invalid.
        Bukkit.broadcast(broadcastMessage);
        if (banBroadcastSound == null || banBroadcastSound.isBlank()) {
            return;
        }

        try {
            // The name is upper-cased so a lower-case entry such as "item_mace_smash_ground" still
            // resolves.
            Sound sound = Sound.valueOf(banBroadcastSound.toUpperCase(Locale.ROOT));
            for (Player player : Bukkit.getOnlinePlayers()) {
                player.playSound(player.getLocation(), sound, banBroadcastVolume, banBroadcastPitch);
            }
        } catch (IllegalArgumentException ex) {
            // The warning is logged on every ban that uses the bad name, because the name is
            // resolved again each time.
            plugin.getLogger().warning("Invalid sound configured for ban broadcast: " + banBroadcastSound);
            try {
                Sound fallback = Sound.ITEM_MACE_SMASH_GROUND;
                for (Player player : Bukkit.getOnlinePlayers()) {
                    player.playSound(player.getLocation(), fallback, banBroadcastVolume, banBroadcastPitch);
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The proofs are saved locally first, even when the remote table is not configured. The remote
     * row with the same ID is then patched with the proofs joined by "|". A list of "a" and "b"
     * becomes "a|b", which pullDataFromSupabase splits again.
     */
    public synchronized void syncProofsToSupabase(PunishmentRecord record) {
        // save() takes the same lock that this method already holds, which Java allows because the
        // lock is reentrant.
        save();

        if (!plugin.isSupabaseConfigured()) {
            return;
        }

        try {
            JsonObject json = new JsonObject();
            json.addProperty("proofs", String.join("|", record.getProofs()));

            // The id=eq. filter limits the PATCH to the single row with this record's ID.
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(supabaseUrl + "/rest/v1/punishments?id=eq." + record.getId()))
                    .header("apikey", supabaseAnonKey)
                    .header("Authorization", "Bearer " + supabaseAnonKey)
                    .header("Content-Type", "application/json")
                    .method("PATCH", HttpRequest.BodyPublishers.ofString(json.toString()))
                    .build();

            HTTP_CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                    .thenAccept(response -> {
                        if (response.statusCode() != 204 && response.statusCode() != 200) {
                            plugin.getLogger().warning("Failed to sync proofs to Supabase. Status: " + response.statusCode() + " Body: " + response.body());
                        }
                    })
                    .exceptionally(ex -> {
                        plugin.getLogger().warning("Error syncing proofs to Supabase: " + ex.getMessage());
                        return null;
                    });
        } catch (Exception e) {
            plugin.getLogger().warning("Error building Supabase proofs sync: " + e.getMessage());
        }
    }

    /**
     * A blank or null value gives -1. ISO text with an offset, such as "+02:00", is parsed as
     * OffsetDateTime, with Instant parsing as a second try. Anything unparseable also gives -1.
     */
    private long parseTimestamp(String timestampStr) {
        if (timestampStr == null || timestampStr.isBlank()) return -1;
        try {
            // Both parsers give the same epoch for UTC text with a Z. The fallback only matters
            // for strings the first parser rejects.
            return OffsetDateTime.parse(timestampStr).toInstant().toEpochMilli();
        } catch (Exception e) {
            try {
                return Instant.parse(timestampStr).toEpochMilli();
            } catch (Exception ex) {
                return -1;
            }
        }
    }

    /**
     * Local history is replaced with the whole remote punishments table, read on a virtual thread.
     * Revocation rows are applied to the records they revoke, the ID counter is advanced past the
     * highest imported number, and services are reloaded on the main thread before the issuer is
     * told the counts.
     */
    public void pullDataFromSupabase(CommandSender sender) {
        if (supabaseUrl == null || supabaseUrl.isBlank() || supabaseAnonKey == null || supabaseAnonKey.isBlank()) {
            sender.sendMessage(format("<red>Pull failed: Supabase is not configured!</red>"));
            return;
        }

        // The fetch, parsing and rebuild all run off the main thread. Only the storage swap below
        // takes the service lock.
        Thread.ofVirtual().name("betterpunish-pull").start(() -> {
            try {
                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(supabaseUrl + "/rest/v1/punishments?select=*"))
                        .header("apikey", supabaseAnonKey)
                        .header("Authorization", "Bearer " + supabaseAnonKey)
                        .header("Accept", "application/json")
                        .GET()
                        .build();

                HttpResponse<String> response = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
                // On a non-200 status the issuer is told and local history stays as it was.
                if (response.statusCode() != 200) {
                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                        sender.sendMessage(format("<red>Failed to pull punishments from Supabase. HTTP Status: <status></red>",
                                Placeholder.unparsed("status", String.valueOf(response.statusCode()))));
                    });
                    return;
                }

                // Every element must be a JSON object. Anything else throws and aborts the pull
                // before storage changes.
                JsonArray array = JsonParser.parseString(response.body()).getAsJsonArray();
                List<JsonObject> objects = new ArrayList<>();
                for (int i = 0; i < array.size(); i++) {
                    objects.add(array.get(i).getAsJsonObject());
                }

                // Sort by created_at ASC
                objects.sort(Comparator.comparing(obj -> {
                    // Rows whose created_at cannot be parsed sort to the front with -1. Each row
                    // must have created_at, or the sort throws.
                    return parseTimestamp(obj.get("created_at").getAsString());
                }));

                // The new history is built apart from storage, so an exception part-way through
                // leaves local data as it was.
                Map<UUID, List<PunishmentRecord>> newHistory = new HashMap<>();
                int importedCount = 0;
                int revokedCount = 0;

                for (JsonObject obj : objects) {
                    // The id, type, player_uuid, player_name, actor_id, actor_name, reason and
                    // created_at fields are all required here, and a missing one aborts the whole
                    // pull.
                    String id = obj.get("id").getAsString();
                    String typeStr = obj.get("type").getAsString();
                    // A malformed UUID throws IllegalArgumentException and aborts the pull as
                    // well.
                    UUID playerUuid = UUID.fromString(obj.get("player_uuid").getAsString());
                    String playerName = obj.get("player_name").getAsString();
                    String actorId = obj.get("actor_id").getAsString();
                    String actorName = obj.get("actor_name").getAsString();
                    String reason = obj.get("reason").getAsString();
                    long createdAt = parseTimestamp(obj.get("created_at").getAsString());
                    // A missing or null expiry becomes -1, the same value an unparseable timestamp
                    // gives.
                    long expiresAt = -1;
                    if (obj.has("expires_at") && !obj.get("expires_at").isJsonNull()) {
                        expiresAt = parseTimestamp(obj.get("expires_at").getAsString());
                    }

                    List<String> proofs = new ArrayList<>();
                    // A null or blank proofs value leaves the list empty rather than holding one
                    // empty string.
                    if (obj.has("proofs") && !obj.get("proofs").isJsonNull()) {
                        String proofsStr = obj.get("proofs").getAsString();
                        if (!proofsStr.isBlank()) {
                            // The pipe is escaped because String.split takes a regex. "a|b"
                            // becomes ["a", "b"].
                            proofs.addAll(Arrays.asList(proofsStr.split("\\|")));
                        }
                    }

                    // A row without a silent flag imports as not silent.
                    boolean silent = false;
                    if (obj.has("silent") && !obj.get("silent").isJsonNull()) {
                        silent = obj.get("silent").getAsBoolean();
                    }

                    // Revocation rows are never imported themselves. Each one revokes the newest
                    // unrevoked BAN, or MUTE/SHADOWMUTE, created before the revocation's own time
                    // and still active at it. If there is none, the row is dropped.
                    if (typeStr.equals("UNBAN") || typeStr.equals("UNMUTE")) {
                        // Find active matching punishment in newHistory for this player and revoke it
                        List<PunishmentRecord> playerHistory = newHistory.get(playerUuid);
                        // A revocation for a player with no imported records yet is dropped,
                        // because rows arrive in creation-time order.
                        if (playerHistory != null) {
                            // UNMUTE targets MUTE, and the filter below also lets it match
                            // SHADOWMUTE.
                            PunishmentType targetType = typeStr.equals("UNBAN") ? PunishmentType.BAN : PunishmentType.MUTE;
                            Optional<PunishmentRecord> active = playerHistory.stream()
                                    .filter(record -> {
                                        boolean matches = record.getType() == targetType || (targetType == PunishmentType.MUTE && record.getType() == PunishmentType.SHADOWMUTE);
                                        // For a ban created at t=1000 that expires at t=5000, an
                                        // UNBAN at t=3000 revokes it, but one at t=6000 does not,
                                        // because the ban had already expired. A permanent record
                                        // qualifies at any later time.
                                        return matches && !record.isRevoked() && record.getCreatedAt() < createdAt && (record.isPermanent() || record.getExpiresAt() > createdAt);
                                    })
                                    .max(Comparator.comparingLong(PunishmentRecord::getCreatedAt));

                            if (active.isPresent()) {
                                // The revocation takes the row's actor name, reason and creation
                                // time as the revoker, the reason and the time revoked.
                                active.get().revoke(actorName, reason, createdAt);
                                revokedCount++;
                            }
                        }
                    } else {
                        PunishmentType type;
                        try {
                            // Rows with a type outside the enum are skipped with a warning, and
                            // the rest of the pull carries on.
                            type = PunishmentType.valueOf(typeStr);
                        } catch (IllegalArgumentException e) {
                            plugin.getLogger().warning("Unknown punishment type from Supabase: " + typeStr);
                            continue;
                        }

                        // Imported records use the type name as their reason key. Offense counting
                        // for them depends on the display text in the reason column.
                        PunishmentRecord record = new PunishmentRecord(
                                id, type, playerUuid, playerName, actorId, actorName, typeStr, reason, "", createdAt, expiresAt, -1, "", "", silent, proofs
                        );
                        // The list for each player is created on demand and stays in creation-time
                        // order, because the rows were sorted first.
                        newHistory.computeIfAbsent(playerUuid, k -> new ArrayList<>()).add(record);
                        importedCount++;
                    }
                }

                // The highest number after the last dash is taken across all imported records.
                // "BAN-42" yields 42. IDs with no dash, a dash at the end, or a non-numeric tail
                // are skipped, and revocation rows are not counted.
                long maxNumericId = 0;
                for (List<PunishmentRecord> records : newHistory.values()) {
                    for (PunishmentRecord r : records) {
                        String rId = r.getId();
                        // Using the last dash means an ID such as "UN-BAN-7" still yields 7.
                        int dashIndex = rId.lastIndexOf('-');
                        if (dashIndex != -1 && dashIndex < rId.length() - 1) {
                            try {
                                long num = Long.parseLong(rId.substring(dashIndex + 1));
                                if (num > maxNumericId) {
                                    maxNumericId = num;
                                }
                            } catch (NumberFormatException ignored) {
                            }
                        }
                    }
                }

                // Apply to storage, written at once because reloadServices below reads the file
                // back. The service's lock keeps its methods from reading or writing history while
                // it is replaced.
                synchronized (this) {
                    // The old history is cleared inside the lock, and the rebuilt map and counter
                    // are installed before anything else can read storage.
                    storage.clearHistory();
                    newHistory.forEach(storage::setHistory);
                    // Starting one past the highest imported number keeps new IDs from colliding
                    // with imported ones. With 42 as the highest, the next ID number is 43.
                    storage.setNextId(maxNumericId + 1);
                    // save(false) is a different overload from the save() used elsewhere in this
                    // class.
                    storage.save(false);
                }

                int finalImportedCount = importedCount;
                int finalRevokedCount = revokedCount;
                // reloadServices and the reply run on the main thread, after the new data has been
                // written.
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    plugin.reloadServices();
                    sender.sendMessage(format("<green><bold>Pull completed!</bold></green> <gray>|</gray> <white><count></white> <gray>punishments imported,</gray> <white><revoked></white> <gray>revocations applied.</gray>",
                            Placeholder.unparsed("count", String.valueOf(finalImportedCount)),
                            Placeholder.unparsed("revoked", String.valueOf(finalRevokedCount))));
                });

            } catch (Exception ex) {
                // Any exception, such as a bad status body, a missing field or a malformed value,
                // is logged by message only, and the issuer gets a generic failure notice.
                plugin.getLogger().warning("Error pulling punishments from Supabase: " + ex.getMessage());
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    sender.sendMessage(format("<red>An error occurred while pulling data from Supabase. Check console.</red>"));
                });
            }
        });
    }

    /**
     * The name is lower-cased and stripped of spaces, underscores and hyphens, so "Hate_Speech"
     * and "hate speech" both become "hatespeech". Null gives "".
     */
    private String normalizeCategoryName(String name) {
        if (name == null) return "";
        return name.toLowerCase(Locale.ROOT)
                .replace(" ", "")
                .replace("_", "")
                .replace("-", "");
    }

    /**
     * Matching records are walked oldest first, and the count restarts whenever the gap between
     * neighbours exceeds the reset period. With a 90-day reset and offenses on days 0, 10 and 120,
     * the count goes 1, 2, then back to 1. Asked on day 150, the result is 2.
     */
    public synchronized int getNextOffenseLevel(UUID playerUuid, String category) {
        // getHistoryByUuid returns the history newest first, so the filtered list is re-sorted
        // oldest first below.
        List<PunishmentRecord> history = getHistoryByUuid(playerUuid);
        String normCategory = normalizeCategoryName(category);
        // A record counts toward the category in these cases: its reason key matches exactly,
        // matches after normalization, or starts with "category/" (so "Cheating/Anticheat" counts
        // for Cheating); or its display text matches, or its normalized form starts with the
        // normalized category. The display rule lets formatted text such as "Cheating (2)" still
        // count. Revoked records never count, except those replaced by a newer punishment, as the
        // next offense replaces the last one's.
        List<PunishmentRecord> filtered = history.stream()
                .filter(record -> !record.isRevoked() || REPLACED_REASON.equals(record.getRevokeReason()))
                .filter(record -> {
                    // A record with a null reason key can still match through its display text.
                    if (record.getReasonKey() != null) {
                        if (record.getReasonKey().equalsIgnoreCase(category) ||
                                normalizeCategoryName(record.getReasonKey()).equalsIgnoreCase(normCategory) ||
                                record.getReasonKey().toLowerCase(Locale.ROOT).startsWith(category.toLowerCase(Locale.ROOT) + "/")) {
                            return true;
                        }
                    }
                    // The prefix rule on display text means a category also counts records whose
                    // display begins with it, such as a formatted "Cheating #2" for "Cheating".
                    if (record.getReasonDisplay() != null) {
                        if (record.getReasonDisplay().equalsIgnoreCase(category) ||
                                normalizeCategoryName(record.getReasonDisplay()).equalsIgnoreCase(normCategory) ||
                                normalizeCategoryName(record.getReasonDisplay()).startsWith(normCategory)) {
                            return true;
                        }
                    }
                    return false;
                })
                .sorted(Comparator.comparingLong(PunishmentRecord::getCreatedAt))
                .toList();

        // Zero means no counted offenses yet, so a clean history returns level 1.
        int level = 0;
        long lastTime = 0;
        // Computed in long because 24L makes every multiplication a long one. With the default
        // 90 days this is 90 × 86,400,000 = 7,776,000,000 ms, which would overflow an int.
        long resetMillis = resetTimerDays * 24L * 60L * 60L * 1000L;

        for (PunishmentRecord record : filtered) {
            // Only a gap strictly longer than the reset period restarts the count. A gap of
            // exactly 90 days at the default still continues it.
            if (lastTime > 0 && (record.getCreatedAt() - lastTime) > resetMillis) {
                level = 0; // reset
            }
            level++;
            lastTime = record.getCreatedAt();
        }

        // If even the latest matching offense is older than the reset period, the count clears and
        // the method returns 1.
        if (lastTime > 0 && (System.currentTimeMillis() - lastTime) > resetMillis) {
            level = 0; // reset
        }

        // The result is the level for the offense about to be issued, one more than the number
        // counted.
        return level + 1;
    }

    /**
     * Lower-cased names from a fixed list become MUTE and everything else becomes BAN. "Spam"
     * gives MUTE and "Cheating" gives BAN. Matching is on the lower-cased name only, not the
     * normalized one.
     */
    private PunishmentType inferType(String category) {
        String lower = category.toLowerCase(Locale.ROOT);
        if (lower.equals("spam") || lower.equals("toxicity") || lower.equals("hate speech") || lower.equals("hatespeech") || lower.equals("harassment/trolling") || lower.equals("harassment") || lower.equals("trolling") || lower.equals("staff impersonation") || lower.equals("advertising")) {
            return PunishmentType.MUTE;
        }
        return PunishmentType.BAN;
    }

    /**
     * The category is resolved, the player's next level is found, and the duration is taken from
     * the ladder. "Warning" issues a warning. Otherwise a ban or mute is issued, with the type
     * taken from the configured reason maps or inferred from the name. The offense is always
     * logged.
     */
    public synchronized PunishmentRecord applyOffense(UUID playerUuid, String playerName, String category, CommandSender actor, boolean silent) {
        String foundCategory = null;
        String normCategory = normalizeCategoryName(category);
        // The category is matched against the lower-cased ladder keys, directly or after
        // normalization, so "hate speech" finds "hatespeech". An unmatched category throws before
        // anything is recorded.
        for (String cat : offenses.keySet()) {
            if (cat.equalsIgnoreCase(category) || normalizeCategoryName(cat).equalsIgnoreCase(normCategory)) {
                foundCategory = cat;
                break;
            }
        }
        if (foundCategory == null) {
            throw new IllegalArgumentException("Unknown offense category: " + category);
        }

        String displayCategory = null;
        // The display name comes from the category list in its configured case, and falls back to
        // the caller's text.
        for (String origCat : offenseCategories) {
            if (origCat.equalsIgnoreCase(category) || normalizeCategoryName(origCat).equalsIgnoreCase(normCategory)) {
                displayCategory = origCat;
                break;
            }
        }
        if (displayCategory == null) {
            displayCategory = category;
        }

        // The display name is what records store as their key, so passing it here keeps level
        // counting consistent with what applyOffense writes.
        int nextLevel = getNextOffenseLevel(playerUuid, displayCategory);
        Map<Integer, String> levels = offenses.get(foundCategory);
        String duration = levels.get(nextLevel);
        // A level beyond the ladder uses the highest defined level. With Cheating at 1→7d, 2→30d,
        // 3→permanent, a fifth offense gets "permanent".
        if (duration == null) {
            int maxLevel = levels.keySet().stream().max(Integer::compare).orElse(1);
            duration = levels.get(maxLevel);
        }

        PunishmentType type;
        // "warning" in any case turns the step into a warning, whatever the category's reason
        // type.
        if (duration.equalsIgnoreCase("warning")) {
            type = PunishmentType.WARN;
        } else {
            // A configured ban reason decides the type before a mute reason does. A category
            // defined in both maps is issued as a ban.
            ConfiguredReason reasonInfo = banReasons.get(foundCategory.toLowerCase(Locale.ROOT));
            if (reasonInfo != null) {
                type = PunishmentType.BAN;
            } else {
                reasonInfo = muteReasons.get(foundCategory.toLowerCase(Locale.ROOT));
                if (reasonInfo != null) {
                    type = PunishmentType.MUTE;
                } else {
                    // When neither map has the category, as with the built-in offenses and no
                    // reasons configured, the type is inferred from its name.
                    type = inferType(displayCategory);
                }
            }
        }

        // With the format "<category> #<level>", a third Spam offense reads "Spam #3". The result
        // is plain text and is always passed on through unparsed placeholders.
        String displayReason = reasonFormat
                .replace("<category>", displayCategory)
                .replace("<level>", String.valueOf(nextLevel));

        long now = System.currentTimeMillis();
        PunishmentRecord record;

        if (type == PunishmentType.WARN) {
            // An online player is told immediately with a chime. An offline player gets a pending
            // warning, held remotely or locally, that is shown on their next delivery.
            if (Bukkit.getOfflinePlayer(playerUuid).isOnline()) {
                Player online = Bukkit.getPlayer(playerUuid);
                if (online != null) {
                    online.sendMessage(format(
                            "<gradient:#facc15:#f97316><bold>Warning</bold></gradient> <gray>|</gray> <red><reason></red> <dark_gray>|</dark_gray> <gray>From:</gray> <yellow><staff></yellow>",
                            Placeholder.unparsed("reason", displayReason),
                            Placeholder.unparsed("staff", actorName(actor))
                    ));
                    online.playSound(online.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 1f);
                }
            } else {
                // The pending warning is stored before the record is written, so it uses the same
                // staff name and reason text.
                addPendingWarning(playerUuid, actorName(actor), displayReason);
            }
            // The warning is keyed by its display category, so later calls to getNextOffenseLevel
            // count it for this category.
            record = recordWarning(playerUuid, playerName, displayCategory, displayReason, actor, silent);
            // recordWarning publishes nothing, so the WARN event is sent here. The expiry equals
            // the creation time and goes up as a real timestamp.
            broadcastPunishment(record.getId(), "WARN", playerUuid.toString(), playerName, record.getActorId(), actorName(actor), displayReason, "N/A", record.getCreatedAt(), record.getExpiresAt());
        } else {
            // Only a current punishment of the same type is considered, so a mute offense ignores
            // any active ban.
            PunishmentRecord current = getActivePunishment(playerUuid, type).orElse(null);
            long expiresAt = resolveExpiry(type, duration, current, now);
            // The display category becomes the record key and the formatted text becomes the
            // display reason. Both are matched by later offense counting.
            record = createPunishment(type, playerUuid, playerName, actor, new ConfiguredReason(displayCategory, displayReason, duration), "", expiresAt, silent);
        }

        // The log uses the time taken before the record was created, so it can be a few
        // milliseconds before the record's own time.
        logOffenseDetail(playerName, playerUuid, actorName(actor), displayCategory, nextLevel, duration, type, now);
        return record;
    }

    /**
     * Each line goes to the server log, trimmed, and is appended to offenses.log in the plugin
     * data folder, ending with the platform line separator from %n.
     */
    private void logOffenseDetail(String playerName, UUID playerUuid, String staffName, String category, int level, String duration, PunishmentType type, long timestamp) {
        // The level is formatted with %s, so it appears as a plain number such as "2".
        String logLine = String.format("[%s] Player: %s (%s) | Staff: %s | Category: %s | Offense Level: %s | Duration: %s | Type: %s%n",
                FormatUtil.formatTimestamp(timestamp), playerName, playerUuid.toString(), staffName, category, level, duration, type.name());
        plugin.getLogger().info("OFFENSE: " + logLine.trim());

        // The file is opened in append mode on every call, so earlier entries are kept and no
        // handle stays open.
        File logFile = new File(plugin.getDataFolder(), "offenses.log");
        try {
            // A failure to create the folder is only warned about. The FileWriter below then
            // throws, and that is logged as SEVERE.
            if (!plugin.getDataFolder().exists()) {
                if (!plugin.getDataFolder().mkdirs()) {
                    plugin.getLogger().warning("Could not create plugin data folder for offenses.log.");
                }
            }
            // try-with-resources closes both writers even if printing fails.
            try (FileWriter fw = new FileWriter(logFile, true); PrintWriter pw = new PrintWriter(fw)) {
                pw.print(logLine);
            }
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not write to offenses.log", e);
        }
    }

    /**
     * Local data is wiped at once under the lock. When Supabase is configured, DELETE requests for
     * the punishments and pending-warnings tables are then sent asynchronously, and their outcomes
     * are reported to the actor when they arrive.
     */
    public synchronized void clearAllDatabases(CommandSender actor) {
        // 1. Clear local storage
        storage.clearAllData();

        // 2. Clear Supabase if configured
        if (plugin.isSupabaseConfigured()) {
            // This notice comes before the requests are built, so it shows even if building them
            // fails.
            actor.sendMessage(format("<yellow>Clearing Supabase database tables asynchronously...</yellow>"));

            // The two requests run independently, so one table can be wiped while the other fails.
            try {
                // Delete all punishments
                HttpRequest deletePunishmentsReq = HttpRequest.newBuilder()
                        .uri(URI.create(supabaseUrl + "/rest/v1/punishments?id=not.is.null"))
                        .header("apikey", supabaseAnonKey)
                        .header("Authorization", "Bearer " + supabaseAnonKey)
                        .DELETE()
                        .build();

                // The id=not.is.null filter selects every row that has an ID, which is how this
                // request targets the whole table.
                HTTP_CLIENT.sendAsync(deletePunishmentsReq, HttpResponse.BodyHandlers.ofString())
                        .thenAccept(response -> {
                            // OK (200) and No Content (204) are successful responses
                            if (response.statusCode() == 200 || response.statusCode() == 204) {
                                actor.sendMessage(format("<green>Successfully wiped punishments from Supabase.</green>"));
                            } else {
                                actor.sendMessage(format("<red>Failed to wipe punishments from Supabase. Status: " + response.statusCode() + "</red>"));
                            }
                        })
                        .exceptionally(ex -> {
                            actor.sendMessage(format("<red>Error clearing Supabase punishments: " + ex.getMessage() + "</red>"));
                            return null;
                        });

                // Delete all pending warnings
                HttpRequest deleteWarningsReq = HttpRequest.newBuilder()
                        .uri(URI.create(supabaseUrl + "/rest/v1/pending_warnings?player_uuid=not.is.null"))
                        .header("apikey", supabaseAnonKey)
                        .header("Authorization", "Bearer " + supabaseAnonKey)
                        .DELETE()
                        .build();

                // The player_uuid=not.is.null filter selects every pending-warning row that has a
                // player.
                HTTP_CLIENT.sendAsync(deleteWarningsReq, HttpResponse.BodyHandlers.ofString())
                        .thenAccept(response -> {
                            if (response.statusCode() == 200 || response.statusCode() == 204) {
                                actor.sendMessage(format("<green>Successfully wiped pending warnings from Supabase.</green>"));
                            } else {
                                actor.sendMessage(format("<red>Failed to wipe pending warnings from Supabase. Status: " + response.statusCode() + "</red>"));
                            }
                        })
                        .exceptionally(ex -> {
                            actor.sendMessage(format("<red>Error clearing Supabase pending warnings: " + ex.getMessage() + "</red>"));
                            return null;
                        });

            } catch (Exception exception) {
                actor.sendMessage(format("<red>Failed to initiate Supabase database wipe: " + exception.getMessage() + "</red>"));
            }
        }

        // This confirmation is sent at once and usually arrives before either remote result.
        actor.sendMessage(format("<green><bold>Local database has been cleared and reset!</bold></green>"));
    }
}
