/*
 * Streams logged commands live to staff viewers who asked to watch them. Each viewer holds at most
 * one command subscription and one message subscription, since starting one first removes that
 * viewer's old one. notifyCommandEntry sends each entry to matching command subscribers and also
 * sends private messages to matching message subscribers. A subscription either matches all
 * players or one player, matched by UUID or by lowercased name. All public methods synchronize on
 * the service, so both subscription lists are guarded by one lock.
 */
package me.bellaren.tGGPunish.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import me.bellaren.tGGPunish.model.CommandLogEntry;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public final class LiveCommandMonitorService {
    private final PunishmentService punishmentService;
    private final CommandLogService commandLogService;
    private final List<MonitorSubscription> commandSubscriptions = new ArrayList<>();
    private final List<MonitorSubscription> messageSubscriptions = new ArrayList<>();

    public LiveCommandMonitorService(PunishmentService punishmentService, CommandLogService commandLogService) {
        this.punishmentService = punishmentService;
        this.commandLogService = commandLogService;
    }

    public synchronized String startCommandMonitor(Player viewer, String filter) {
        stopCommandMonitor(viewer.getUniqueId());
        MonitorSubscription subscription = createSubscription(viewer.getUniqueId(), filter);
        commandSubscriptions.add(subscription);
        // The returned description is either "all players" or the lowercased player name that the
        // filter resolved to.
        return describeFilter(subscription);
    }

    public synchronized String startMessageMonitor(Player viewer, String filter) {
        stopMessageMonitor(viewer.getUniqueId());
        MonitorSubscription subscription = createSubscription(viewer.getUniqueId(), filter);
        messageSubscriptions.add(subscription);
        return describeFilter(subscription);
    }

    public synchronized boolean stopCommandMonitor(UUID viewerUuid) {
        return commandSubscriptions.removeIf(subscription -> subscription.viewerUuid().equals(viewerUuid));
    }

    public synchronized boolean stopMessageMonitor(UUID viewerUuid) {
        return messageSubscriptions.removeIf(subscription -> subscription.viewerUuid().equals(viewerUuid));
    }

    public synchronized void clearViewer(UUID viewerUuid) {
        stopCommandMonitor(viewerUuid);
        stopMessageMonitor(viewerUuid);
    }

    public synchronized void notifyCommandEntry(CommandLogEntry entry) {
        notifyCommandSubscribers(entry);
        if (entry.isPrivateMessage()) {
            notifyMessageSubscribers(entry);
        }
    }

    private void notifyCommandSubscribers(CommandLogEntry entry) {
        // Viewers who have gone offline are collected during the loop and removed afterwards,
        // because removing from an ArrayList while iterating it with for-each would throw
        // ConcurrentModificationException; offline subscriptions are dropped only when an entry
        // arrives.
        List<MonitorSubscription> stale = new ArrayList<>();
        for (MonitorSubscription subscription : commandSubscriptions) {
            Player viewer = Bukkit.getPlayer(subscription.viewerUuid());
            if (viewer == null || !viewer.isOnline()) {
                stale.add(subscription);
                continue;
            }
            if (!matchesCommand(subscription, entry)) {
                continue;
            }
            viewer.sendMessage(punishmentService.format("<dark_gray>[</dark_gray><gradient:#34d399:#22c55e><bold>LiveCmd</bold></gradient><dark_gray>]</dark_gray> <gray><time></gray> <dark_gray>|</dark_gray> <yellow><player></yellow> <dark_gray>|</dark_gray> <white><command></white>",
                Placeholder.unparsed("time", FormatUtil.formatTimestamp(entry.getTimestamp())),
                Placeholder.unparsed("player", entry.getPlayerName()),
                Placeholder.unparsed("command", entry.getFullCommand())
            ));
        }
        commandSubscriptions.removeAll(stale);
    }

    private void notifyMessageSubscribers(CommandLogEntry entry) {
        List<MonitorSubscription> stale = new ArrayList<>();
        for (MonitorSubscription subscription : messageSubscriptions) {
            Player viewer = Bukkit.getPlayer(subscription.viewerUuid());
            if (viewer == null || !viewer.isOnline()) {
                stale.add(subscription);
                continue;
            }
            if (!matchesMessage(subscription, entry)) {
                continue;
            }
            viewer.sendMessage(punishmentService.format("<dark_gray>[</dark_gray><gradient:#c084fc:#60a5fa><bold>LiveMsg</bold></gradient><dark_gray>]</dark_gray> <gray><time></gray> <dark_gray>|</dark_gray> <yellow><from></yellow> <dark_gray>-></dark_gray> <yellow><to></yellow> <dark_gray>|</dark_gray> <white><command></white>",
                Placeholder.unparsed("time", FormatUtil.formatTimestamp(entry.getTimestamp())),
                Placeholder.unparsed("from", entry.getPlayerName()),
                Placeholder.unparsed("to", entry.getTargetName().isBlank() ? "Unknown" : entry.getTargetName()),
                Placeholder.unparsed("command", entry.getFullCommand())
            ));
        }
        messageSubscriptions.removeAll(stale);
    }

    /**
     * A null, blank or "all" filter subscribes to every player. For any other text, for example "
     * Steve ", the trimmed "Steve" is looked up through the command log; if no UUID is found, the
     * subscription stores name "steve" with no UUID and matches by name only.
     */
    private MonitorSubscription createSubscription(UUID viewerUuid, String rawFilter) {
        String normalized = rawFilter == null ? "all" : rawFilter.trim();
        if (normalized.isBlank() || normalized.equalsIgnoreCase("all")) {
            return new MonitorSubscription(viewerUuid, true, "", null);
        }

        Optional<UUID> uuid = commandLogService.resolvePlayerUuid(normalized);
        String playerName = resolvePlayerName(uuid, normalized);
        return new MonitorSubscription(viewerUuid, false, normalize(playerName), uuid.orElse(null));
    }

    /**
     * The fallback is the typed filter text, used when no UUID was found or the offline record has
     * no name.
     */
    private String resolvePlayerName(Optional<UUID> uuid, String fallback) {
        if (uuid.isEmpty()) {
            return fallback;
        }
        Player online = Bukkit.getPlayer(uuid.get());
        if (online != null) {
            return online.getName();
        }
        OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid.get());
        return offline.getName() == null || offline.getName().isBlank() ? fallback : offline.getName();
    }

    private boolean matchesCommand(MonitorSubscription subscription, CommandLogEntry entry) {
        return subscription.allPlayers() || matchesPlayer(subscription, entry.getPlayerUuid(), entry.getPlayerName());
    }

    /**
     * Private messages match when the watched player is either the sender or the recipient.
     */
    private boolean matchesMessage(MonitorSubscription subscription, CommandLogEntry entry) {
        return subscription.allPlayers()
            || matchesPlayer(subscription, entry.getPlayerUuid(), entry.getPlayerName())
            || matchesPlayer(subscription, entry.getTargetUuid(), entry.getTargetName());
    }

    private boolean matchesPlayer(MonitorSubscription subscription, UUID playerUuid, String playerName) {
        // A UUID match needs both UUIDs to be present; otherwise it falls back to comparing
        // trimmed lowercase names, so an entry named "STEVE " matches a subscription for "steve".
        if (subscription.playerUuid() != null && playerUuid != null && subscription.playerUuid().equals(playerUuid)) {
            return true;
        }
        return normalize(playerName).equals(subscription.playerName());
    }

    private String describeFilter(MonitorSubscription subscription) {
        return subscription.allPlayers() ? "all players" : subscription.playerName();
    }

    private String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * playerName is kept normalized and is empty for all-player subscriptions; playerUuid is null
     * when the filter could not be resolved.
     */
    private record MonitorSubscription(UUID viewerUuid, boolean allPlayers, String playerName, UUID playerUuid) {
    }
}
