/*
 * Turns duration text into an absolute expiry in epoch milliseconds, with -1 meaning permanent.
 * resolveExpiry counts from now, while resolveMuteExpiry stacks on top of an active temporary
 * mute. Both accept "permanent", "perm" and "double current mute", and pass any other text to
 * parseDurationMillis, which throws IllegalArgumentException on bad input.
 */
package me.bellaren.tGGPunish.service;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.bellaren.tGGPunish.model.PunishmentRecord;

public final class DurationParser {
	/**
	 * One part is a run of digits followed by a single unit letter.
	 */
	private static final Pattern PART_PATTERN = Pattern.compile("(\\d+)([wdhms])");

	private DurationParser() {
	}

	public static long resolveExpiry(String raw, PunishmentRecord referenceMute, long now) {
		String normalized = raw.trim().toLowerCase(Locale.ROOT);
		if (normalized.equals("permanent") || normalized.equals("perm")) {
			return -1L;
		}
		if (normalized.equals("double current mute")) {
			if (referenceMute == null || !referenceMute.isActive(now) || referenceMute.isPermanent()) {
				throw new IllegalArgumentException("This reason requires an active temporary mute.");
			}
			// Doubling adds the remaining time again: 10 minutes left gives now plus 20 minutes.
			long remaining = referenceMute.getExpiresAt() - now;
			if (remaining <= 0L) {
				throw new IllegalArgumentException("The current mute is already expired.");
			}
			return now + remaining * 2L;
		}
		return now + parseDurationMillis(normalized);
	}

	public static long resolveMuteExpiry(String raw, PunishmentRecord currentMute, long now) {
		String normalized = raw.trim().toLowerCase(Locale.ROOT);
		if (normalized.equals("permanent") || normalized.equals("perm")) {
			return -1L;
		}
		// An active permanent mute stays permanent whatever is requested; this runs before the
		// doubling check, so doubling such a mute returns -1 instead of throwing.
		if (currentMute != null && currentMute.isActive(now) && currentMute.isPermanent()) {
			return -1L;
		}
		if (normalized.equals("double current mute")) {
			if (currentMute == null || !currentMute.isActive(now) || currentMute.isPermanent()) {
				throw new IllegalArgumentException("This reason requires an active temporary mute.");
			}
			long remaining = currentMute.getExpiresAt() - now;
			if (remaining <= 0L) {
				throw new IllegalArgumentException("The current mute is already expired.");
			}
			return currentMute.getExpiresAt() + remaining;
		}
		long baseTime = now;
		if (currentMute != null && currentMute.isActive(now) && !currentMute.isPermanent()) {
			// Stacks on the current mute: one expiring in 1h plus "30m" ends 1h30m from now.
			baseTime = Math.max(now, currentMute.getExpiresAt());
		}
		return baseTime + parseDurationMillis(normalized);
	}

	public static long parseDurationMillis(String raw) {
		// Spaces are removed so "1d 12h" parses like "1d12h".
		String normalized = raw.trim().toLowerCase(Locale.ROOT).replace(" ", "");
		Matcher matcher = PART_PATTERN.matcher(normalized);
		long total = 0L;
		int consumed = 0;
		while (matcher.find()) {
			long value = Long.parseLong(matcher.group(1));
			total += value * unitToMillis(matcher.group(2).charAt(0));
			// consumed counts matched characters; any stray character makes it differ from the
			// length. "1d12h" gives 86,400,000 + 43,200,000 = 129,600,000 with 5 of 5 characters
			// consumed, while "10x" and "0m" leave total 0 and throw. Too many digits make
			// parseLong throw NumberFormatException, itself an IllegalArgumentException.
			consumed += matcher.group().length();
		}
		if (total <= 0L || consumed != normalized.length()) {
			throw new IllegalArgumentException("Invalid duration. Use values like 30m, 6h, 7d or 1d12h.");
		}
		return total;
	}

	private static long unitToMillis(char unit) {
		return switch (unit) {
			case 's' -> 1000L;
			case 'm' -> 60_000L;
			case 'h' -> 3_600_000L;
			case 'd' -> 86_400_000L;
			case 'w' -> 604_800_000L;
			// Unreachable through parseDurationMillis, whose pattern admits only these five
			// letters.
			default -> throw new IllegalArgumentException("Unsupported duration unit: " + unit);
		};
	}
}
