/*
 * A staff note with its id, target player, author, time and text. It is written to and read from a
 * config section under fixed keys; the target name is stored but has no getter.
 */
package me.bellaren.tGGPunish.model;

import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;

/**
 * A staff note about a player.
 */
public final class Note {
    private final int id;
    private final UUID targetUuid;
    private final String targetName;
    private final String actorName;
    private final long timestamp;
    private final String content;

    public Note(int id, UUID targetUuid, String targetName, String actorName, long timestamp, String content) {
        this.id = id;
        this.targetUuid = targetUuid;
        this.targetName = targetName;
        this.actorName = actorName;
        this.timestamp = timestamp;
        this.content = content;
    }

    public int getId() {
        return id;
    }

    public UUID getTargetUuid() {
        return targetUuid;
    }

    public String getActorName() {
        return actorName;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getContent() {
        return content;
    }

    public void serialize(ConfigurationSection section) {
        section.set("id", id);
        // A null targetUuid throws here.
        section.set("target-uuid", targetUuid.toString());
        section.set("target-name", targetName);
        section.set("actor-name", actorName);
        section.set("timestamp", timestamp);
        section.set("content", content);
    }

    /**
     * A missing or malformed target-uuid throws; NoteService skips such entries.
     */
    public static Note deserialize(ConfigurationSection section) {
        // A missing id or timestamp reads as 0, a missing actor-name as "Console", and a missing
        // target-name as "Unknown".
        return new Note(
                section.getInt("id"),
                UUID.fromString(section.getString("target-uuid")),
                section.getString("target-name", "Unknown"),
                section.getString("actor-name", "Console"),
                section.getLong("timestamp"),
                section.getString("content", "")
        );
    }
}
