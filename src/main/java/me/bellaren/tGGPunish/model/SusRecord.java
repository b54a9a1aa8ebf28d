/*
 * Tracks how suspicious one player looks and turns that into a score. It counts filter flags per
 * flag type, and counts kicks from two places: unrevoked KICK records in the player's history,
 * fetched from PunishmentService on every call, and a local counter raised by addGeneralKick.
 * Mutators refresh lastUpdated, and methods synchronize on the record.
 */
package me.bellaren.tGGPunish.model;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.bellaren.tGGPunish.service.PunishmentService;

public final class SusRecord {
    private final UUID uuid;
    private final String playerName;
    private final Map<String, Integer> flagsCount = new ConcurrentHashMap<>();
    private int generalKicksCount;
    private long lastUpdated;

    public SusRecord(UUID uuid, String playerName) {
        this.uuid = uuid;
        this.playerName = playerName;
        this.lastUpdated = System.currentTimeMillis();
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getPlayerName() {
        return playerName;
    }

    /**
     * Returns the live map, so the lock covers only reading the reference. Changes made through
     * the map do not update lastUpdated.
     */
    public synchronized Map<String, Integer> getFlagsCount() {
        return flagsCount;
    }

    public synchronized int getGeneralKicksCount() {
        return generalKicksCount;
    }

    public synchronized void addGeneralKick() {
        this.generalKicksCount++;
        this.lastUpdated = System.currentTimeMillis();
    }

    /**
     * Counts the KICK records that are not revoked, then adds kicks from addGeneralKick.
     */
    public synchronized int getKicksCount(PunishmentService punishmentService) {
        int historyKicks = (int) punishmentService.getHistoryByUuid(uuid).stream()
                .filter(r -> r.getType() == PunishmentType.KICK && !r.isRevoked())
                .count();
        return historyKicks + generalKicksCount;
    }

    public synchronized int getSuspicionScore(PunishmentService punishmentService) {
        // For example, flags {a=2, b=1} with one history kick and two general kicks give 3 + 3 *
        // 20 = 63.
        int flagsSum = flagsCount.values().stream().mapToInt(Integer::intValue).sum();
        // Each kick weighs 20 points
        return flagsSum + getKicksCount(punishmentService) * 20;
    }

    public synchronized void addFlag(String flagType) {
        flagsCount.merge(flagType, 1, Integer::sum);
        this.lastUpdated = System.currentTimeMillis();
    }

    /**
     * History kicks are untouched, so the score afterwards still includes unrevoked KICK records.
     */
    public synchronized void reset() {
        flagsCount.clear();
        generalKicksCount = 0;
        this.lastUpdated = System.currentTimeMillis();
    }

    public synchronized long getLastUpdated() {
        return lastUpdated;
    }
}
