/*
 * Turns a raw command line into a normalized command string, a lowercase label and its arguments,
 * for command logging. Null or blank input yields empty.
 */
package me.bellaren.tGGPunish.service;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

public final class CommandLogParser {

    private CommandLogParser() {
    }

    /**
     * Drops one leading slash, collapses whitespace, then adds one slash back. Example: "  //Msg
     * Bob hi " gives "//Msg Bob hi" with label "/msg" and arguments Bob and hi. Arguments keep
     * their case.
     */
    public static Optional<ParsedCommand> parse(String rawMessage) {
        if (rawMessage == null) {
            return Optional.empty();
        }

        String trimmed = rawMessage.trim();
        if (trimmed.isEmpty()) {
            return Optional.empty();
        }

        String withoutSlash = trimmed.startsWith("/") ? trimmed.substring(1) : trimmed;
        String collapsed = withoutSlash.replaceAll("\\s+", " ").trim();
        if (collapsed.isEmpty()) {
            return Optional.empty();
        }

        String[] parts = collapsed.split(" ");
        List<String> arguments = parts.length <= 1
            ? List.of()
            : Arrays.asList(parts).subList(1, parts.length);
        return Optional.of(new ParsedCommand(
            "/" + collapsed,
            parts[0].toLowerCase(Locale.ROOT),
            List.copyOf(arguments)
        ));
    }

    /**
     * arguments is an unmodifiable copy and is empty when only a label was given.
     */
    public record ParsedCommand(String normalizedCommand, String commandLabel, List<String> arguments) {
        /**
         * A reply names no target: it goes to the last private-message partner, and every argument
         * is message text.
         */
        public boolean isReply() {
            return commandLabel.equals("r") || commandLabel.equals("reply") || commandLabel.equals("minecraft:r") || commandLabel.equals("minecraft:reply");
        }
    }
}
