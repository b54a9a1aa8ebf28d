/*
 * Lists the kinds of punishment a record can carry, with a capitalized label for messages and a
 * lowercase form of the constant name.
 */
package me.bellaren.tGGPunish.model;

public enum PunishmentType {
    BAN,
    MUTE,
    WARN,
    KICK,
    SHADOWMUTE;

    public String displayName() {
        return switch (this) {
            case BAN -> "Ban";
            case MUTE -> "Mute";
            case WARN -> "Warn";
            case KICK -> "Kick";
            case SHADOWMUTE -> "Shadowmute";
        };
    }

    public String lowerName() {
        return name().toLowerCase();
    }
}
