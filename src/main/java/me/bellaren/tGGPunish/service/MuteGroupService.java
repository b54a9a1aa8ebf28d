/*
 * Mirrors active mutes into a LuckPerms group so that muted players inherit the configured group
 * and unmuted players lose it. reload reads the mute-group-sync config, cancels any old timer and,
 * when enabled and LuckPerms is present, runs an immediate async reconcile and then an async
 * repeating one over every tracked player. syncPlayerMuteState updates a single player
 * asynchronously. All LuckPerms work happens off the main thread and blocks there on each load and
 * save.
 */
package me.bellaren.tGGPunish.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import me.bellaren.tGGPunish.TGGPunish;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.types.InheritanceNode;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.scheduler.BukkitTask;

public final class MuteGroupService {
    private final TGGPunish plugin;
    private final PunishmentService punishmentService;

    private boolean enabled = true;
    private String groupName = "mutet";
    private long reconcileIntervalTicks = 200L;
    private BukkitTask reconcileTask;
    private LuckPerms luckPerms;

    public MuteGroupService(TGGPunish plugin, PunishmentService punishmentService) {
        this.plugin = plugin;
        this.punishmentService = punishmentService;
    }

    public synchronized void reload() {
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("mute-group-sync");
        // A missing config section means disabled, whatever the other defaults are.
        enabled = section != null && section.getBoolean("enabled", false);
        groupName = normalizeGroupName(section == null ? "mutet" : section.getString("group-name", "mutet"));
        // The interval is held at 20 ticks or more, so a configured 5 becomes 20, while a missing
        // value gives 200.
        reconcileIntervalTicks = Math.max(20L, section == null ? 200L : section.getLong("reconcile-interval-ticks", 200L));

        // The old timer is cancelled before the enabled check, so turning the feature off on
        // reload also stops the reconcile task that was already running.
        stopTask();

        if (!enabled) {
            luckPerms = null;
            return;
        }

        luckPerms = plugin.getServer().getServicesManager().load(LuckPerms.class);
        if (luckPerms == null) {
            plugin.getLogger().warning("Mute group sync is enabled, but LuckPerms was not found. Skipping mute group updates.");
            return;
        }

        reconcileAllTrackedPlayers();
        reconcileTask = plugin.getServer().getScheduler().runTaskTimerAsynchronously(
            plugin,
            this::reconcileAllTrackedPlayersNow,
            reconcileIntervalTicks,
            reconcileIntervalTicks
        );
    }

    public synchronized void shutdown() {
        stopTask();
    }

    public synchronized void syncPlayerMuteState(UUID playerUuid) {
        // When disabled or LuckPerms is missing, this returns without scheduling anything, so
        // callers can call it unconditionally after any mute change.
        if (!enabled || currentLuckPerms() == null) {
            return;
        }

        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            boolean muted = punishmentService.hasActiveMute(playerUuid);
            applyMuteGroup(playerUuid, muted);
        });
    }

    public synchronized void reconcileAllTrackedPlayers() {
        if (!enabled || currentLuckPerms() == null) {
            return;
        }

        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, this::reconcileAllTrackedPlayersNow);
    }

    private void reconcileAllTrackedPlayersNow() {
        for (UUID playerUuid : punishmentService.getTrackedPlayerUuids()) {
            applyMuteGroup(playerUuid, punishmentService.hasActiveMute(playerUuid));
        }
    }

    /**
     * Loads the LuckPerms user and gathers every inheritance node whose group equals groupName,
     * ignoring case. When muted, the group is added only if no such node exists, so repeated runs
     * do not add duplicates. When unmuted, all matching nodes are removed. The user is saved only
     * if something changed, and any failure is logged as a warning and not thrown.
     */
    private void applyMuteGroup(UUID playerUuid, boolean muted) {
        LuckPerms api = currentLuckPerms();
        if (api == null) {
            return;
        }

        try {
            User user = api.getUserManager().loadUser(playerUuid).join();
            List<InheritanceNode> muteNodes = new ArrayList<>(user.data().toCollection().stream()
                .filter(node -> node instanceof InheritanceNode inheritanceNode
                    && inheritanceNode.getGroupName().equalsIgnoreCase(groupName))
                .map(node -> (InheritanceNode) node)
                .toList());

            boolean changed = false;
            if (muted) {
                if (muteNodes.isEmpty()) {
                    changed = user.data().add(InheritanceNode.builder(groupName).build()).wasSuccessful();
                }
            } else {
                for (InheritanceNode node : muteNodes) {
                    // The remove call comes first so the short-circuit on changed never skips
                    // removing a later node.
                    changed = user.data().remove(node).wasSuccessful() || changed;
                }
            }

            if (changed) {
                api.getUserManager().saveUser(user).join();
            }
        } catch (Exception exception) {
            plugin.getLogger().warning("Could not sync mute group '" + groupName + "' for " + playerUuid + ": " + exception.getMessage());
        }
    }

    /**
     * Synchronized so async tasks see the reference most recently set by reload on another thread.
     */
    private synchronized LuckPerms currentLuckPerms() {
        return luckPerms;
    }

    private void stopTask() {
        if (reconcileTask != null) {
            reconcileTask.cancel();
            reconcileTask = null;
        }
    }

    private String normalizeGroupName(String value) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        // A blank or missing name falls back to "mutet"; names are lowercased so config case does
        // not matter.
        return normalized.isBlank() ? "mutet" : normalized;
    }
}
