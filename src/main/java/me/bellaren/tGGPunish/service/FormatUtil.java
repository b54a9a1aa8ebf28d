/*
 * Text helpers for player-facing messages: legacy & colour codes, remaining-time and timestamp
 * strings, and conversion between legacy codes and MiniMessage into Adventure components.
 * formatShadowChat builds a chat line from the player's LuckPerms prefix and suffix, display name
 * and a configurable MiniMessage template, falling back to a fixed layout if parsing fails.
 */
package me.bellaren.tGGPunish.service;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import me.bellaren.tGGPunish.TGGPunish;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.luckperms.api.LuckPerms;
import net.luckperms.api.model.user.User;
import net.luckperms.api.query.QueryOptions;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class FormatUtil {
	/**
	 * Timestamps are rendered in the server's default time zone.
	 */
	private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
		.withZone(ZoneId.systemDefault());

	private FormatUtil() {
	}

	public static String color(String input) {
		if (input == null || input.isEmpty()) {
			return "";
		}
		return ChatColor.translateAlternateColorCodes('&', input);
	}

	/**
	 * Negative expiry means permanent; otherwise non-zero units are joined by spaces and
	 * milliseconds dropped: 90,061,000 ms gives "1d 1h 1m 1s", 3,600,000 gives "1h", and under one
	 * second gives "0s".
	 */
	public static String formatDurationUntil(long expiresAt, long now) {
		if (expiresAt < 0L) {
			return "Permanent";
		}
		long remaining = Math.max(0L, expiresAt - now);
		long days = remaining / 86_400_000L;
		remaining %= 86_400_000L;
		long hours = remaining / 3_600_000L;
		remaining %= 3_600_000L;
		long minutes = remaining / 60_000L;
		remaining %= 60_000L;
		long seconds = remaining / 1_000L;
		StringBuilder builder = new StringBuilder();
		append(builder, days, "d");
		append(builder, hours, "h");
		append(builder, minutes, "m");
		append(builder, seconds, "s");
		if (builder.length() == 0) {
			return "0s";
		}
		return builder.toString().trim();
	}

	public static String formatTimestamp(long value) {
		if (value < 0L) {
			return "Never";
		}
		return DATE_FORMAT.format(Instant.ofEpochMilli(value));
	}

	private static void append(StringBuilder builder, long value, String suffix) {
		if (value <= 0L) {
			return;
		}
		if (builder.length() > 0) {
			builder.append(' ');
		}
		builder.append(value).append(suffix);
	}

	public static Component parseLegacyOrMiniMessage(String input) {
		if (input == null || input.isEmpty()) {
			return Component.empty();
		}
		// Text with neither & nor § is treated as MiniMessage, falling back to plain text on a
		// parse error; otherwise every & becomes § and the text is read as legacy codes.
		if (!input.contains("&") && !input.contains("§")) {
			try {
				return MiniMessage.miniMessage().deserialize(input);
			} catch (Exception e) {
				return Component.text(input);
			}
		}
		String sectionFormatted = input.replace('&', '§');
		return LegacyComponentSerializer.legacySection().deserialize(sectionFormatted);
	}

	public static Component formatShadowChat(Player player, Component message) {
		String prefixStr = "";
		String suffixStr = "";

		try {
			// Any LuckPerms failure, or an absent service or loaded user, leaves prefix and suffix
			// empty.
			LuckPerms lp = Bukkit.getServicesManager().load(LuckPerms.class);
			if (lp != null) {
				User user = lp.getUserManager().getUser(player.getUniqueId());
				if (user != null) {
					QueryOptions queryOptions = lp.getContextManager().getQueryOptions(player);
					String p = user.getCachedData().getMetaData(queryOptions).getPrefix();
					String s = user.getCachedData().getMetaData(queryOptions).getSuffix();
					if (p != null) prefixStr = p;
					if (s != null) suffixStr = s;
				}
			}
		} catch (Exception ignored) {
		}

		// Default template, replaced by chat-filter.shadowmute-chat-format when that key is
		// non-empty.
		String formatString = "{prefix} | {displayname}{suffix} <dark_gray>»<reset> {message}";

		try {
			TGGPunish plugin = JavaPlugin.getPlugin(TGGPunish.class);
			if (plugin != null) {
				String configFormat = plugin.getConfig().getString("chat-filter.shadowmute-chat-format");
				if (configFormat != null && !configFormat.isEmpty()) {
					formatString = configFormat;
				}
			}
		} catch (Exception ignored) {
		}

		// Splitting at the first {message} lets the message component be inserted between the
		// parsed halves, so the player's text is never parsed as MiniMessage; a template without
		// {message} puts the message at the end.
		String[] parts = formatString.split("\\{message\\}", 2);
		String beforeMessageTemplate = parts[0];
		String afterMessageTemplate = parts.length > 1 ? parts[1] : "";

		// Legacy codes in prefix, name and suffix are converted to MiniMessage tags so they render
		// inside the MiniMessage template.
		String prefixMM = toMiniMessage(prefixStr);
		String displayNameMM = toMiniMessage(player.getDisplayName());
		String suffixMM = toMiniMessage(suffixStr);

		String beforeMessageMM = beforeMessageTemplate
			.replace("{prefix}", prefixMM)
			.replace("{displayname}", displayNameMM)
			.replace("{suffix}", suffixMM);

		String afterMessageMM = afterMessageTemplate
			.replace("{prefix}", prefixMM)
			.replace("{displayname}", displayNameMM)
			.replace("{suffix}", suffixMM);

		try {
			Component beforeComp = MiniMessage.miniMessage().deserialize(beforeMessageMM);
			Component afterComp = MiniMessage.miniMessage().deserialize(afterMessageMM);
			return beforeComp.append(message).append(afterComp);
		} catch (Exception e) {
			// Fixed fallback layout; the " | " separator appears only when there is a prefix.
			Component prefix = parseLegacyOrMiniMessage(prefixStr);
			Component suffix = parseLegacyOrMiniMessage(suffixStr);
			Component displayName = player.displayName();
			Component separator = MiniMessage.miniMessage().deserialize(" <dark_gray>»<reset> ");

			return prefix.append(prefixStr.isEmpty() ? Component.empty() : Component.text(" | "))
				.append(displayName)
				.append(suffix)
				.append(separator)
				.append(message);
		}
	}

	/**
	 * Strings without legacy markers are returned unchanged as MiniMessage; others go legacy text
	 * to component to MiniMessage string, returning the input if conversion fails.
	 */
	public static String toMiniMessage(String input) {
		if (input == null || input.isEmpty()) {
			return "";
		}
		if (!input.contains("&") && !input.contains("§")) {
			return input;
		}
		String sectionFormatted = input.replace('&', '§');
		try {
			Component comp = LegacyComponentSerializer.legacySection().deserialize(sectionFormatted);
			return MiniMessage.miniMessage().serialize(comp);
		} catch (Exception e) {
			return input;
		}
	}
}
