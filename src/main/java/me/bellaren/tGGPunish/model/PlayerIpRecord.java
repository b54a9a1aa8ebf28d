/*
 * Pairs a player's UUID and name with one IP address and a last-seen time, none of which change
 * after construction. Only the UUID and name have getters.
 */
package me.bellaren.tGGPunish.model;

import java.util.UUID;

/**
 * One player seen on one IP address.
 */
public final class PlayerIpRecord {
    private final UUID playerUuid;
    private final String playerName;
    private final String ipAddress;
    private final long lastSeen;

    public PlayerIpRecord(UUID playerUuid, String playerName, String ipAddress, long lastSeen) {
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.ipAddress = ipAddress;
        this.lastSeen = lastSeen;
    }

    public UUID getPlayerUuid() {
        return playerUuid;
    }

    public String getPlayerName() {
        return playerName;
    }
}
