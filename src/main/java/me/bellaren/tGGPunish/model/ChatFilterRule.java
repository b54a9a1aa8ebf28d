package me.bellaren.tGGPunish.model;

import java.util.List;
import java.util.regex.Pattern;

/**
 * One chat-filter rule with its patterns for the plain, joined and squeezed forms of a message.
 */
public record ChatFilterRule(
        String id,
        String reasonKey,
        String fallbackReasonDisplay,
        String fallbackDuration,
        List<Pattern> plainPatterns,
        List<Pattern> joinedPatterns,
        List<Pattern> squeezedPatterns
) {
}
