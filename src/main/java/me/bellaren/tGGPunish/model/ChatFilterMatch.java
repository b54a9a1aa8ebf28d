package me.bellaren.tGGPunish.model;

/**
 * The rule that matched, the message form it matched in ("plain", "joined" or "squeezed"), and the
 * matched text.
 */
public record ChatFilterMatch(ChatFilterRule rule, String source, String sample) {
}
