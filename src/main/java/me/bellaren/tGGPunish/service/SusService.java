/*
 * Keeps an in-memory suspicion record for each player UUID and alerts staff when a record's score
 * reaches a configured threshold. Both flags and kicks fetch or create the record, update it, then
 * call checkAlert. checkAlert scores the record through the punishment service and limits alerts
 * per player by time. It then sends a chat and console alert on the server's main thread and
 * forwards a summary to the Discord bot. Public methods are synchronized, so updating, scoring and
 * stamping the alert time happen under one lock.
 */
package me.bellaren.tGGPunish.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.bellaren.tGGPunish.TGGPunish;
import me.bellaren.tGGPunish.model.SusRecord;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

public final class SusService {

    private final TGGPunish plugin;
    private final PunishmentService punishmentService;

    private final Map<UUID, SusRecord> suspects = new ConcurrentHashMap<>();
    /**
     * Time in epoch milliseconds of each player's last alert. resetSuspect does not clear it, so
     * the time limit still applies after a reset.
     */
    private final Map<UUID, Long> lastAlertTimes = new ConcurrentHashMap<>();
    private int suspicionThreshold = 50; // Default

    public SusService(final TGGPunish plugin, final PunishmentService punishmentService) {
        this.plugin = plugin;
        this.punishmentService = punishmentService;
        // Falls back to 50 when the config key is absent.
        this.suspicionThreshold = plugin.getConfig().getInt("vulcan.suspicion-threshold", 50);
    }

    /**
     * The name is stored only on first creation; later calls with a different name keep the
     * original one.
     */
    public synchronized SusRecord getOrCreateSuspect(final UUID uuid, final String playerName) {
        return this.suspects.computeIfAbsent(uuid, k -> new SusRecord(uuid, playerName));
    }

    public synchronized List<SusRecord> getSuspectsSorted() {
        final List<SusRecord> sorted = new ArrayList<>(this.suspects.values());
        // Sorts highest score first; the score is recomputed on every comparison rather than
        // cached.
        sorted.sort((a, b) -> Integer.compare(b.getSuspicionScore(this.punishmentService), a.getSuspicionScore(this.punishmentService)));
        return sorted;
    }

    public synchronized void recordFlag(final UUID uuid, final String playerName, final String checkName) {
        final SusRecord rec = getOrCreateSuspect(uuid, playerName);
        rec.addFlag(checkName);
        checkAlert(rec);
    }

    public synchronized void recordKick(final UUID uuid, final String playerName) {
        final SusRecord rec = getOrCreateSuspect(uuid, playerName);
        rec.addGeneralKick();
        checkAlert(rec);
    }

    /**
     * An unknown UUID is a no-op; no record is created.
     */
    public synchronized void resetSuspect(final UUID uuid) {
        final SusRecord rec = this.suspects.get(uuid);
        if (rec != null) {
            rec.reset();
        }
    }

    private void checkAlert(final SusRecord rec) {
        final int score = rec.getSuspicionScore(this.punishmentService);
        // Inclusive, so with the default threshold a score of exactly 50 alerts.
        if (score >= this.suspicionThreshold) {
            final long now = System.currentTimeMillis();
            final Long lastAlert = this.lastAlertTimes.get(rec.getUuid());
            // At most one alert per player every 10 seconds
            if (lastAlert == null || now - lastAlert > 10000) {
                // The comparison is strict: after an alert at 0 ms, a flag at 10000 ms is
                // suppressed and one at 10001 ms alerts.
                this.lastAlertTimes.put(rec.getUuid(), now);
                
                final Component alert = this.punishmentService.format(
                        "<red><bold>[Sus Detector]</bold></red> <yellow><player></yellow> has crossed the suspicion threshold! <gray>(Score: <score>)</gray>",
                        Placeholder.unparsed("player", rec.getPlayerName()),
                        Placeholder.unparsed("score", String.valueOf(score))
                );

                // Bukkit player and sound calls are deferred to the main thread; the component is
                // built beforehand on the calling thread.
                Bukkit.getScheduler().runTask(this.plugin, () -> {
                    Bukkit.getConsoleSender().sendMessage(alert);
                    final String notifyPerm = "betterpunish.chatfilter.notify";
                    for (final Player online : Bukkit.getOnlinePlayers()) {
                        if (online.hasPermission(notifyPerm)) {
                            online.sendMessage(alert);
                            online.playSound(online.getLocation(), Sound.BLOCK_NOTE_BLOCK_BELL, 1.0f, 1.0f);
                        }
                    }
                });

                // Runs directly on the calling thread. The identifier is "SUS-" plus the first 8
                // characters of the UUID string.
                this.punishmentService.broadcastToDiscordBot(
                        "SUS-" + rec.getUuid().toString().substring(0, 8),
                        "SUSPECT",
                        rec.getUuid().toString(),
                        rec.getPlayerName(),
                        "Vulcan Anticheat",
                        "Suspicion threshold crossed (Score: " + score + ")",
                        "N/A",
                        now
                );
            }
        }
    }
}
