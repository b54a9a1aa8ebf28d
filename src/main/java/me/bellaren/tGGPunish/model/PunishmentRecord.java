/*
 * Holds one punishment issued against a player: who issued it, why, when it was created, when it
 * ends, and whether and by whom it was lifted. Every field except the three revoke fields is
 * final, so after construction only revoke and the proof list can change a record. The status
 * checks work from timestamps: a negative expiry means permanent, and a positive revoke time means
 * revoked. serialize and deserialize map the fields to kebab-case keys of a configuration section
 * and back.
 */
package me.bellaren.tGGPunish.model;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.configuration.ConfigurationSection;

public final class PunishmentRecord {
    private final String id;
    private final PunishmentType type;
    private final UUID playerUuid;
    private final String playerName;
    private final String actorId;
    private final String actorName;
    private final String reasonKey;
    private final String reasonDisplay;
    private final String sourceMessage;
    private final long createdAt;
    private final long expiresAt;
    private long revokedAt;
    private String revokedBy;
    private String revokeReason;
    private final boolean silent;
    /**
     * The constructor copies this into a CopyOnWriteArrayList. getProofs hands out this same list,
     * so anything added through it changes the record and is written by serialize.
     */
    private final List<String> proofs;

    public PunishmentRecord(
            String id,
            PunishmentType type,
            UUID playerUuid,
            String playerName,
            String actorId,
            String actorName,
            String reasonKey,
            String reasonDisplay,
            String sourceMessage,
            long createdAt,
            long expiresAt,
            long revokedAt,
            String revokedBy,
            String revokeReason,
            boolean silent,
            List<String> proofs
    ) {
        this.id = id;
        this.type = type;
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.actorId = actorId;
        this.actorName = actorName;
        this.reasonKey = reasonKey;
        this.reasonDisplay = reasonDisplay;
        this.sourceMessage = sourceMessage;
        this.createdAt = createdAt;
        this.expiresAt = expiresAt;
        this.revokedAt = revokedAt;
        this.revokedBy = revokedBy;
        this.revokeReason = revokeReason;
        this.silent = silent;
        // Copying detaches the record from the caller's list. A null list throws here.
        this.proofs = new CopyOnWriteArrayList<>(proofs);
    }

    public String getId() {
        return id;
    }

    public PunishmentType getType() {
        return type;
    }

    public UUID getPlayerUuid() {
        return playerUuid;
    }

    public String getPlayerName() {
        return playerName;
    }

    public String getActorId() {
        return actorId;
    }

    public String getActorName() {
        return actorName;
    }

    public String getReasonKey() {
        return reasonKey;
    }

    public String getReasonDisplay() {
        return reasonDisplay;
    }

    public String getSourceMessage() {
        return sourceMessage;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public long getRevokedAt() {
        return revokedAt;
    }

    public String getRevokedBy() {
        return revokedBy;
    }

    public String getRevokeReason() {
        return revokeReason;
    }

    public boolean isSilent() {
        return silent;
    }

    public List<String> getProofs() {
        return proofs;
    }

    public boolean isPermanent() {
        return expiresAt < 0;
    }

    public boolean isRevoked() {
        return revokedAt > 0;
    }

    /**
     * A non-permanent record is expired once now reaches expiresAt. With expiresAt 5000, a now of
     * 4999 gives false and 5000 gives true. Pass now in the same unit the expiry was stored in.
     */
    public boolean isExpired(long now) {
        return !isPermanent() && expiresAt <= now;
    }

    /**
     * A revoked permanent record counts as inactive, as does an unrevoked one past its end.
     */
    public boolean isActive(long now) {
        return !isRevoked() && !isExpired(now);
    }

    /**
     * Overwrites any earlier revoke data. isRevoked reads only revokedAt, so a when of zero or
     * less leaves the record counting as not revoked.
     */
    public void revoke(String actorName, String reason, long when) {
        this.revokedAt = when;
        this.revokedBy = actorName;
        this.revokeReason = reason;
    }

    public void serialize(ConfigurationSection section) {
        section.set("id", id);
        // Stored by enum name so deserialize can rebuild it with valueOf.
        section.set("type", type.name());
        section.set("player-uuid", playerUuid.toString());
        section.set("player-name", playerName);
        section.set("actor-id", actorId);
        section.set("actor-name", actorName);
        section.set("reason-key", reasonKey);
        section.set("reason-display", reasonDisplay);
        section.set("source-message", sourceMessage);
        section.set("created-at", createdAt);
        section.set("expires-at", expiresAt);
        section.set("revoked-at", revokedAt);
        section.set("revoked-by", revokedBy);
        section.set("revoke-reason", revokeReason);
        section.set("silent", silent);
        section.set("proofs", proofs);
    }

    public static PunishmentRecord deserialize(ConfigurationSection section) {
        // getStringList gives an empty list when the key is absent, which triggers the
        // single-proof fallback.
        List<String> proofs = section.getStringList("proofs");
        if (proofs.isEmpty()) {
            // Fall back to a single "proof" entry when no proof list is stored
            String singleProof = section.getString("proof", "");
            if (!singleProof.isEmpty()) {
                proofs = List.of(singleProof);
            }
        }
        // Missing keys get defaults. An expires-at of -1 makes the record permanent, a revoked-at
        // of -1 leaves it unrevoked, and created-at falls back to 0. An unknown type name makes
        // valueOf throw IllegalArgumentException. A missing or malformed player-uuid makes
        // UUID.fromString throw, and the exception reaches the caller.
        return new PunishmentRecord(
                section.getString("id", "UNKNOWN"),
                PunishmentType.valueOf(section.getString("type", PunishmentType.BAN.name())),
                UUID.fromString(section.getString("player-uuid")),
                section.getString("player-name", "Unknown"),
                section.getString("actor-id", "CONSOLE"),
                section.getString("actor-name", "Console"),
                section.getString("reason-key", "Unknown"),
                section.getString("reason-display", "Unknown"),
                section.getString("source-message", ""),
                section.getLong("created-at"),
                section.getLong("expires-at", -1L),
                section.getLong("revoked-at", -1L),
                section.getString("revoked-by", ""),
                section.getString("revoke-reason", ""),
                section.getBoolean("silent", false),
                proofs
        );
    }
}
