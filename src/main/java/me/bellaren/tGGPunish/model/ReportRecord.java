/*
 * Holds a report's reporter, target, reason and creation time, which are fixed, plus status and
 * resolvedBy, which change through setters. serialize writes every field under fixed keys and
 * deserialize reads them back with defaults. Missing or malformed UUIDs throw, so both need to be
 * present.
 */
package me.bellaren.tGGPunish.model;

import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;

/**
 * A player's report against another player. Status goes OPEN, CLAIMED, RESOLVED; resolvedBy holds
 * whoever claimed or resolved it last.
 */
public final class ReportRecord {
    private final int id;
    private final UUID reporterUuid;
    private final String reporterName;
    private final UUID targetUuid;
    private final String targetName;
    private final String reason;
    private final long timestamp;
    /**
     * Plain text with no check on its value or its order of change.
     */
    private String status;
    private String resolvedBy;

    public ReportRecord(
            int id,
            UUID reporterUuid,
            String reporterName,
            UUID targetUuid,
            String targetName,
            String reason,
            long timestamp,
            String status,
            String resolvedBy
    ) {
        // Nothing is validated; null UUIDs are accepted here but throw in serialize.
        this.id = id;
        this.reporterUuid = reporterUuid;
        this.reporterName = reporterName;
        this.targetUuid = targetUuid;
        this.targetName = targetName;
        this.reason = reason;
        this.timestamp = timestamp;
        this.status = status;
        this.resolvedBy = resolvedBy;
    }

    public int getId() {
        return id;
    }

    public UUID getReporterUuid() {
        return reporterUuid;
    }

    public String getReporterName() {
        return reporterName;
    }

    public UUID getTargetUuid() {
        return targetUuid;
    }

    public String getTargetName() {
        return targetName;
    }

    public String getReason() {
        return reason;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Any string is accepted, so OPEN, CLAIMED, RESOLVED is kept only by the callers.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public String getResolvedBy() {
        return resolvedBy;
    }

    /**
     * Callers set this on both claim and resolve, so it is not limited to the resolver.
     */
    public void setResolvedBy(String resolvedBy) {
        this.resolvedBy = resolvedBy;
    }

    public void serialize(ConfigurationSection section) {
        section.set("id", id);
        // A null reporterUuid or targetUuid throws here.
        section.set("reporter-uuid", reporterUuid.toString());
        section.set("reporter-name", reporterName);
        section.set("target-uuid", targetUuid.toString());
        section.set("target-name", targetName);
        section.set("reason", reason);
        section.set("timestamp", timestamp);
        section.set("status", status);
        // A null resolvedBy removes the key; deserialize then reads "".
        section.set("resolved-by", resolvedBy);
    }

    /**
     * The two UUIDs have no default, so a missing or malformed value throws.
     */
    public static ReportRecord deserialize(ConfigurationSection section) {
        // A missing id or timestamp reads as 0, a missing status as "OPEN", and a missing
        // resolved-by as "".
        return new ReportRecord(
                section.getInt("id"),
                UUID.fromString(section.getString("reporter-uuid")),
                section.getString("reporter-name", "Unknown"),
                UUID.fromString(section.getString("target-uuid")),
                section.getString("target-name", "Unknown"),
                section.getString("reason", ""),
                section.getLong("timestamp"),
                section.getString("status", "OPEN"),
                section.getString("resolved-by", "")
        );
    }
}
