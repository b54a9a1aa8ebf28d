/*
 * Screens chat text against configured regex rules and keeps a persisted queue of review flags for
 * the hits. reload reads the anti-spam and chat-filter sections, compiles each rule's three
 * pattern lists, swaps in an immutable FilterConfig and reloads flag storage. findMatch normalizes
 * a message into a MessageView and tries each rule's patterns against it, returning the first hit.
 * recordFlag stores a match as an open flag, notifyStaff and createBlockedMessage render it, and
 * muteFlag or dismissFlag close it once; every method that touches the flag list is synchronized
 * on this instance.
 */
package me.bellaren.tGGPunish.service;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.bellaren.tGGPunish.TGGPunish;
import me.bellaren.tGGPunish.model.ChatFilterFlag;
import me.bellaren.tGGPunish.model.ChatFilterMatch;
import me.bellaren.tGGPunish.model.ChatFilterRule;
import me.bellaren.tGGPunish.model.PunishmentRecord;
import me.bellaren.tGGPunish.model.PunishmentType;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachmentInfo;

public final class ChatFilterService {

    /**
     * Every rule pattern is compiled case-insensitive with Unicode case folding, so rule authors
     * need not add (?i) themselves.
     */
    private static final int REGEX_FLAGS = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
    /**
     * Strips legacy formatting codes: a § or & marker followed by one hex digit or K–O, R or X, in
     * either case. Only that one following character goes, so a hex colour written as a run of
     * codes after X is removed code by code.
     */
    private static final Pattern MINECRAFT_FORMATTING = Pattern.compile("(?i)(?:§|&)[0-9A-FK-ORX]");
    private static final PlainTextComponentSerializer PLAIN_TEXT = PlainTextComponentSerializer.plainText();
    private static final String DEFAULT_BLOCKED_MESSAGE = "<red><bold>Chat blocked</bold></red> <gray>|</gray> <white>Rule:</white> <red><rule></red> <dark_gray>|</dark_gray> <white>Action:</white> <aqua><review_state></aqua>";
    private static final String DEFAULT_STAFF_ALERT =
        "<red><bold>ChatFilter</bold></red> <gray>|</gray> <white><player></white> <gray>matched</gray> <gold><rule></gold> <gray>(<source>)</gray> <dark_gray>|</dark_gray> <yellow><message></yellow> <dark_gray>|</dark_gray> <aqua><review_state></aqua> <dark_gray>|</dark_gray> <gold><flag_id></gold>";

    private final TGGPunish plugin;
    private final PunishmentService punishmentService;
    private final ChatFilterFlagStorage flagStorage;

    /**
     * Replaced whole by reload and never mutated. Readers such as findMatch and notifyStaff copy
     * it into a local so one call sees a single consistent snapshot. It starts disabled until the
     * first reload.
     */
    private volatile FilterConfig config = FilterConfig.disabled();
    /**
     * The spam settings are separate volatile fields, so during a reload a reader may briefly see
     * a mix of old and new values.
     */
    private volatile boolean spamEnabled = true;
    private volatile int spamCooldownSeconds = 3;
    private volatile String spamBypassPermission = "tggpunish.spam.bypass";
    private volatile String spamReason = "Spamming the same message";
    private volatile String spamWarningMessage = "<red><bold>Spam Warning</bold></red> <gray>|</gray> <white>Please do not send the same message too close to each other!</white>";

    public ChatFilterService(TGGPunish plugin, PunishmentService punishmentService) {
        this.plugin = plugin;
        this.punishmentService = punishmentService;
        // Storage is created here but only loaded by reload, so flags are not available before the
        // first reload.
        this.flagStorage = new ChatFilterFlagStorage(plugin);
    }

    /**
     * A missing anti-spam section restores the hard-coded defaults. A missing chat-filter section
     * disables filtering and returns before flagStorage.load, so the stored flags are not reloaded
     * in that case.
     */
    public void reload() {
        ConfigurationSection spamSection = plugin.getConfig().getConfigurationSection("anti-spam");
        if (spamSection != null) {
            this.spamEnabled = spamSection.getBoolean("enabled", true);
            this.spamCooldownSeconds = spamSection.getInt("cooldown-seconds", 3);
            this.spamBypassPermission = spamSection.getString("bypass-permission", "tggpunish.spam.bypass");
            this.spamReason = spamSection.getString("reason", "Spamming the same message");
            this.spamWarningMessage = spamSection.getString("warning-message",
                "<red><bold>Spam Warning</bold></red> <gray>|</gray> <white>Please do not send the same message too close to each other!</white>");
        } else {
            this.spamEnabled = true;
            this.spamCooldownSeconds = 3;
            this.spamBypassPermission = "tggpunish.spam.bypass";
            this.spamReason = "Spamming the same message";
            this.spamWarningMessage = "<red><bold>Spam Warning</bold></red> <gray>|</gray> <white>Please do not send the same message too close to each other!</white>";
        }

        ConfigurationSection section = plugin.getConfig().getConfigurationSection("chat-filter");
        if (section == null) {
            this.config = FilterConfig.disabled();
            return;
        }

        boolean enabled = section.getBoolean("enabled", false);
        String bypassPermission = section.getString("bypass-permission", "tggpunish.chatfilter.bypass");
        boolean requireExplicitBypassPermission = section.getBoolean("require-explicit-bypass-permission", true);
        String notifyPermission = section.getString("notify-permission", "tggpunish.chatfilter.notify");
        boolean logToConsole = section.getBoolean("log-to-console", true);
        String blockedMessageFormat = section.getString("blocked-message-format", DEFAULT_BLOCKED_MESSAGE);
        String staffAlertFormat = section.getString("staff-alert-format", DEFAULT_STAFF_ALERT);
        // Rules that omit reason-key, fallback-reason-display or fallback-duration get these
        // values.
        String defaultReasonKey = "InappropriateLanguage";
        String defaultDuration = "6h";
        String defaultReasonDisplay = "Chat Filter";
        List<ChatFilterRule> rules = new ArrayList<>();

        ConfigurationSection rulesSection = section.getConfigurationSection("rules");
        if (rulesSection != null) {
            // Rule keys are visited in configuration order, and that order becomes the priority
            // order used by findMatch.
            for (String ruleId : rulesSection.getKeys(false)) {
                ConfigurationSection ruleSection = rulesSection.getConfigurationSection(ruleId);
                if (ruleSection == null || !ruleSection.getBoolean("enabled", true)) {
                    continue;
                }

                List<Pattern> plainPatterns = compilePatterns(ruleSection.getStringList("plain-regex"), "plain-regex", ruleId);
                List<Pattern> joinedPatterns = compilePatterns(ruleSection.getStringList("joined-regex"), "joined-regex", ruleId);
                List<Pattern> squeezedPatterns = compilePatterns(ruleSection.getStringList("squeezed-regex"), "squeezed-regex", ruleId);
                // A rule is kept only if at least one list has a valid pattern; blank or
                // uncompilable entries were already dropped by compilePatterns.
                if (plainPatterns.isEmpty() && joinedPatterns.isEmpty() && squeezedPatterns.isEmpty()) {
                    plugin.getLogger().warning("Chat filter rule '" + ruleId + "' has no valid regex entries and was skipped.");
                    continue;
                }

                rules.add(new ChatFilterRule(
                    ruleId,
                    ruleSection.getString("reason-key", defaultReasonKey),
                    ruleSection.getString("fallback-reason-display", defaultReasonDisplay),
                    ruleSection.getString("fallback-duration", defaultDuration),
                    List.copyOf(plainPatterns),
                    List.copyOf(joinedPatterns),
                    List.copyOf(squeezedPatterns)
                ));
            }
        }

        // Null permissions become empty strings, which canBypass, canBypassSpam and notifyStaff
        // treat as granting to nobody. Blank message formats fall back to the defaults.
        this.config = new FilterConfig(
            enabled,
            bypassPermission == null ? "" : bypassPermission,
            requireExplicitBypassPermission,
            notifyPermission == null ? "" : notifyPermission,
            logToConsole,
            blockedMessageFormat == null || blockedMessageFormat.isBlank() ? DEFAULT_BLOCKED_MESSAGE : blockedMessageFormat,
            staffAlertFormat == null || staffAlertFormat.isBlank() ? DEFAULT_STAFF_ALERT : staffAlertFormat,
            List.copyOf(rules)
        );
        // Runs after the new config is published, so filtering with the new rules can start before
        // the flags finish loading.
        flagStorage.load();
    }

    public boolean isEnabled() {
        return config.enabled();
    }

    public boolean isSpamEnabled() {
        return spamEnabled;
    }

    public int getSpamCooldownSeconds() {
        return spamCooldownSeconds;
    }

    public String getSpamBypassPermission() {
        return spamBypassPermission;
    }

    public String getSpamReason() {
        return spamReason;
    }

    public String getSpamWarningMessage() {
        return spamWarningMessage;
    }

    /**
     * A blank permission disables spam bypass outright instead of testing a blank node.
     */
    public boolean canBypassSpam(Player player) {
        String permission = spamBypassPermission.trim();
        if (permission.isBlank()) {
            return false;
        }
        return player.hasPermission(permission);
    }

    public void save() {
        flagStorage.save();
    }

    public void shutdown() {
        flagStorage.shutdown();
    }

    /**
     * A blank bypass permission means no one bypasses. When explicit grants are not required, a
     * normal permission check applies, which can also succeed through operator status or inherited
     * grants.
     */
    public boolean canBypass(Player player) {
        String bypassPermission = config.bypassPermission().trim();
        if (bypassPermission.isBlank()) {
            return false;
        }
        if (!config.requireExplicitBypassPermission()) {
            return player.hasPermission(bypassPermission);
        }

        // Only an explicitly granted permission counts, not wildcard/op inheritance
        for (PermissionAttachmentInfo attachment : player.getEffectivePermissions()) {
            // The node is compared case-insensitively, and a grant set to false does not count.
            if (attachment.getPermission().equalsIgnoreCase(bypassPermission) && attachment.getValue()) {
                return true;
            }
        }
        return false;
    }

    public String extractPlainText(Component message) {
        return PLAIN_TEXT.serialize(message);
    }

    /**
     * Rules form the outer loop and sources the inner loop, so an earlier rule's squeezed hit wins
     * over a later rule's plain hit. Within a rule the order is plain, then joined, then squeezed.
     * The result is empty when filtering is disabled or no rule loaded.
     */
    public Optional<ChatFilterMatch> findMatch(String plainText) {
        FilterConfig currentConfig = config;
        if (!currentConfig.enabled() || currentConfig.rules().isEmpty()) {
            return Optional.empty();
        }

        MessageView messageView = MessageView.create(plainText);
        for (ChatFilterRule rule : currentConfig.rules()) {
            Optional<ChatFilterMatch> plainMatch = scan(rule, rule.plainPatterns(), messageView.plain(), "plain");
            if (plainMatch.isPresent()) {
                return plainMatch;
            }

            Optional<ChatFilterMatch> joinedMatch = scanCandidates(rule, rule.joinedPatterns(), messageView.joinedCandidates(), "joined");
            if (joinedMatch.isPresent()) {
                return joinedMatch;
            }

            Optional<ChatFilterMatch> squeezedMatch = scanCandidates(rule, rule.squeezedPatterns(), messageView.squeezedCandidates(), "squeezed");
            if (squeezedMatch.isPresent()) {
                return squeezedMatch;
            }
        }
        return Optional.empty();
    }

    /**
     * Open means not yet reviewed. The result is a new unmodifiable list.
     */
    public synchronized List<ChatFilterFlag> getOpenFlags() {
        return flagStorage.getAll().stream()
            .filter(flag -> !flag.isReviewed())
            .toList();
    }

    /**
     * IDs are compared ignoring case, and the first match in storage order is returned.
     */
    public synchronized Optional<ChatFilterFlag> getFlagById(String id) {
        return flagStorage.getAll().stream()
            .filter(flag -> flag.getId().equalsIgnoreCase(id))
            .findFirst();
    }

    /**
     * The stored message is sanitized to one line of at most 180 characters plus an ellipsis. The
     * flag is written to disk before this returns.
     */
    public synchronized ChatFilterFlag recordFlag(Player player, String message, ChatFilterMatch match) {
        ChatFilterRule rule = match.rule();
        ChatFilterFlag flag = new ChatFilterFlag(
            flagStorage.nextId(),
            player.getUniqueId(),
            player.getName(),
            sanitizeMessage(message),
            rule.id(),
            match.source(),
            match.sample(),
            rule.reasonKey(),
            rule.fallbackReasonDisplay(),
            rule.fallbackDuration(),
            System.currentTimeMillis(),
            -1L,
            "",
            ""
        );

        // Read, append, write back and save. Synchronization keeps two concurrent flags from
        // overwriting each other's additions.
        List<ChatFilterFlag> flags = flagStorage.getAll();
        flags.add(flag);
        flagStorage.setAll(flags);
        flagStorage.save();
        return flag;
    }

    public synchronized PunishmentRecord muteFlag(String flagId, CommandSender actor) {
        return applyMuteToFlag(flagId, actor);
    }

    /**
     * Returns -1 when the punishment service rejects the reason key or the fallback duration with
     * IllegalArgumentException.
     */
    public long previewMuteDurationMillis(ChatFilterFlag flag) {
        try {
            return punishmentService.previewMuteDurationMillis(
                flag.getPlayerUuid(),
                flag.getReasonKey(),
                flag.getFallbackDuration()
            );
        } catch (IllegalArgumentException exception) {
            return -1L;
        }
    }

    /**
     * Throws IllegalArgumentException for an unknown or already reviewed flag. The punishment is
     * applied before the flag is marked, so if applying it throws, the flag stays open and can be
     * retried.
     */
    private synchronized PunishmentRecord applyMuteToFlag(String flagId, CommandSender actor) {
        ChatFilterFlag flag = getFlagById(flagId)
            .orElseThrow(() -> new IllegalArgumentException("Unknown chat review flag: " + flagId));
        if (flag.isReviewed()) {
            throw new IllegalArgumentException("This chat review entry was already processed.");
        }

        PunishmentRecord record;
        String reasonKey = flag.getReasonKey() == null ? "" : flag.getReasonKey().trim();
        // The configured mute reasons are looked up by lowercase key. If the key is missing or
        // unknown, the flag's fallback duration and display reason are used as a custom mute.
        if (!reasonKey.isBlank() && punishmentService.reasons(PunishmentType.MUTE).containsKey(reasonKey.toLowerCase(Locale.ROOT))) {
            record = punishmentService.applyPredefinedPunishment(
                PunishmentType.MUTE,
                flag.getPlayerUuid(),
                flag.getPlayerName(),
                reasonKey,
                actor,
                flag.getMessage(),
                false
            );
        } else {
            record = punishmentService.applyCustomMute(
                flag.getPlayerUuid(),
                flag.getPlayerName(),
                flag.getFallbackDuration(),
                flag.getFallbackReasonDisplay(),
                actor,
                flag.getMessage(),
                false
            );
        }

        // The review action is written as MUTED, which describeReviewState later renders as
        // "muted".
        flag.markReviewed(punishmentService.actorName(actor), "MUTED", System.currentTimeMillis());
        saveReviewedFlag(flag);
        return record;
    }

    /**
     * Uses the same unknown and already-processed checks as applyMuteToFlag, but applies no
     * punishment.
     */
    public synchronized ChatFilterFlag dismissFlag(String flagId, CommandSender actor) {
        ChatFilterFlag flag = getFlagById(flagId)
            .orElseThrow(() -> new IllegalArgumentException("Unknown chat review flag: " + flagId));
        if (flag.isReviewed()) {
            throw new IllegalArgumentException("This chat review entry was already processed.");
        }

        flag.markReviewed(punishmentService.actorName(actor), "DISMISSED", System.currentTimeMillis());
        saveReviewedFlag(flag);
        return flag;
    }

    /**
     * Player-controlled values go in as unparsed placeholders, so chat text cannot inject
     * MiniMessage tags. mute_state and review_state carry the same text, so older and newer
     * formats both render. The message is cut to 120 characters by preview.
     */
    public void notifyStaff(Player player, String originalMessage, ChatFilterMatch match, ChatFilterFlag flag) {
        FilterConfig currentConfig = config;
        String reviewState = describeReviewState(flag);
        Component alert = punishmentService.format(
            currentConfig.staffAlertFormat(),
            Placeholder.unparsed("player", player.getName()),
            Placeholder.unparsed("rule", match.rule().id()),
            Placeholder.unparsed("source", match.source()),
            Placeholder.unparsed("message", preview(originalMessage)),
            Placeholder.unparsed("sample", match.sample()),
            Placeholder.unparsed("mute_state", reviewState),
            Placeholder.unparsed("review_state", reviewState),
            Placeholder.unparsed("flag_id", flag.getId())
        );

        if (currentConfig.logToConsole()) {
            Bukkit.getConsoleSender().sendMessage(alert);
        }

        // With a blank notify permission no players are alerted, but the console still is when
        // logToConsole is set.
        if (!currentConfig.notifyPermission().isBlank()) {
            Bukkit.getOnlinePlayers().stream()
                .filter(online -> online.hasPermission(currentConfig.notifyPermission()))
                .forEach(online -> online.sendMessage(alert));
        }
    }

    /**
     * Takes the same placeholders as the staff alert except player and message, so the offending
     * text is not echoed back.
     */
    public Component createBlockedMessage(ChatFilterMatch match, ChatFilterFlag flag) {
        String reviewState = describeReviewState(flag);
        return punishmentService.format(
            config.blockedMessageFormat(),
            Placeholder.unparsed("rule", match.rule().id()),
            Placeholder.unparsed("source", match.source()),
            Placeholder.unparsed("sample", match.sample()),
            Placeholder.unparsed("mute_state", reviewState),
            Placeholder.unparsed("review_state", reviewState),
            Placeholder.unparsed("flag_id", flag.getId())
        );
    }

    /**
     * Each candidate must match a pattern as a whole through matches(), not merely contain it. The
     * first candidate, in MessageView insertion order, that matches any pattern wins.
     */
    private Optional<ChatFilterMatch> scanCandidates(
        ChatFilterRule rule,
        List<Pattern> patterns,
        List<String> candidates,
        String source
    ) {
        for (String candidate : candidates) {
            Optional<ChatFilterMatch> match = scan(rule, patterns, candidate, source, true);
            if (match.isPresent()) {
                return match;
            }
        }
        return Optional.empty();
    }

    private Optional<ChatFilterMatch> scan(ChatFilterRule rule, List<Pattern> patterns, String plainText, String source) {
        return scan(rule, patterns, plainText, source, false);
    }

    /**
     * Blank text yields no match. The first pattern that matches in list order wins. The sample is
     * the matched text, or the rule id when the match is empty, capped at 48 characters.
     */
    private Optional<ChatFilterMatch> scan(
        ChatFilterRule rule,
        List<Pattern> patterns,
        String plainText,
        String source,
        boolean fullMatch
    ) {
        if (plainText.isBlank()) {
            return Optional.empty();
        }

        for (Pattern pattern : patterns) {
            Matcher matcher = pattern.matcher(plainText);
            boolean matched = fullMatch ? matcher.matches() : matcher.find();
            if (!matched) {
                continue;
            }
            String sample = matcher.group();
            if (sample == null || sample.isBlank()) {
                sample = rule.id();
            }
            return Optional.of(new ChatFilterMatch(
                rule,
                source,
                sample.length() > 48 ? sample.substring(0, 48) : sample
            ));
        }
        return Optional.empty();
    }

    /**
     * Blank entries are skipped silently. Entries that fail to compile are logged with their
     * config path and skipped, so one bad regex does not drop the rest of the rule.
     */
    private List<Pattern> compilePatterns(List<String> expressions, String sectionName, String ruleId) {
        List<Pattern> patterns = new ArrayList<>();
        for (String expression : expressions) {
            if (expression == null || expression.isBlank()) {
                continue;
            }
            try {
                patterns.add(Pattern.compile(expression, REGEX_FLAGS));
            } catch (Exception exception) {
                plugin.getLogger().warning("Invalid regex in chat-filter.rules." + ruleId + "." + sectionName + ": " + expression);
            }
        }
        return patterns;
    }

    /**
     * Open flags read as "queued for review". A reviewed flag maps its action case-insensitively,
     * and any action other than MUTED or DISMISSED reads as "reviewed".
     */
    private String describeReviewState(ChatFilterFlag flag) {
        if (!flag.isReviewed()) {
            return "queued for review";
        }
        return switch (flag.getReviewAction().toUpperCase(Locale.ROOT)) {
            case "MUTED" -> "muted";
            case "DISMISSED" -> "dismissed";
            default -> "reviewed";
        };
    }

    /**
     * Line breaks become spaces and the text is trimmed. Anything over 120 characters is cut to
     * 120 plus "...".
     */
    private String preview(String message) {
        String sanitized = message.replace('\n', ' ').replace('\r', ' ').trim();
        return sanitized.length() > 120 ? sanitized.substring(0, 120) + "..." : sanitized;
    }

    /**
     * Null becomes "". All whitespace runs collapse to one space, and anything over 180 characters
     * is cut to 180 plus "...".
     */
    private String sanitizeMessage(String message) {
        if (message == null) {
            return "";
        }
        String sanitized = message.replace('\n', ' ').replace('\r', ' ').replaceAll("\\s+", " ").trim();
        return sanitized.length() > 180 ? sanitized.substring(0, 180) + "..." : sanitized;
    }

    /**
     * Replaces the stored entry with the same id, ignoring case, and saves. If no entry matches,
     * nothing is written.
     */
    private void saveReviewedFlag(ChatFilterFlag updatedFlag) {
        List<ChatFilterFlag> flags = flagStorage.getAll();
        for (int index = 0; index < flags.size(); index++) {
            if (flags.get(index).getId().equalsIgnoreCase(updatedFlag.getId())) {
                flags.set(index, updatedFlag);
                flagStorage.setAll(flags);
                flagStorage.save();
                return;
            }
        }
    }

    /**
     * Formatting codes are stripped, then the text is NFKC-folded, lowercased and run through map.
     * Only letters and digits survive. With word boundaries on, each run of other characters
     * becomes one space; with them off, such characters are dropped. Example: "H3ll0, W0rld!"
     * lowercases to "h3ll0, w0rld!" and maps to "hello worldi", because '!' maps to 'i'. Without
     * boundaries it becomes "helloworldi".
     */
    private static String normalize(String plainText, boolean preserveWordBoundaries) {
        String clean = MINECRAFT_FORMATTING.matcher(plainText == null ? "" : plainText).replaceAll("");
        String normalized = Normalizer.normalize(clean, Normalizer.Form.NFKC).toLowerCase(Locale.ROOT);
        StringBuilder builder = new StringBuilder();
        // Starting as true means leading separators never add a space, and later consecutive
        // separators add only one.
        boolean pendingSpace = true;
        for (int index = 0; index < normalized.length(); index++) {
            char current = normalized.charAt(index);
            String mapped = map(current);
            for (int mappedIndex = 0; mappedIndex < mapped.length(); mappedIndex++) {
                char mappedChar = mapped.charAt(mappedIndex);
                if (Character.isLetterOrDigit(mappedChar)) {
                    builder.append(mappedChar);
                    pendingSpace = false;
                } else if (preserveWordBoundaries && !pendingSpace) {
                    builder.append(' ');
                    pendingSpace = true;
                }
            }
        }
        String result = builder.toString().trim();
        if (!preserveWordBoundaries) {
            return result.replace(" ", "");
        }
        return result.replaceAll("\\s+", " ");
    }

    // Collapses runs of the same character into one
    private static String squeeze(String value) {
        if (value.isEmpty()) {
            return value;
        }

        StringBuilder builder = new StringBuilder();
        char lastChar = 0;
        for (int index = 0; index < value.length(); index++) {
            char current = value.charAt(index);
            if (current != lastChar) {
                builder.append(current);
                lastChar = current;
            }
        }
        return builder.toString();
    }

    // Maps common look-alike symbols and umlauts to plain letters
    private static String map(char current) {
        return switch (current) {
            case '0' -> "o";
            case '1', '!', '|' -> "i";
            case '2' -> "z";
            case '3' -> "e";
            case '4', '@' -> "a";
            case '5', '$' -> "s";
            case '6', '9' -> "g";
            case '7', '+' -> "t";
            case '8' -> "b";
            case 'ß' -> "ss";
            case 'ä' -> "ae";
            case 'ö' -> "oe";
            case 'ü' -> "ue";
            default -> String.valueOf(current);
        };
    }

    /**
     * Holds the three forms of one message that findMatch scans: a single normalized string with
     * word spaces, whole-word candidates, and their repeat-collapsed versions.
     */
    private static final class MessageView {
        private final String plain;
        private final List<String> joinedCandidates;
        private final List<String> squeezedCandidates;

        private MessageView(String plain, List<String> joinedCandidates, List<String> squeezedCandidates) {
            this.plain = plain;
            this.joinedCandidates = joinedCandidates;
            this.squeezedCandidates = squeezedCandidates;
        }

        /**
         * Splits on raw whitespace after stripping formatting, and normalizes each word without
         * boundaries, so "f.o.o" gives "foo". LinkedHashSet drops duplicates but keeps first-seen
         * order. Example: "h e l l o there" gives joined h, e, l, o, there, hello, and squeezed h,
         * e, l, o, there, helo.
         */
        private static MessageView create(String plainText) {
            String plain = ChatFilterService.normalize(plainText, true);
            String clean = MINECRAFT_FORMATTING.matcher(plainText == null ? "" : plainText).replaceAll("");
            String[] words = clean.trim().isEmpty() ? new String[0] : clean.trim().split("\\s+");
            Set<String> joinedCandidates = new LinkedHashSet<>();
            Set<String> squeezedCandidates = new LinkedHashSet<>();
            List<String> shortRun = new ArrayList<>();

            for (String rawWord : words) {
                String compact = ChatFilterService.normalize(rawWord, false);
                if (compact.isBlank()) {
                    continue;
                }

                joinedCandidates.add(compact);
                squeezedCandidates.add(ChatFilterService.squeeze(compact));

                // A short word is still a candidate on its own; it is also collected so runs of
                // spaced-out letters can be joined.
                if (compact.length() <= 2) {
                    shortRun.add(compact);
                } else {
                    flushShortRun(shortRun, joinedCandidates, squeezedCandidates);
                }
            }
            flushShortRun(shortRun, joinedCandidates, squeezedCandidates);

            return new MessageView(plain, List.copyOf(joinedCandidates), List.copyOf(squeezedCandidates));
        }

        // Joins consecutive very short tokens (e.g. spaced-out letters) into one candidate
        private static void flushShortRun(
            List<String> shortRun,
            Set<String> joinedCandidates,
            Set<String> squeezedCandidates
        ) {
            if (shortRun.isEmpty()) {
                return;
            }
            int totalLength = shortRun.stream().mapToInt(String::length).sum();
            if (shortRun.size() >= 2 && totalLength >= 4) {
                String candidate = String.join("", shortRun);
                joinedCandidates.add(candidate);
                squeezedCandidates.add(ChatFilterService.squeeze(candidate));
            }
            shortRun.clear();
        }

        private String plain() {
            return plain;
        }

        private List<String> joinedCandidates() {
            return joinedCandidates;
        }

        private List<String> squeezedCandidates() {
            return squeezedCandidates;
        }
    }

    /**
     * Immutable snapshot of the chat-filter settings, swapped in whole by reload.
     */
    private record FilterConfig(
        boolean enabled,
        String bypassPermission,
        boolean requireExplicitBypassPermission,
        String notifyPermission,
        boolean logToConsole,
        String blockedMessageFormat,
        String staffAlertFormat,
        List<ChatFilterRule> rules
    ) {
        /**
         * Blank permissions, console logging off and no rules mean nothing is matched, bypassed or
         * announced.
         */
        private static FilterConfig disabled() {
            return new FilterConfig(
                false,
                "",
                true,
                "",
                false,
                DEFAULT_BLOCKED_MESSAGE,
                DEFAULT_STAFF_ALERT,
                List.of()
            );
        }
    }
}
