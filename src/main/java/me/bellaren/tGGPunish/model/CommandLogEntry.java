/*
 * Records one command a player ran: the sender, the full text, the label, and for private messages
 * the target's name and UUID. serialize and deserialize map these fields to fixed config keys. The
 * label has no getter and is only written out.
 */
package me.bellaren.tGGPunish.model;

import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;

/**
 * One command a player ran. The target fields are set only for private messages, and the target
 * UUID only when the target was online.
 */
public final class CommandLogEntry {
    private final long timestamp;
    private final UUID playerUuid;
    private final String playerName;
    private final String fullCommand;
    private final String commandLabel;
    private final boolean privateMessage;
    private final String targetName;
    /**
     * Null when there is no online target; serialize then writes null and deserialize reads it
     * back as null.
     */
    private final UUID targetUuid;

    public CommandLogEntry(
            long timestamp,
            UUID playerUuid,
            String playerName,
            String fullCommand,
            String commandLabel,
            boolean privateMessage,
            String targetName,
            UUID targetUuid
    ) {
        this.timestamp = timestamp;
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.fullCommand = fullCommand;
        this.commandLabel = commandLabel;
        this.privateMessage = privateMessage;
        this.targetName = targetName;
        this.targetUuid = targetUuid;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public UUID getPlayerUuid() {
        return playerUuid;
    }

    public String getPlayerName() {
        return playerName;
    }

    public String getFullCommand() {
        return fullCommand;
    }

    public boolean isPrivateMessage() {
        return privateMessage;
    }

    public String getTargetName() {
        return targetName;
    }

    public UUID getTargetUuid() {
        return targetUuid;
    }

    public void serialize(ConfigurationSection section) {
        section.set("timestamp", timestamp);
        section.set("player-uuid", playerUuid.toString());
        section.set("player-name", playerName);
        section.set("command", fullCommand);
        section.set("label", commandLabel);
        section.set("private-message", privateMessage);
        section.set("target-name", targetName);
        // Writing null removes the key, which deserialize turns back into a null UUID.
        section.set("target-uuid", targetUuid == null ? null : targetUuid.toString());
    }

    /**
     * Throws IllegalArgumentException for a missing or malformed player-uuid or target-uuid, which
     * CommandLogStorage skips.
     */
    public static CommandLogEntry deserialize(ConfigurationSection section) {
        String playerUuid = section.getString("player-uuid");
        // The explicit check turns a missing value into IllegalArgumentException;
        // UUID.fromString(null) would throw NullPointerException instead.
        if (playerUuid == null) {
            throw new IllegalArgumentException("Missing player-uuid");
        }
        String targetUuid = section.getString("target-uuid");
        // A missing timestamp reads as 0. A missing or blank target-uuid becomes null, for example
        // "  " gives null. A non-blank malformed value makes UUID.fromString throw
        // IllegalArgumentException.
        return new CommandLogEntry(
                section.getLong("timestamp"),
                UUID.fromString(playerUuid),
                section.getString("player-name", "Unknown"),
                section.getString("command", ""),
                section.getString("label", ""),
                section.getBoolean("private-message", false),
                section.getString("target-name", ""),
                targetUuid == null || targetUuid.isBlank() ? null : UUID.fromString(targetUuid)
        );
    }
}
