/*
 * Holds one blocked message with the player, the matching rule id, the message form it matched in
 * and the matched text. It also copies the rule's reason key and fallback reason and duration at
 * flag time. serialize writes every field under fixed keys and deserialize reads the same keys
 * back with defaults, so any field change must touch both.
 */
package me.bellaren.tGGPunish.model;

import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;

/**
 * A chat message blocked by the filter and queued for staff review. Only the three review fields
 * change after construction, through markReviewed.
 */
public final class ChatFilterFlag {
    private final String id;
    private final UUID playerUuid;
    private final String playerName;
    private final String message;
    private final String ruleId;
    private final String source;
    private final String sample;
    /**
     * These three are stored on the flag itself, so a saved flag keeps them through serialize and
     * deserialize.
     */
    private final String reasonKey;
    private final String fallbackReasonDisplay;
    private final String fallbackDuration;
    private final long createdAt;
    /**
     * reviewedAt is 0 or negative while the flag is unreviewed; deserialize uses -1 when the key
     * is missing.
     */
    private long reviewedAt;
    private String reviewedBy;
    private String reviewAction;

    public ChatFilterFlag(
            String id,
            UUID playerUuid,
            String playerName,
            String message,
            String ruleId,
            String source,
            String sample,
            String reasonKey,
            String fallbackReasonDisplay,
            String fallbackDuration,
            long createdAt,
            long reviewedAt,
            String reviewedBy,
            String reviewAction
    ) {
        // Nothing is validated; a null playerUuid is accepted here but throws later in serialize.
        this.id = id;
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.message = message;
        this.ruleId = ruleId;
        this.source = source;
        this.sample = sample;
        this.reasonKey = reasonKey;
        this.fallbackReasonDisplay = fallbackReasonDisplay;
        this.fallbackDuration = fallbackDuration;
        this.createdAt = createdAt;
        this.reviewedAt = reviewedAt;
        this.reviewedBy = reviewedBy;
        this.reviewAction = reviewAction;
    }

    public String getId() {
        return id;
    }

    public UUID getPlayerUuid() {
        return playerUuid;
    }

    public String getPlayerName() {
        return playerName;
    }

    public String getMessage() {
        return message;
    }

    public String getRuleId() {
        return ruleId;
    }

    public String getSource() {
        return source;
    }

    public String getSample() {
        return sample;
    }

    public String getReasonKey() {
        return reasonKey;
    }

    public String getFallbackReasonDisplay() {
        return fallbackReasonDisplay;
    }

    public String getFallbackDuration() {
        return fallbackDuration;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public String getReviewAction() {
        return reviewAction;
    }

    /**
     * Like PunishmentRecord.isRevoked, only a positive reviewedAt counts.
     */
    public boolean isReviewed() {
        return reviewedAt > 0;
    }

    /**
     * There is no already-reviewed check, so a second call overwrites all three fields. A when of
     * 0 or less leaves isReviewed false.
     */
    public void markReviewed(String reviewer, String action, long when) {
        this.reviewedAt = when;
        this.reviewedBy = reviewer;
        this.reviewAction = action;
    }

    public void serialize(ConfigurationSection section) {
        section.set("id", id);
        // A null playerUuid throws here.
        section.set("player-uuid", playerUuid.toString());
        section.set("player-name", playerName);
        section.set("message", message);
        section.set("rule-id", ruleId);
        section.set("source", source);
        section.set("sample", sample);
        section.set("reason-key", reasonKey);
        section.set("fallback-reason-display", fallbackReasonDisplay);
        section.set("fallback-duration", fallbackDuration);
        section.set("created-at", createdAt);
        section.set("reviewed-at", reviewedAt);
        // A null reviewer or action removes the key, since Bukkit treats setting null as removal.
        // deserialize then reads "".
        section.set("reviewed-by", reviewedBy);
        section.set("review-action", reviewAction);
    }

    /**
     * player-uuid has no default, so a missing or malformed value throws.
     */
    public static ChatFilterFlag deserialize(ConfigurationSection section) {
        // A missing created-at reads as 0. A missing reviewed-at reads as -1, so a flag saved
        // before review loads as unreviewed. The string fields fall back to "" except id
        // ("UNKNOWN") and player-name ("Unknown").
        return new ChatFilterFlag(
                section.getString("id", "UNKNOWN"),
                UUID.fromString(section.getString("player-uuid")),
                section.getString("player-name", "Unknown"),
                section.getString("message", ""),
                section.getString("rule-id", ""),
                section.getString("source", ""),
                section.getString("sample", ""),
                section.getString("reason-key", ""),
                section.getString("fallback-reason-display", ""),
                section.getString("fallback-duration", ""),
                section.getLong("created-at"),
                section.getLong("reviewed-at", -1L),
                section.getString("reviewed-by", ""),
                section.getString("review-action", "")
        );
    }
}
