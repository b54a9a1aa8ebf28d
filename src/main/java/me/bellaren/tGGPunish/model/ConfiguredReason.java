package me.bellaren.tGGPunish.model;

/**
 * A ban or mute reason as read from the config. The duration spec is parsed only when the reason
 * is applied.
 */
public record ConfiguredReason(String key, String display, String durationSpec) {
}
