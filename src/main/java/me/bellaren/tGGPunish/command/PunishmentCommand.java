/*
 * Routes the plugin's punishment, chat-control, log-viewing, proof and GUI commands through one
 * executor and tab completer. onCommand picks a handler by the command's registered name. Each
 * handler checks arguments, resolves the target player, calls PunishmentService or another plugin
 * service, and answers the sender with MiniMessage text whose inserted values go in as literal
 * placeholders. Punishing handlers first strip an optional trailing silent flag with
 * parseSilentFlag and pass it on. Any IllegalArgumentException a handler lets through,
 * number-parsing failures included, reaches onCommand and becomes a red error line. onTabComplete
 * follows the same names and draws suggestions from active records, configured reasons, online
 * players and notes.
 */
package me.bellaren.tGGPunish.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import me.bellaren.tGGPunish.TGGPunish;
import me.bellaren.tGGPunish.gui.ChatFilterReviewGui;
import me.bellaren.tGGPunish.gui.PunishmentGui;
import me.bellaren.tGGPunish.model.ConfiguredReason;
import me.bellaren.tGGPunish.model.Note;
import me.bellaren.tGGPunish.model.PunishmentRecord;
import me.bellaren.tGGPunish.model.PunishmentType;
import me.bellaren.tGGPunish.service.CommandLogService;
import me.bellaren.tGGPunish.service.FormatUtil;
import me.bellaren.tGGPunish.service.FreezeService;
import me.bellaren.tGGPunish.service.LiveCommandMonitorService;
import me.bellaren.tGGPunish.service.PunishmentService;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.util.StringUtil;

/**
 * Serves as both executor and completer, so one name switch drives running and suggesting. The
 * services held in fields are passed in once. Freeze, notes, chat control, reports and the sus GUI
 * are fetched from plugin each time they are used, so a handler works with whatever plugin returns
 * at that moment.
 */
public final class PunishmentCommand implements CommandExecutor, TabCompleter {
    /**
     * Source of the services that are not injected; its accessors are called at use time, and
     * freezeService and noteService are null-checked in some places before use.
     */
    private final TGGPunish plugin;
    private final PunishmentService punishmentService;
    private final CommandLogService commandLogService;
    private final LiveCommandMonitorService liveCommandMonitorService;
    private final PunishmentGui punishmentGui;
    private final ChatFilterReviewGui chatFilterReviewGui;

    /**
     * Only stores the collaborators; nothing is registered or read here.
     */
    public PunishmentCommand(TGGPunish plugin, PunishmentService punishmentService, CommandLogService commandLogService, LiveCommandMonitorService liveCommandMonitorService, PunishmentGui punishmentGui, ChatFilterReviewGui chatFilterReviewGui) {
        this.plugin = plugin;
        this.punishmentService = punishmentService;
        this.commandLogService = commandLogService;
        this.liveCommandMonitorService = liveCommandMonitorService;
        this.punishmentGui = punishmentGui;
        this.chatFilterReviewGui = chatFilterReviewGui;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        try {
            return switch (command.getName().toLowerCase(Locale.ROOT)) {
                case "ban" -> handleBan(sender, args);
                case "tempban" -> handleTempBan(sender, args);
                case "tempmute" -> handleTempMute(sender, args);
                case "unban" -> handleRevoke(sender, args, PunishmentType.BAN);
                case "mute" -> handleMute(sender, args);
                case "unmute" -> handleRevoke(sender, args, PunishmentType.MUTE);
                case "shadowmute" -> handleShadowMute(sender, args);
                case "tempshadowmute" -> handleTempShadowMute(sender, args);
                case "warn" -> handleWarn(sender, args);
                case "kick" -> handleKick(sender, args);
                case "checkban", "check", "pinfo" -> handleCheckBan(sender, args);
                case "note" -> handleNote(sender, args);
                case "clearchat" -> handleClearChat(sender, args);
                case "mutechat" -> handleMuteChat(sender, args);
                case "slowmode" -> handleSlowmode(sender, args);
                case "freeze" -> handleFreeze(sender, args);
                case "unfreeze" -> handleUnfreeze(sender, args);
                case "history" -> handleHistory(sender, args);
                case "punishgui", "punishments" -> handleGui(sender, args);
                case "punishreload" -> handleReload(sender, args);
                case "chatreview" -> handleChatReview(sender, args);
                case "playermsgs" -> handlePlayerMessages(sender, args);
                case "playercommands" -> handlePlayerCommands(sender, args);
                case "allmsgs" -> handleAllMessages(sender, args);
                case "livemsgs" -> handleLiveMessages(sender, args);
                case "livecommands" -> handleLiveCommands(sender, args);
                case "punishmigrate" -> handleMigrate(sender, args);
                case "punishpull" -> handlePull(sender, args);
                case "report" -> handleReport(sender, args);
                case "reports" -> handleReports(sender, args);
                case "proof" -> handleProof(sender, args);
                case "sus", "suspects" -> handleSus(sender, args);
                case "offend" -> handleOffend(sender, args);
                case "punishcleardb" -> handleClearDb(sender, args);
                // Returning false lets Bukkit print the usage text configured for an unknown name.
                // Each handler in this switch returns true, even on bad input, because it sends
                // its own usage or error line.
                default -> false;
            };
        } catch (IllegalArgumentException exception) {
            sender.sendMessage(punishmentService.format(
                    "<red><bold>Error:</bold></red> <gray><message></gray>",
                    Placeholder.unparsed("message", exception.getMessage())
            ));
            return true;
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        String name = command.getName().toLowerCase(Locale.ROOT);
        
        // First-argument branches run before the per-command blocks. For most lookup commands they
        // return here, so the later checks only meet other positions or other commands.
        if (args.length == 1) {
            if (name.equals("unban")) {
                List<String> bannedSuggestions = new ArrayList<>();
                // Both the player name and the record ID are offered because the usage line of
                // /unban accepts either. distinct() removes repeats, for example when one player
                // has two active bans listed under the same name.
                for (PunishmentRecord record : punishmentService.getActivePunishments(PunishmentType.BAN)) {
                    bannedSuggestions.add(record.getPlayerName());
                    bannedSuggestions.add(record.getId());
                }
                List<String> sortedBanned = bannedSuggestions.stream().distinct().sorted(String.CASE_INSENSITIVE_ORDER).toList();
                return partial(args[0], sortedBanned);
            }
            if (name.equals("unmute")) {
                List<String> mutedSuggestions = new ArrayList<>();
                for (PunishmentRecord record : punishmentService.getActivePunishments(PunishmentType.MUTE)) {
                    mutedSuggestions.add(record.getPlayerName());
                    mutedSuggestions.add(record.getId());
                }
                // Active shadowmutes are listed under /unmute as well, so their names and IDs
                // appear next to normal mutes even though revoking runs with the MUTE type.
                for (PunishmentRecord record : punishmentService.getActivePunishments(PunishmentType.SHADOWMUTE)) {
                    mutedSuggestions.add(record.getPlayerName());
                    mutedSuggestions.add(record.getId());
                }
                List<String> sortedMuted = mutedSuggestions.stream().distinct().sorted(String.CASE_INSENSITIVE_ORDER).toList();
                return partial(args[0], sortedMuted);
            }
            // Only frozen players who are currently online give a name. If none are online the
            // empty list is skipped and control falls through to the online-player branch, because
            // unfreeze is also a lookup command.
            if (name.equals("unfreeze") && plugin.freezeService() != null) {
                List<String> frozenNames = new ArrayList<>();
                for (UUID uuid : plugin.freezeService().getFrozenPlayers().keySet()) {
                    Player p = Bukkit.getPlayer(uuid);
                    if (p != null) frozenNames.add(p.getName());
                }
                if (!frozenNames.isEmpty()) return partial(args[0], frozenNames);
            }
            // note is excluded because its first argument is a subcommand, completed in the note
            // block below; its player name comes at position two.
            if (supportsPlayerLookup(name) && !name.equals("note")) {
                return partial(args[0], Bukkit.getOnlinePlayers().stream().map(Player::getName).sorted().toList());
            }
        }

        if (name.equals("note")) {
            if (args.length == 1) {
                return partial(args[0], List.of("add", "list", "remove", "clear"));
            }
            if (args.length == 2) {
                return partial(args[1], Bukkit.getOnlinePlayers().stream().map(Player::getName).sorted().toList());
            }
            // Note IDs are offered only once the name resolves to a known UUID and the note
            // service exists; otherwise the method ends with the empty list. delete is accepted
            // next to remove, as in handleNote.
            if (args.length == 3 && (args[0].equalsIgnoreCase("remove") || args[0].equalsIgnoreCase("delete"))) {
                Optional<UUID> targetUuidOpt = punishmentService.resolveKnownPlayer(args[1]);
                if (targetUuidOpt.isPresent() && plugin.noteService() != null) {
                    List<String> ids = plugin.noteService().getNotes(targetUuidOpt.get()).stream()
                            .map(n -> String.valueOf(n.getId()))
                            .toList();
                    return partial(args[2], ids);
                }
            }
        }

        if (name.equals("clearchat") && args.length == 1) {
            return partial(args[0], List.of("all"));
        }

        if (name.equals("mutechat") && args.length == 1) {
            return partial(args[0], List.of("Spam Raid", "Event", "Maintenance"));
        }

        if (name.equals("slowmode") && args.length == 1) {
            return partial(args[0], List.of("off", "3s", "5s", "10s", "30s", "60s"));
        }

        // Proof subcommands address records by ID, so position two lists the IDs of active records
        // of each PunishmentType. Inactive records are not suggested, though handleProof still
        // accepts their IDs when typed.
        if (name.equals("proof")) {
            if (args.length == 1) {
                return partial(args[0], List.of("add", "remove", "list"));
            }
            if (args.length == 2) {
                List<String> activeIds = new ArrayList<>();
                for (PunishmentType type : PunishmentType.values()) {
                    for (PunishmentRecord record : punishmentService.getActivePunishments(type)) {
                        activeIds.add(record.getId());
                    }
                }
                return partial(args[1], activeIds);
            }
            // For remove, each proof adds its 1-based index and its text, the two forms
            // handleProof accepts. A record with two proofs yields 1, the first URL, 2 and the
            // second URL, then filtered by what has been typed.
            if (args.length == 3 && args[0].equalsIgnoreCase("remove")) {
                Optional<PunishmentRecord> recordOpt = punishmentService.findById(args[1]);
                if (recordOpt.isPresent()) {
                    List<String> suggestions = new ArrayList<>();
                    List<String> proofs = recordOpt.get().getProofs();
                    for (int i = 0; i < proofs.size(); i++) {
                        suggestions.add(String.valueOf(i + 1)); // index suggestion
                        suggestions.add(proofs.get(i).replace("§", "&")); // URL suggestion
                    }
                    return partial(args[2], suggestions);
                }
            }
        }

        // Keys whose lowercase form starts with cheating get an extra key/Anticheat entry, which
        // handleBan recognises by cutting that suffix off before its reason lookup.
        if (name.equals("ban") && args.length == 2) {
            List<String> suggestions = new ArrayList<>();
            for (ConfiguredReason reason : punishmentService.reasons(PunishmentType.BAN).values()) {
                suggestions.add(reason.key());
                if (reason.key().toLowerCase(Locale.ROOT).startsWith("cheating")) {
                    suggestions.add(reason.key() + "/Anticheat");
                }
            }
            return partial(args[1], suggestions);
        }
        // Only the configured reason keys are offered; multi-word custom reasons are free text and
        // get no help.
        if (name.equals("mute") && args.length == 2) {
            return partial(args[1], punishmentService.reasons(PunishmentType.MUTE).values().stream().map(reason -> reason.key()).toList());
        }
        if (name.equals("shadowmute") && args.length == 2) {
            return partial(args[1], punishmentService.reasons(PunishmentType.SHADOWMUTE).values().stream().map(reason -> reason.key()).toList());
        }

        // The duration presets are returned as they are, not passed through partial, so all six
        // show whatever prefix has been typed.
        if ((name.equals("tempban") || name.equals("tempmute") || name.equals("tempshadowmute")) && args.length == 2) {
            return List.of("15m", "30m", "1h", "6h", "7d", "30d");
        }

        if ((name.equals("punishgui") || name.equals("punishments")) && args.length == 1) {
            return partial(args[0], List.of("bans", "mutes"));
        }
        // Page and limit numbers are returned unfiltered, as fixed examples.
        if (name.equals("chatreview") && args.length == 1) {
            return List.of("1", "2", "3");
        }
        if ((name.equals("playermsgs") || name.equals("playercommands")) && args.length == 2) {
            return List.of("10", "25", "50");
        }
        if (name.equals("allmsgs") && args.length == 1) {
            return List.of("10", "25", "50");
        }
        if ((name.equals("livemsgs") || name.equals("livecommands")) && args.length == 1) {
            // all and off are put before the player names, but partial sorts everything
            // case-insensitively afterwards, so their position at the front is not kept.
            return partial(args[0], appendAllAndOff(Bukkit.getOnlinePlayers().stream().map(Player::getName).sorted().toList()));
        }
        // Covers every position after the player name, because a category may span several
        // arguments. Position one was already answered with player names by the lookup branch,
        // since offend is a lookup command.
        if (name.equals("offend") && args.length >= 2) {
            // Categories may span several words, so match against everything typed after the player name.
            String typedSoFar = String.join(" ", Arrays.copyOfRange(args, 1, args.length - 1));
            // The trailing space makes typedSoFar's length equal the offset where the current word
            // starts inside the category, which the substring below relies on. With only one
            // category word typed it stays empty and whole categories are offered.
            if (!typedSoFar.isEmpty()) typedSoFar += " ";
            
            String currentArg = args[args.length - 1];
            String totalTyped = typedSoFar + currentArg;
            
            List<String> suggestions = new ArrayList<>();
            for (String category : punishmentService.getOffenseCategories()) {
                // Example: with the category Hate Speech and the arguments Bob, Hate and Sp,
                // typedSoFar is "Hate " (5 characters) and totalTyped is "Hate Sp". The prefix
                // matches ignoring case, and substring(5) gives Speech, which replaces only the
                // word being typed.
                if (category.toLowerCase(Locale.ROOT).startsWith(totalTyped.toLowerCase(Locale.ROOT))) {
                    // Suggest only the part of the category from the current argument onward
                    suggestions.add(category.substring(typedSoFar.length()));
                }
            }
            // Returned without sorting, in the order getOffenseCategories supplies them.
            return suggestions;
        }
        return List.of();
    }

    /**
     * Hands the target and category to applyOffense, which decides what kind of record results;
     * this method only checks access, mode and exemption first and reports the outcome by type.
     */
    private boolean handleOffend(CommandSender sender, String[] args) {
        if (!sender.hasPermission("tggpunish.offend")) {
            sender.sendMessage(punishmentService.format("<red>You do not have permission to execute this command.</red>"));
            return true;
        }
        // The mode is compared ignoring case, so LEGACY written in any case turns /offend off
        // before any argument is read.
        if (punishmentService.getSystemMode().equalsIgnoreCase("LEGACY")) {
            sender.sendMessage(punishmentService.format("<red>The offense system is disabled. Change the punishment-system mode in the config to enable it.</red>"));
            return true;
        }
        // The silent flag is stripped before the length check, so "/offend Bob -s" counts as one
        // argument and gets the usage line.
        CommandArgs cmdArgs = parseSilentFlag(args);
        String[] cleanArgs = cmdArgs.args();
        if (cleanArgs.length < 2) {
            sender.sendMessage(punishmentService.format("<gray>Usage: <white>/offend <player> <reason> [-s]</white></gray>"));
            return true;
        }
        String targetNameInput = cleanArgs[0];
        // Every word after the player name joins into the category, so multi-word categories need
        // no quoting; trim drops spaces left at the ends by empty arguments.
        String categoryInput = String.join(" ", Arrays.copyOfRange(cleanArgs, 1, cleanArgs.length)).trim();
        
        // getOfflinePlayer by name returns a player even for names that never joined, so offenses
        // can be applied to offline or unknown players. resolveTargetName prefers the server's
        // stored name over the typed one.
        OfflinePlayer target = Bukkit.getOfflinePlayer(targetNameInput);
        String targetName = resolveTargetName(target, targetNameInput);
        
        // Exemption is read from the live Player's permissions, so it is checked only while the
        // target is online; an offline exempt player passes this point.
        if (target.isOnline()) {
            Player onlineTarget = target.getPlayer();
            if (onlineTarget != null && onlineTarget.hasPermission("tggpunish.offend.exempt")) {
                sender.sendMessage(punishmentService.format("<red>Error: <white><player></white> is exempt from offenses!</red>",
                        Placeholder.unparsed("player", targetName)));
                return true;
            }
        }
        
        // This local catch keeps the error inside handleOffend so it still returns true, with the
        // same wording onCommand would use.
        try {
            PunishmentRecord record = punishmentService.applyOffense(target.getUniqueId(), targetName, categoryInput, sender, cmdArgs.silent());
            // The confirmation follows the record that applyOffense produced: WARN and MUTE get
            // their own lines, and any other type is reported with the ban wording.
            if (record.getType() == PunishmentType.WARN) {
                sender.sendMessage(punishmentService.format(
                        "<gradient:#fde68a:#f59e0b><bold>Offense warning sent</bold></gradient> <gray>|</gray> <white><player></white> <gray>was warned for</gray> <red><reason></red> <gray>(<id>)</gray>",
                        Placeholder.unparsed("player", record.getPlayerName()),
                        Placeholder.unparsed("reason", record.getReasonDisplay()),
                        Placeholder.unparsed("id", record.getId())
                ));
            } else if (record.getType() == PunishmentType.MUTE) {
                // Remaining time is measured from now to getExpiresAt; permanent records skip the
                // calculation and show Permanent.
                String durationStr = record.isPermanent() ? "Permanent" : FormatUtil.formatDurationUntil(record.getExpiresAt(), System.currentTimeMillis());
                sender.sendMessage(punishmentService.format(
                        "<gradient:#fde68a:#f59e0b><bold>Offense mute applied</bold></gradient> <gray>|</gray> <white><player></white> <gray>is muted for</gray> <aqua><duration></aqua> <gray>(<id>)</gray>",
                        Placeholder.unparsed("player", record.getPlayerName()),
                        Placeholder.unparsed("duration", durationStr),
                        Placeholder.unparsed("id", record.getId())
                ));
            } else {
                String durationStr = record.isPermanent() ? "Permanent" : FormatUtil.formatDurationUntil(record.getExpiresAt(), System.currentTimeMillis());
                sender.sendMessage(punishmentService.format(
                        "<gradient:#22c55e:#86efac><bold>Offense ban applied</bold></gradient> <gray>|</gray> <white><player></white> <gray>was banned for</gray> <red><reason></red> <gray>(<id>)</gray>",
                        Placeholder.unparsed("player", record.getPlayerName()),
                        Placeholder.unparsed("reason", record.getReasonDisplay()),
                        Placeholder.unparsed("id", record.getId())
                ));
            }
        } catch (IllegalArgumentException e) {
            sender.sendMessage(punishmentService.format(
                    "<red><bold>Error:</bold></red> <gray><message></gray>",
                    Placeholder.unparsed("message", e.getMessage())
            ));
        }
        return true;
    }

    /**
     * Permanent ban. A single reason argument that names a configured ban reason takes the
     * predefined path; anything else becomes a custom reason passed with the duration string
     * permanent.
     */
    private boolean handleBan(CommandSender sender, String[] args) {
        CommandArgs cmdArgs = parseSilentFlag(args);
        String[] cleanArgs = cmdArgs.args();
        if (cleanArgs.length < 2) {
            sender.sendMessage(punishmentService.format("<gray>Usage: <white>/ban <player> <reason> [-s]</white></gray>"));
            return true;
        }

        OfflinePlayer target = Bukkit.getOfflinePlayer(cleanArgs[0]);
        String targetName = resolveTargetName(target, cleanArgs[0]);
        
        // Check if the single argument is a predefined reason key
        boolean isPredefined = false;
        // The predefined lookup happens only with exactly two arguments, so "/ban Bob spam more"
        // is always custom even when spam is a configured key.
        if (cleanArgs.length == 2) {
            String lookupKey = cleanArgs[1].toLowerCase(Locale.ROOT);
            // Example: cheating_fly/Anticheat lowercases to cheating_fly/anticheat, loses its
            // 10-character suffix and is looked up as cheating_fly. On a key that does not start
            // with cheating the suffix stays, the lookup fails and the ban is custom.
            if (lookupKey.endsWith("/anticheat")) {
                String baseKey = lookupKey.substring(0, lookupKey.length() - "/anticheat".length());
                if (baseKey.startsWith("cheating")) {
                    lookupKey = baseKey;
                }
            }
            // containsKey receives the lowercased token, so a configured key matches here only if
            // the reasons map stores it in lower case.
            if (punishmentService.reasons(PunishmentType.BAN).containsKey(lookupKey)) {
                isPredefined = true;
            }
        }
        
        PunishmentRecord record;
        if (isPredefined) {
            // The service receives the token as typed, with any /Anticheat suffix and its own
            // casing, not lookupKey.
            record = punishmentService.applyPredefinedPunishment(
                    PunishmentType.BAN, 
                    target.getUniqueId(), 
                    targetName, 
                    cleanArgs[1], 
                    sender,
                    cmdArgs.silent()
            );
        } else {
            // The reason starts at the second argument and keeps every remaining word, joined by
            // single spaces.
            String customReason = joinReason(cleanArgs, 1);
            record = punishmentService.applyCustomBan(target.getUniqueId(), targetName, "permanent", customReason, sender, cmdArgs.silent());
        }
        
        sender.sendMessage(punishmentService.format(
                "<gradient:#22c55e:#86efac><bold>Ban applied</bold></gradient> <gray>|</gray> <white><player></white> <gray>was banned for</gray> <red><reason></red> <gray>(<id>)</gray>",
                Placeholder.unparsed("player", record.getPlayerName()),
                Placeholder.unparsed("reason", record.getReasonDisplay()),
                Placeholder.unparsed("id", record.getId())
        ));
        return true;
    }

    /**
     * Temporary ban. The second argument goes to applyTempBan unparsed, so any
     * IllegalArgumentException the service throws for a bad duration is shown by onCommand.
     */
    private boolean handleTempBan(CommandSender sender, String[] args) {
        CommandArgs cmdArgs = parseSilentFlag(args);
        String[] cleanArgs = cmdArgs.args();
        if (cleanArgs.length < 3) {
            sender.sendMessage(punishmentService.format("<gray>Usage: <white>/tempban <player> <duration> <reason> [-s]</white></gray>"));
            return true;
        }
        OfflinePlayer target = Bukkit.getOfflinePlayer(cleanArgs[0]);
        String targetName = resolveTargetName(target, cleanArgs[0]);
        // The same join and trim as joinReason, written inline; the reason starts at the third
        // argument because the second is the duration.
        String reason = String.join(" ", Arrays.copyOfRange(cleanArgs, 2, cleanArgs.length)).trim();
        PunishmentRecord record = punishmentService.applyTempBan(target.getUniqueId(), targetName, cleanArgs[1], reason, sender, cmdArgs.silent());
        sender.sendMessage(punishmentService.format(
                "<gradient:#fb7185:#f97316><bold>Temporary ban applied</bold></gradient> <gray>|</gray> <white><player></white> <gray>is suspended for</gray> <aqua><duration></aqua> <gray>(<id>)</gray>",
                Placeholder.unparsed("player", record.getPlayerName()),
                Placeholder.unparsed("duration", FormatUtil.formatDurationUntil(record.getExpiresAt(), System.currentTimeMillis())),
                Placeholder.unparsed("id", record.getId())
        ));
        return true;
    }

    /**
     * Permanent mute, parsed like handleBan but without the /Anticheat suffix handling: exactly
     * two arguments with a configured mute key go predefined, anything else is a custom mute.
     */
    private boolean handleMute(CommandSender sender, String[] args) {
        CommandArgs cmdArgs = parseSilentFlag(args);
        String[] cleanArgs = cmdArgs.args();
        if (cleanArgs.length < 2) {
            sender.sendMessage(punishmentService.format("<gray>Usage: <white>/mute <player> <reason> [-s]</white></gray>"));
            return true;
        }

        OfflinePlayer target = Bukkit.getOfflinePlayer(cleanArgs[0]);
        String targetName = resolveTargetName(target, cleanArgs[0]);
        
        // Check if the single argument is a predefined reason key
        boolean isPredefined = false;
        // With more than one reason word the lookup is skipped and the text is always a custom
        // reason.
        if (cleanArgs.length == 2) {
            String lookupKey = cleanArgs[1].toLowerCase(Locale.ROOT);
            if (punishmentService.reasons(PunishmentType.MUTE).containsKey(lookupKey)) {
                isPredefined = true;
            }
        }
        
        PunishmentRecord record;
        if (isPredefined) {
            record = punishmentService.applyPredefinedPunishment(
                    PunishmentType.MUTE, 
                    target.getUniqueId(), 
                    targetName, 
                    cleanArgs[1], 
                    sender,
                    cmdArgs.silent()
            );
        } else {
            String customReason = joinReason(cleanArgs, 1);
            // The string permanent fills the duration slot that handleTempMute fills with the
            // typed duration.
            record = punishmentService.applyCustomMute(target.getUniqueId(), targetName, "permanent", customReason, sender, cmdArgs.silent());
        }
        
        sender.sendMessage(punishmentService.format(
                "<gradient:#38bdf8:#22d3ee><bold>Mute applied</bold></gradient> <gray>|</gray> <white><player></white> <gray>was muted for</gray> <red><reason></red> <gray>(<id>)</gray>",
                Placeholder.unparsed("player", record.getPlayerName()),
                Placeholder.unparsed("reason", record.getReasonDisplay()),
                Placeholder.unparsed("id", record.getId())
        ));
        return true;
    }

    /**
     * Temporary mute through the same applyCustomMute call as a custom /mute, with the typed
     * duration in place of permanent; there is no predefined path here.
     */
    private boolean handleTempMute(CommandSender sender, String[] args) {
        CommandArgs cmdArgs = parseSilentFlag(args);
        String[] cleanArgs = cmdArgs.args();
        if (cleanArgs.length < 3) {
            sender.sendMessage(punishmentService.format("<gray>Usage: <white>/tempmute <player> <duration> <reason> [-s]</white></gray>"));
            return true;
        }
        OfflinePlayer target = Bukkit.getOfflinePlayer(cleanArgs[0]);
        String targetName = resolveTargetName(target, cleanArgs[0]);
        String reason = joinReason(cleanArgs, 2);
        PunishmentRecord record = punishmentService.applyCustomMute(target.getUniqueId(), targetName, cleanArgs[1], reason, sender, cmdArgs.silent());
        sender.sendMessage(punishmentService.format(
                "<gradient:#38bdf8:#06b6d4><bold>Temporary mute applied</bold></gradient> <gray>|</gray> <white><player></white> <gray>is muted for</gray> <aqua><duration></aqua> <gray>|</gray> <red><reason></red> <gray>(<id>)</gray>",
                Placeholder.unparsed("player", record.getPlayerName()),
                Placeholder.unparsed("duration", FormatUtil.formatDurationUntil(record.getExpiresAt(), System.currentTimeMillis())),
                Placeholder.unparsed("reason", record.getReasonDisplay()),
                Placeholder.unparsed("id", record.getId())
        ));
        return true;
    }

    /**
     * Shows the warning to the player now if online, otherwise queues it with addPendingWarning.
     * In both cases a WARN record is then stored and broadcast.
     */
    private boolean handleWarn(CommandSender sender, String[] args) {
        CommandArgs cmdArgs = parseSilentFlag(args);
        String[] cleanArgs = cmdArgs.args();
        if (cleanArgs.length < 2) {
            sender.sendMessage(punishmentService.format("<gray>Usage: <white>/warn <player> <reason> [-s]</white></gray>"));
            return true;
        }

        OfflinePlayer target = Bukkit.getOfflinePlayer(cleanArgs[0]);
        String reason = joinReason(cleanArgs, 1);
        String staffName = punishmentService.actorName(sender);
        // Unlike resolveTargetName, a blank stored name is kept here; only a null name falls back
        // to the typed one.
        String targetName = (target.getName() == null) ? cleanArgs[0] : target.getName();

        if (target.isOnline()) {
            Player online = target.getPlayer();
            if (online != null) {
                online.sendMessage(punishmentService.format(
                        "<gradient:#facc15:#f97316><bold>Warning</bold></gradient> <gray>|</gray> <red><reason></red> <dark_gray>|</dark_gray> <gray>From:</gray> <yellow><staff></yellow>",
                        Placeholder.unparsed("reason", reason),
                        Placeholder.unparsed("staff", staffName)
                ));
                // The sound plays at the player's own location at volume and pitch 1, so only the
                // warned player hears it.
                online.playSound(online.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 1f);
            }
            sender.sendMessage(punishmentService.format(
                    "<gradient:#fde68a:#f59e0b><bold>Warning sent</bold></gradient> <gray>|</gray> <white><player></white> <gray>was warned for</gray> <red><reason></red>",
                    Placeholder.unparsed("player", targetName),
                    Placeholder.unparsed("reason", reason)
            ));
        } else {
            // Offline targets see nothing now; the queued entry carries the staff name and reason.
            // The silent flag plays no part in queuing.
            punishmentService.addPendingWarning(target.getUniqueId(), staffName, reason);
            sender.sendMessage(punishmentService.format(
                    "<gradient:#fde68a:#f59e0b><bold>Offline Warning Queued</bold></gradient> <gray>|</gray> <white><player></white> <gray>will be warned on next join for</gray> <red><reason></red>",
                    Placeholder.unparsed("player", targetName),
                    Placeholder.unparsed("reason", reason)
            ));
        }

        // The record is written after the player was told or the warning queued, so its ID is only
        // known from here on and appears in the broadcast but not in the sender's confirmation.
        PunishmentRecord record = punishmentService.recordWarning(target.getUniqueId(), targetName, reason, sender, cmdArgs.silent());
        // broadcastPunishment takes flat fields rather than the record. The type is the string
        // WARN and the duration N/A, the actor ID comes from the stored record and the actor name
        // from the sender.
        punishmentService.broadcastPunishment(
            record.getId(),
            "WARN",
            target.getUniqueId().toString(),
            targetName,
            record.getActorId(),
            staffName,
            reason,
            "N/A",
            record.getCreatedAt(),
            record.getExpiresAt()
        );
        return true;
    }

    /**
     * Kicks need an online player matched by full name through getPlayerExact, unlike /freeze and
     * /report, whose getPlayer also accepts a name prefix.
     */
    private boolean handleKick(CommandSender sender, String[] args) {
        CommandArgs cmdArgs = parseSilentFlag(args);
        String[] cleanArgs = cmdArgs.args();
        if (cleanArgs.length < 2) {
            sender.sendMessage(punishmentService.format("<gray>Usage: <white>/kick <player> <reason> [-s]</white></gray>"));
            return true;
        }

        Player target = Bukkit.getPlayerExact(cleanArgs[0]);
        if (target == null) {
            sender.sendMessage(punishmentService.format("<red>Player <player> must be online.</red>", Placeholder.unparsed("player", cleanArgs[0])));
            return true;
        }

        String reason = joinReason(cleanArgs, 1);
        // The UUID is in the service's kicking set before kick() runs, so anything that consults
        // that set while the player is being disconnected finds it there.
        punishmentService.getTggKickingPlayers().add(target.getUniqueId());
        // The text block holds a single line with no trailing newline, so the layout of the kick
        // screen comes from the newline tags alone.
        target.kick(punishmentService.format(
                """
                <newline><gradient:#fb7185:#f97316><bold>You were kicked</bold></gradient><newline><gray>Reason:</gray> <red><reason></red><newline><gray>By:</gray> <yellow><staff></yellow><newline>""",
                Placeholder.unparsed("reason", reason),
                Placeholder.unparsed("staff", punishmentService.actorName(sender))
        ));
        sender.sendMessage(punishmentService.format(
                "<gradient:#fb7185:#ef4444><bold>Player kicked</bold></gradient> <gray>|</gray> <white><player></white> <gray>was kicked for</gray> <red><reason></red>",
                Placeholder.unparsed("player", target.getName()),
                Placeholder.unparsed("reason", reason)
        ));
        // The sender's confirmation and the kick both happen before the record exists. The stored
        // name comes from the Player, so it carries the server's casing rather than what was
        // typed.
        PunishmentRecord record = punishmentService.recordKick(target.getUniqueId(), target.getName(), reason, sender, cmdArgs.silent());
        punishmentService.broadcastPunishment(
            record.getId(),
            "KICK",
            target.getUniqueId().toString(),
            target.getName(),
            record.getActorId(),
            punishmentService.actorName(sender),
            reason,
            "N/A",
            record.getCreatedAt(),
            record.getExpiresAt()
        );
        return true;
    }

    /**
     * Shared by /unban and /unmute, with the type fixed by the dispatcher. The single argument,
     * advertised as a player or an ID, goes whole to revokeActiveByPlayer.
     */
    private boolean handleRevoke(CommandSender sender, String[] args, PunishmentType type) {
        // Exactly one argument is allowed; the silent flag is not stripped here, so a trailing -s
        // makes the count two and shows the usage line.
        if (args.length != 1) {
            // The usage name comes from the type: ban becomes unban and mute becomes unmute, the
            // two types the dispatcher passes in.
            sender.sendMessage(punishmentService.format("<gray>Usage: <white>/" + type.lowerName().replace("mute", "unmute").replace("ban", "unban") + " <player|id></white></gray>"));
            return true;
        }

        Optional<PunishmentRecord> revoked = punishmentService.revokeActiveByPlayer(args[0], type, sender);
        if (revoked.isEmpty()) {
            sender.sendMessage(punishmentService.format(
                    "<red>No active " + type.lowerName() + " found for <target>.</red>",
                    Placeholder.unparsed("target", args[0])
            ));
            return true;
        }

        sender.sendMessage(punishmentService.format(
                "<gradient:#86efac:#22c55e><bold>" + type.displayName() + " removed</bold></gradient> <gray>|</gray> <white><player></white> <gray>(<id>)</gray>",
                Placeholder.unparsed("player", revoked.get().getPlayerName()),
                Placeholder.unparsed("id", revoked.get().getId())
        ));
        return true;
    }

    /**
     * An argument that matches a record ID prints that record in full. Otherwise it is treated as
     * a player and a summary follows of active ban, mute and shadowmute, freeze state and notes.
     */
    private boolean handleCheckBan(CommandSender sender, String[] args) {
        if (args.length != 1) {
            sender.sendMessage(punishmentService.format("<gray>Usage: <white>/checkban <player|id></white></gray>"));
            return true;
        }

        Optional<PunishmentRecord> byId = punishmentService.findById(args[0]);
        if (byId.isPresent()) {
            PunishmentRecord record = byId.get();
            long now = System.currentTimeMillis();
            // The checks run in this order, so a record that isActive reports Active; only an
            // inactive one is split into Revoked or Expired.
            String status = record.isActive(now) ? "Active" : (record.isRevoked() ? "Revoked" : "Expired");
            String duration = record.isPermanent() ? "Permanent" : FormatUtil.formatDurationUntil(record.getExpiresAt(), now);
            sender.sendMessage(punishmentService.format(
                    "<gradient:#f8fafc:#cbd5e1><bold>Punishment Lookup</bold></gradient> <gray>|</gray> <gold><id></gold>",
                    Placeholder.unparsed("id", record.getId())
            ));
            sender.sendMessage(punishmentService.format(
                    "<gray>Player:</gray> <white><player></white> <dark_gray>|</dark_gray> <gray>Type:</gray> <white><type></white> <dark_gray>|</dark_gray> <gray>Status:</gray> <yellow><status></yellow>",
                    Placeholder.unparsed("player", record.getPlayerName()),
                    Placeholder.unparsed("type", record.getType().displayName()),
                    Placeholder.unparsed("status", status)
            ));
            sender.sendMessage(punishmentService.format(
                    "<gray>Reason:</gray> <red><reason></red> <dark_gray>|</dark_gray> <gray>Issued by:</gray> <yellow><staff></yellow>",
                    Placeholder.unparsed("reason", record.getReasonDisplay()),
                    Placeholder.unparsed("staff", record.getActorName())
            ));
            sender.sendMessage(punishmentService.format(
                    "<gray>Created:</gray> <aqua><created></aqua> <dark_gray>|</dark_gray> <gray>Expires:</gray> <aqua><expires></aqua> <dark_gray>|</dark_gray> <gray>Duration:</gray> <aqua><duration></aqua>",
                    Placeholder.unparsed("created", FormatUtil.formatTimestamp(record.getCreatedAt())),
                    Placeholder.unparsed("expires", record.isPermanent() ? "Permanent" : FormatUtil.formatTimestamp(record.getExpiresAt())),
                    Placeholder.unparsed("duration", duration)
            ));
            // getSourceMessage is called with isBlank directly, so the record must give a non-null
            // string; the line appears only when it holds text.
            if (!record.getSourceMessage().isBlank()) {
                sender.sendMessage(punishmentService.format(
                        "<gray>Triggered by:</gray> <white><message></white>",
                        Placeholder.unparsed("message", record.getSourceMessage())
                ));
            }
            if (!record.getProofs().isEmpty()) {
                // Each proof becomes a numbered clickable tag. With three proofs the line reads
                // Proofs: [1] [2] [3], each opening its own URL and showing it on hover.
                Component proofsComp = Component.text("Proofs: ").color(NamedTextColor.GRAY);
                for (int i = 0; i < record.getProofs().size(); i++) {
                    // § is swapped for & before the URL is used, both in the click action and in
                    // the hover text.
                    String url = record.getProofs().get(i).replace("§", "&");
                    Component link = Component.text("[" + (i + 1) + "]")
                            .color(NamedTextColor.AQUA)
                            .clickEvent(ClickEvent.openUrl(url))
                            .hoverEvent(HoverEvent.showText(Component.text("Click to open proof: " + url)));
                    proofsComp = proofsComp.append(link).append(Component.text(" "));
                }
                sender.sendMessage(proofsComp);
            }
            // A blank revoker and a blank revoke reason are shown as Unknown and None instead of
            // empty gaps.
            if (record.isRevoked()) {
                sender.sendMessage(punishmentService.format(
                        "<gray>Revoked by:</gray> <yellow><staff></yellow> <dark_gray>|</dark_gray> <gray>At:</gray> <aqua><time></aqua> <dark_gray>|</dark_gray> <gray>Reason:</gray> <white><reason></white>",
                        Placeholder.unparsed("staff", record.getRevokedBy().isBlank() ? "Unknown" : record.getRevokedBy()),
                        Placeholder.unparsed("time", FormatUtil.formatTimestamp(record.getRevokedAt())),
                        Placeholder.unparsed("reason", record.getRevokeReason().isBlank() ? "None" : record.getRevokeReason())
                ));
            }
            return true;
        }

        // Not a record ID, so the argument must resolve to a known player; otherwise nothing more
        // is looked up.
        Optional<UUID> uuid = punishmentService.resolveKnownPlayer(args[0]);
        if (uuid.isEmpty()) {
            sender.sendMessage(punishmentService.format("<red>No known punishment data for <target>.</red>", Placeholder.unparsed("target", args[0])));
            return true;
        }

        Optional<PunishmentRecord> activeBan = punishmentService.getActivePunishment(uuid.get(), PunishmentType.BAN);
        Optional<PunishmentRecord> activeMute = punishmentService.getActivePunishment(uuid.get(), PunishmentType.MUTE);
        Optional<PunishmentRecord> activeShadowMute = punishmentService.getActivePunishment(uuid.get(), PunishmentType.SHADOWMUTE);
        // The display name comes from the first active record found, ban then mute then
        // shadowmute; with none, the typed argument is shown as it is.
        String playerName = activeBan.map(PunishmentRecord::getPlayerName)
                .or(() -> activeMute.map(PunishmentRecord::getPlayerName))
                .or(() -> activeShadowMute.map(PunishmentRecord::getPlayerName))
                .orElse(args[0]);

        sender.sendMessage(punishmentService.format(
                "<gradient:#f8fafc:#cbd5e1><bold>Punishment Check</bold></gradient> <gray>|</gray> <white><player></white>",
                Placeholder.unparsed("player", playerName)
        ));
        sendActiveStatus(sender, "Ban", activeBan);
        sendActiveStatus(sender, "Mute", activeMute);
        sendActiveStatus(sender, "Shadowmute", activeShadowMute);
        // freezeService may be null; that case prints the same No line as a player who is not
        // frozen.
        if (plugin.freezeService() != null && plugin.freezeService().isFrozen(uuid.get())) {
            FreezeService.FreezeData data = plugin.freezeService().getFreezeData(uuid.get());
            sender.sendMessage(punishmentService.format(
                    "<red><bold>Freeze Status:</bold></red> <white>Frozen by <actor> (Reason: <reason>)</white>",
                    Placeholder.unparsed("actor", data.actorName()),
                    Placeholder.unparsed("reason", data.reason())
            ));
        } else {
            sender.sendMessage(punishmentService.format("<gray>Freeze Status:</gray> <green>No</green>"));
        }
        // Notes are listed only when the note service exists and the player has at least one; an
        // empty list prints nothing.
        if (plugin.noteService() != null) {
            List<Note> notes = plugin.noteService().getNotes(uuid.get());
            if (!notes.isEmpty()) {
                sender.sendMessage(punishmentService.format("<gray>Notes (<count>):</gray>", Placeholder.unparsed("count", String.valueOf(notes.size()))));
                for (Note note : notes) {
                    sender.sendMessage(punishmentService.format(
                            " <dark_gray>•</dark_gray> <gold>#<id></gold> <gray>[by <actor>]:</gray> <white><content></white>",
                            Placeholder.unparsed("id", String.valueOf(note.getId())),
                            Placeholder.unparsed("actor", note.getActorName()),
                            Placeholder.unparsed("content", note.getContent())
                    ));
                }
            }
        }
        return true;
    }

    /**
     * Any one of three permissions grants access. The subcommand is lowercased, while the player
     * name is kept as typed for lookup and display.
     */
    private boolean handleNote(CommandSender sender, String[] args) {
        if (!sender.hasPermission("tggpunish.note") && !sender.hasPermission("betterpunish.note") && !sender.hasPermission("tggpunish.staff")) {
            sender.sendMessage(punishmentService.format("<red>You do not have permission to use /note.</red>"));
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage(punishmentService.format("<gray>Usage: <white>/note <add|list|remove|clear> <player> [text/id]</white></gray>"));
            return true;
        }

        String sub = args[0].toLowerCase(Locale.ROOT);
        String targetName = args[1];
        Optional<UUID> targetUuidOpt = punishmentService.resolveKnownPlayer(targetName);
        // Only add may target a player the service does not know, so a first note can be written
        // before that player has any record.
        if (targetUuidOpt.isEmpty() && !sub.equals("add")) {
            sender.sendMessage(punishmentService.format("<red>Unknown player <target>.</red>", Placeholder.unparsed("target", targetName)));
            return true;
        }
        // For an unknown player, the UUID is the one the server gives that exact name, which the
        // player keeps when they join.
        UUID targetUuid = targetUuidOpt.orElseGet(() -> Bukkit.getOfflinePlayer(targetName).getUniqueId());

        switch (sub) {
            case "add" -> {
                if (args.length < 3) {
                    sender.sendMessage(punishmentService.format("<gray>Usage: <white>/note add <player> <text...></white></gray>"));
                    return true;
                }
                // The note text is every argument from the third onward, joined with single spaces
                // and not trimmed.
                String content = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
                // sender.getName() is stored as the author, not
                // punishmentService.actorName(sender) as the punishment commands use.
                Note note = plugin.noteService().addNote(targetUuid, targetName, sender.getName(), content);
                sender.sendMessage(punishmentService.format("<green>Note #<id> added for <player>:</green> <white><content></white>",
                        Placeholder.unparsed("id", String.valueOf(note.getId())),
                        Placeholder.unparsed("player", targetName),
                        Placeholder.unparsed("content", content)
                ));
            }
            case "list" -> {
                List<Note> notes = plugin.noteService().getNotes(targetUuid);
                if (notes.isEmpty()) {
                    sender.sendMessage(punishmentService.format("<yellow>No notes found for <player>.</yellow>", Placeholder.unparsed("player", targetName)));
                    return true;
                }
                sender.sendMessage(punishmentService.format(
                        "<gradient:#f8fafc:#cbd5e1><bold>Staff Notes</bold></gradient> <gray>|</gray> <white><player></white> <dark_gray>(<count>)</dark_gray>",
                        Placeholder.unparsed("player", targetName),
                        Placeholder.unparsed("count", String.valueOf(notes.size()))
                ));
                for (Note n : notes) {
                    sender.sendMessage(punishmentService.format(
                            "<gold>#<id></gold> <gray>[<time>] by <actor>:</gray> <white><content></white>",
                            Placeholder.unparsed("id", String.valueOf(n.getId())),
                            Placeholder.unparsed("time", FormatUtil.formatTimestamp(n.getTimestamp())),
                            Placeholder.unparsed("actor", n.getActorName()),
                            Placeholder.unparsed("content", n.getContent())
                    ));
                }
            }
            // delete is accepted as another word for remove, as the tab completer also offers.
            case "remove", "delete" -> {
                if (args.length < 3) {
                    sender.sendMessage(punishmentService.format("<gray>Usage: <white>/note remove <player> <noteId></white></gray>"));
                    return true;
                }
                try {
                    // A non-numeric ID is caught here and gets its own message rather than
                    // reaching onCommand.
                    int noteId = Integer.parseInt(args[2]);
                    boolean removed = plugin.noteService().removeNote(targetUuid, noteId);
                    if (removed) {
                        sender.sendMessage(punishmentService.format("<green>Note #<id> for <player> removed.</green>",
                                Placeholder.unparsed("id", String.valueOf(noteId)),
                                Placeholder.unparsed("player", targetName)
                        ));
                    } else {
                        sender.sendMessage(punishmentService.format("<red>Note #<id> not found for <player>.</red>",
                                Placeholder.unparsed("id", String.valueOf(noteId)),
                                Placeholder.unparsed("player", targetName)
                        ));
                    }
                } catch (NumberFormatException e) {
                    sender.sendMessage(punishmentService.format("<red>Invalid note ID.</red>"));
                }
            }
            case "clear" -> {
                // clearNotes returns how many notes were removed, and that number is reported even
                // when it is zero.
                int cleared = plugin.noteService().clearNotes(targetUuid);
                sender.sendMessage(punishmentService.format("<green>Cleared <count> note(s) for <player>.</green>",
                        Placeholder.unparsed("count", String.valueOf(cleared)),
                        Placeholder.unparsed("player", targetName)
                ));
            }
            default -> sender.sendMessage(punishmentService.format("<gray>Usage: <white>/note <add|list|remove|clear> <player> [text/id]</white></gray>"));
        }
        return true;
    }

    /**
     * all or -a as the first argument sets clearAll and moves the reason start to the second word.
     * Example: "/clearchat all spam wave" gives clearAll true and reason "spam wave", while
     * "/clearchat spam" gives false and "spam".
     */
    private boolean handleClearChat(CommandSender sender, String[] args) {
        if (!sender.hasPermission("tggpunish.clearchat") && !sender.hasPermission("betterpunish.clearchat") && !sender.hasPermission("tggpunish.staff")) {
            sender.sendMessage(punishmentService.format("<red>You do not have permission to use /clearchat.</red>"));
            return true;
        }
        boolean clearAll = false;
        int reasonStartIndex = 0;
        if (args.length > 0 && (args[0].equalsIgnoreCase("all") || args[0].equalsIgnoreCase("-a"))) {
            clearAll = true;
            reasonStartIndex = 1;
        }
        // With no reason words an empty string is passed on, not null.
        String reason = "";
        if (args.length > reasonStartIndex) {
            reason = String.join(" ", Arrays.copyOfRange(args, reasonStartIndex, args.length));
        }
        plugin.chatControlService().clearChat(sender, clearAll, reason);
        return true;
    }

    private boolean handleMuteChat(CommandSender sender, String[] args) {
        if (!sender.hasPermission("tggpunish.mutechat") && !sender.hasPermission("betterpunish.mutechat") && !sender.hasPermission("tggpunish.staff")) {
            sender.sendMessage(punishmentService.format("<red>You do not have permission to use /mutechat.</red>"));
            return true;
        }
        // Every argument forms the reason, empty when none are given. This method keeps no state;
        // toggleMuteChat owns the on/off switch.
        String reason = args.length > 0 ? String.join(" ", args) : "";
        plugin.chatControlService().toggleMuteChat(sender, reason);
        return true;
    }

    private boolean handleSlowmode(CommandSender sender, String[] args) {
        if (!sender.hasPermission("tggpunish.slowmode") && !sender.hasPermission("betterpunish.slowmode") && !sender.hasPermission("tggpunish.staff")) {
            sender.sendMessage(punishmentService.format("<red>You do not have permission to use /slowmode.</red>"));
            return true;
        }
        // With no argument the current value and usage are shown and nothing changes.
        if (args.length < 1) {
            int current = plugin.chatControlService().getSlowmodeSeconds();
            sender.sendMessage(punishmentService.format("<gray>Current slowmode: <white><seconds>s</white></gray>", Placeholder.unparsed("seconds", String.valueOf(current))));
            sender.sendMessage(punishmentService.format("<gray>Usage: <white>/slowmode <seconds|off></white></gray>"));
            return true;
        }
        String input = args[0].toLowerCase(Locale.ROOT);
        // off, 0 and disable all mean zero seconds and skip number parsing.
        if (input.equals("off") || input.equals("0") || input.equals("disable")) {
            plugin.chatControlService().setSlowmode(sender, 0);
            return true;
        }
        try {
            int seconds;
            // One trailing s is allowed, so 5s and 5 both give 5. A bare s leaves an empty string,
            // which fails to parse and produces the invalid-duration message.
            if (input.endsWith("s")) {
                seconds = Integer.parseInt(input.substring(0, input.length() - 1));
            } else {
                seconds = Integer.parseInt(input);
            }
            // Negative values are refused. Zero can still reach setSlowmode from here, written as
            // 0s or 00, since only the exact string 0 was handled above.
            if (seconds < 0) {
                sender.sendMessage(punishmentService.format("<red>Seconds cannot be negative.</red>"));
                return true;
            }
            plugin.chatControlService().setSlowmode(sender, seconds);
        } catch (NumberFormatException e) {
            sender.sendMessage(punishmentService.format("<red>Invalid slowmode duration. Example: /slowmode 5s or /slowmode off</red>"));
        }
        return true;
    }

    private boolean handleFreeze(CommandSender sender, String[] args) {
        if (!sender.hasPermission("tggpunish.freeze") && !sender.hasPermission("betterpunish.freeze") && !sender.hasPermission("tggpunish.staff")) {
            sender.sendMessage(punishmentService.format("<red>You do not have permission to use /freeze.</red>"));
            return true;
        }
        if (args.length < 1) {
            sender.sendMessage(punishmentService.format("<gray>Usage: <white>/freeze <player> [reason]</white></gray>"));
            return true;
        }
        // getPlayer also matches a name prefix, so part of an online player's name can be enough.
        Player target = Bukkit.getPlayer(args[0]);
        if (target == null || !target.isOnline()) {
            sender.sendMessage(punishmentService.format("<red>Player <target> is not online.</red>", Placeholder.unparsed("target", args[0])));
            return true;
        }
        // Without a reason, the fixed text Suspected rule violation is used.
        String reason = args.length > 1 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length)) : "Suspected rule violation";
        // No frozen check is made here, unlike /unfreeze; the toggle call gets the player whatever
        // their current state.
        plugin.freezeService().toggleFreeze(target, sender, reason);
        return true;
    }

    private boolean handleUnfreeze(CommandSender sender, String[] args) {
        if (!sender.hasPermission("tggpunish.freeze") && !sender.hasPermission("betterpunish.freeze") && !sender.hasPermission("tggpunish.staff")) {
            sender.sendMessage(punishmentService.format("<red>You do not have permission to use /unfreeze.</red>"));
            return true;
        }
        if (args.length < 1) {
            sender.sendMessage(punishmentService.format("<gray>Usage: <white>/unfreeze <player></white></gray>"));
            return true;
        }
        Player target = Bukkit.getPlayer(args[0]);
        if (target == null || !target.isOnline()) {
            sender.sendMessage(punishmentService.format("<red>Player <target> is not online.</red>", Placeholder.unparsed("target", args[0])));
            return true;
        }
        // Checked before unfreezePlayer so a player who is not frozen gets a notice instead of a
        // call to the service.
        if (!plugin.freezeService().isFrozen(target.getUniqueId())) {
            sender.sendMessage(punishmentService.format("<yellow>Player <target> is not frozen.</yellow>", Placeholder.unparsed("target", target.getName())));
            return true;
        }
        plugin.freezeService().unfreezePlayer(target, sender);
        return true;
    }

    /**
     * Shows one page of a player's records with clickable page buttons. At most two arguments: the
     * player and an optional 1-based page.
     */
    private boolean handleHistory(CommandSender sender, String[] args) {
        if (args.length < 1 || args.length > 2) {
            sender.sendMessage(punishmentService.format("<gray>Usage: <white>/history <player> [page]</white></gray>"));
            return true;
        }

        // An unknown name and a known player with no records get the same message.
        Optional<UUID> uuid = punishmentService.resolveKnownPlayer(args[0]);
        if (uuid.isEmpty()) {
            sender.sendMessage(punishmentService.format("<red>No punishment history found for <player>.</red>", Placeholder.unparsed("player", args[0])));
            return true;
        }

        List<PunishmentRecord> history = punishmentService.getHistoryByUuid(uuid.get());
        if (history.isEmpty()) {
            sender.sendMessage(punishmentService.format("<red>No punishment history found for <player>.</red>", Placeholder.unparsed("player", args[0])));
            return true;
        }

        // Parse page number (default to 1 if not provided)
        int page = 1;
        if (args.length == 2) {
            try {
                // A page below 1 and text that is not a number are refused with their own messages
                // before any slicing.
                page = Integer.parseInt(args[1]);
                if (page < 1) {
                    sender.sendMessage(punishmentService.format("<red>Page number must be 1 or greater.</red>"));
                    return true;
                }
            } catch (NumberFormatException e) {
                sender.sendMessage(punishmentService.format("<red>Invalid page number: <value></red>", Placeholder.unparsed("value", args[1])));
                return true;
            }
        }

        int pageSize = punishmentService.getHistoryPageSize();
        int totalItems = history.size();
        // Example: 23 records with a page size of 10 give ceil(2.3) = 3 pages; page 3 then covers
        // indices 20 to 22, with endIndex capped at 23.
        int totalPages = (int) Math.ceil((double) totalItems / pageSize);

        // Any page past the total is refused. Empty history returned earlier, so with a positive
        // page size there is at least one page here.
        if (page > totalPages) {
            sender.sendMessage(punishmentService.format("<red>Invalid page. Total pages: <total></red>", Placeholder.unparsed("total", String.valueOf(totalPages))));
            return true;
        }

        int startIndex = (page - 1) * pageSize;
        int endIndex = Math.min(startIndex + pageSize, totalItems);

        // subList is a view of history and is only read before the method returns.
        List<PunishmentRecord> pageHistory = history.subList(startIndex, endIndex);
        // The header name comes from the first record, not from the typed argument.
        String playerName = history.getFirst().getPlayerName();

        sender.sendMessage(punishmentService.format(
                "<gradient:#fde68a:#f59e0b><bold>Punishment History</bold></gradient> <gray>|</gray> <white><player></white> <gray>(Page <current> of <total>)</gray>",
                Placeholder.unparsed("player", playerName),
                Placeholder.unparsed("current", String.valueOf(page)),
                Placeholder.unparsed("total", String.valueOf(totalPages))
        ));

        long now = System.currentTimeMillis();
        for (PunishmentRecord record : pageHistory) {
            String duration = switch (record.getType()) {
                // Only timed types get a duration; warns and kicks show N/A. The switch has no
                // default, so a new PunishmentType constant has to be added here for the class to
                // compile.
                case BAN, MUTE, SHADOWMUTE -> record.isPermanent() ? "Permanent" : FormatUtil.formatDurationUntil(record.getExpiresAt(), now);
                case WARN, KICK -> "N/A";
            };
            sender.sendMessage(punishmentService.format(
                    "<gray>#</gray><gold><id></gold> <dark_gray>|</dark_gray> <white><type></white> <dark_gray>|</dark_gray> <red><reason></red> <dark_gray>|</dark_gray> <aqua><duration></aqua> <dark_gray>|</dark_gray> <gray><date></gray>",
                    Placeholder.unparsed("id", record.getId()),
                    Placeholder.unparsed("type", record.getType().displayName()),
                    Placeholder.unparsed("reason", record.getReasonDisplay()),
                    Placeholder.unparsed("duration", duration),
                    Placeholder.unparsed("date", FormatUtil.formatTimestamp(record.getCreatedAt()))
            ));
            if (!record.getProofs().isEmpty()) {
                Component proofsComp = Component.text("  Proofs: ").color(NamedTextColor.GRAY);
                for (int i = 0; i < record.getProofs().size(); i++) {
                    String url = record.getProofs().get(i).replace("§", "&");
                    Component link = Component.text("[" + (i + 1) + "]")
                            .color(NamedTextColor.AQUA)
                            .clickEvent(ClickEvent.openUrl(url))
                            .hoverEvent(HoverEvent.showText(Component.text("Click to open proof: " + url)));
                    proofsComp = proofsComp.append(link).append(Component.text(" "));
                }
                sender.sendMessage(proofsComp);
            }
        }

        // The footer appears only with more than one page. At either end the button is grey and
        // has no click action; live buttons rerun /history with the name as typed and the adjacent
        // page.
        if (totalPages > 1) {
            Component footer = Component.text("Page: ").color(NamedTextColor.GRAY);
            if (page > 1) {
                Component prevBtn = Component.text("[« Previous] ")
                        .color(NamedTextColor.GOLD)
                        .clickEvent(ClickEvent.runCommand("/history " + args[0] + " " + (page - 1)))
                        .hoverEvent(HoverEvent.showText(Component.text("Click to view page " + (page - 1))));
                footer = footer.append(prevBtn);
            } else {
                Component prevBtnDisabled = Component.text("[« Previous] ").color(NamedTextColor.DARK_GRAY);
                footer = footer.append(prevBtnDisabled);
            }
            footer = footer.append(Component.text(page + "/" + totalPages + " ").color(NamedTextColor.WHITE));
            if (page < totalPages) {
                Component nextBtn = Component.text("[Next »]").color(NamedTextColor.GOLD)
                        .clickEvent(ClickEvent.runCommand("/history " + args[0] + " " + (page + 1)))
                        .hoverEvent(HoverEvent.showText(Component.text("Click to view page " + (page + 1))));
                footer = footer.append(nextBtn);
            } else {
                Component nextBtnDisabled = Component.text("[Next »]").color(NamedTextColor.DARK_GRAY);
                footer = footer.append(nextBtnDisabled);
            }
            sender.sendMessage(footer);
        }
        return true;
    }

    private boolean handleClearDb(CommandSender sender, String[] args) {
        // Only this permission is checked; no confirmation is asked before clearAllDatabases runs.
        if (!sender.hasPermission("betterpunish.cleardb")) {
            sender.sendMessage(punishmentService.format("<red>You do not have permission to execute this command.</red>"));
            return true;
        }
        punishmentService.clearAllDatabases(sender);
        return true;
    }

    /**
     * Any first argument other than mutes opens bans. Example: "/punishgui mutes 3" opens MUTE at
     * 0-based page 2; Math.max turns 0 or a negative page into the first page.
     */
    private boolean handleGui(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(punishmentService.format("<red>This command can only be used in-game.</red>"));
            return true;
        }
        PunishmentType type = PunishmentType.BAN;
        int page = 0;
        if (args.length >= 1) {
            type = args[0].equalsIgnoreCase("mutes") ? PunishmentType.MUTE : PunishmentType.BAN;
        }
        if (args.length >= 2) {
            // A non-numeric page throws NumberFormatException, which onCommand shows as an error.
            page = Math.max(0, Integer.parseInt(args[1]) - 1);
        }
        punishmentGui.open(player, type, page);
        return true;
    }

    private boolean handleReload(CommandSender sender, String[] args) {
        if (args.length != 0) {
            sender.sendMessage(punishmentService.format("<gray>Usage: <white>/punishreload</white></gray>"));
            return true;
        }
        // The confirmation is sent only after reloadServices returns; an exception thrown during
        // the reload would skip it.
        plugin.reloadServices();
        sender.sendMessage(punishmentService.format(
                "<gradient:#67e8f9:#22d3ee><bold>BetterPunish reloaded</bold></gradient> <gray>|</gray> <white>Configuration, punishments and chat filter were refreshed.</white>"
        ));
        return true;
    }

    private boolean handleChatReview(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(punishmentService.format("<red>This command can only be used in-game.</red>"));
            return true;
        }
        int page = 0;
        if (args.length >= 1) {
            // Same 1-based to 0-based page conversion as /punishgui, with the same handling of a
            // non-numeric value by onCommand.
            page = Math.max(0, Integer.parseInt(args[0]) - 1);
        }
        chatFilterReviewGui.openQueue(player, page);
        return true;
    }

    private boolean handlePlayerMessages(CommandSender sender, String[] args) {
        if (args.length < 1 || args.length > 2) {
            sender.sendMessage(punishmentService.format("<gray>Usage: <white>/playermsgs <player> [limit]</white></gray>"));
            return true;
        }

        // A limit goes through parseLimit; without one, null is passed and the count is left to
        // getPrivateMessagesByPlayer.
        Integer limit = args.length == 2 ? parseLimit(args[1]) : null;
        var entries = commandLogService.getPrivateMessagesByPlayer(args[0], limit);
        if (entries.isEmpty()) {
            sender.sendMessage(punishmentService.format("<red>No logged private messages found for <player>.</red>", Placeholder.unparsed("player", args[0])));
            return true;
        }

        // The count in the header is the number of entries returned, not the limit that was
        // requested.
        sender.sendMessage(punishmentService.format(
                "<gradient:#c084fc:#60a5fa><bold>Private Messages</bold></gradient> <gray>|</gray> <white><player></white> <gray>(latest <count>)</gray>",
                Placeholder.unparsed("player", args[0]),
                Placeholder.unparsed("count", String.valueOf(entries.size()))
        ));
        // A blank target name is shown as Unknown; the full logged command is printed as stored.
        entries.forEach(entry -> sender.sendMessage(punishmentService.format(
                "<gray><time></gray> <dark_gray>|</dark_gray> <yellow><from></yellow> <dark_gray>-></dark_gray> <yellow><to></yellow> <dark_gray>|</dark_gray> <white><command></white>",
                Placeholder.unparsed("time", FormatUtil.formatTimestamp(entry.getTimestamp())),
                Placeholder.unparsed("from", entry.getPlayerName()),
                Placeholder.unparsed("to", entry.getTargetName().isBlank() ? "Unknown" : entry.getTargetName()),
                Placeholder.unparsed("command", entry.getFullCommand())
        )));
        return true;
    }

    private boolean handlePlayerCommands(CommandSender sender, String[] args) {
        if (args.length < 1 || args.length > 2) {
            sender.sendMessage(punishmentService.format("<gray>Usage: <white>/playercommands <player> [limit]</white></gray>"));
            return true;
        }

        // Same limit handling as /playermsgs, against the command log instead of private messages.
        Integer limit = args.length == 2 ? parseLimit(args[1]) : null;
        var entries = commandLogService.getCommandsByPlayer(args[0], limit);
        if (entries.isEmpty()) {
            sender.sendMessage(punishmentService.format("<red>No logged commands found for <player>.</red>", Placeholder.unparsed("player", args[0])));
            return true;
        }

        sender.sendMessage(punishmentService.format(
                "<gradient:#34d399:#22c55e><bold>Player Commands</bold></gradient> <gray>|</gray> <white><player></white> <gray>(latest <count>)</gray>",
                Placeholder.unparsed("player", args[0]),
                Placeholder.unparsed("count", String.valueOf(entries.size()))
        ));
        entries.forEach(entry -> sender.sendMessage(punishmentService.format(
                "<gray><time></gray> <dark_gray>|</dark_gray> <yellow><player></yellow> <dark_gray>|</dark_gray> <white><command></white>",
                Placeholder.unparsed("time", FormatUtil.formatTimestamp(entry.getTimestamp())),
                Placeholder.unparsed("player", entry.getPlayerName()),
                Placeholder.unparsed("command", entry.getFullCommand())
        )));
        return true;
    }

    private boolean handleAllMessages(CommandSender sender, String[] args) {
        if (args.length > 1) {
            sender.sendMessage(punishmentService.format("<gray>Usage: <white>/allmsgs [limit]</white></gray>"));
            return true;
        }

        // The only argument is the limit; without it, null lets getAllPrivateMessages decide how
        // many to return.
        Integer limit = args.length == 1 ? parseLimit(args[0]) : null;
        var entries = commandLogService.getAllPrivateMessages(limit);
        if (entries.isEmpty()) {
            sender.sendMessage(punishmentService.format("<red>No logged private messages found.</red>"));
            return true;
        }

        sender.sendMessage(punishmentService.format(
                "<gradient:#f472b6:#fb7185><bold>All Private Messages</bold></gradient> <gray>|</gray> <gray>(latest <count>)</gray>",
                Placeholder.unparsed("count", String.valueOf(entries.size()))
        ));
        entries.forEach(entry -> sender.sendMessage(punishmentService.format(
                "<gray><time></gray> <dark_gray>|</dark_gray> <yellow><from></yellow> <dark_gray>-></dark_gray> <yellow><to></yellow> <dark_gray>|</dark_gray> <white><command></white>",
                Placeholder.unparsed("time", FormatUtil.formatTimestamp(entry.getTimestamp())),
                Placeholder.unparsed("from", entry.getPlayerName()),
                Placeholder.unparsed("to", entry.getTargetName().isBlank() ? "Unknown" : entry.getTargetName()),
                Placeholder.unparsed("command", entry.getFullCommand())
        )));
        return true;
    }

    private boolean handleLiveMessages(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(punishmentService.format("<red>This command can only be used in-game.</red>"));
            return true;
        }
        if (args.length != 1) {
            sender.sendMessage(punishmentService.format("<gray>Usage: <white>/livemsgs <player|all|off></white></gray>"));
            return true;
        }
        // off stops the caller's monitor. Any other single argument, such as all or a player name,
        // goes to startMessageMonitor, and the filter string it returns is echoed back.
        if (args[0].equalsIgnoreCase("off")) {
            boolean stopped = liveCommandMonitorService.stopMessageMonitor(player.getUniqueId());
            // stopMessageMonitor reports whether a monitor existed, which picks between the two
            // replies.
            sender.sendMessage(punishmentService.format(stopped ? "<gradient:#86efac:#22c55e><bold>Live messages disabled</bold></gradient>" : "<gray>No active live message monitor.</gray>"));
            return true;
        }
        String filter = liveCommandMonitorService.startMessageMonitor(player, args[0]);
        sender.sendMessage(punishmentService.format(
                "<gradient:#c084fc:#60a5fa><bold>Live messages enabled</bold></gradient> <gray>|</gray> <white>Filter:</white> <yellow><filter></yellow>",
                Placeholder.unparsed("filter", filter)
        ));
        return true;
    }

    private boolean handleLiveCommands(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(punishmentService.format("<red>This command can only be used in-game.</red>"));
            return true;
        }
        if (args.length != 1) {
            sender.sendMessage(punishmentService.format("<gray>Usage: <white>/livecommands <player|all|off></white></gray>"));
            return true;
        }
        // Mirrors /livemsgs for commands: off stops the monitor, anything else starts one with
        // that filter.
        if (args[0].equalsIgnoreCase("off")) {
            boolean stopped = liveCommandMonitorService.stopCommandMonitor(player.getUniqueId());
            sender.sendMessage(punishmentService.format(stopped ? "<gradient:#86efac:#22c55e><bold>Live commands disabled</bold></gradient>" : "<gray>No active live command monitor.</gray>"));
            return true;
        }
        String filter = liveCommandMonitorService.startCommandMonitor(player, args[0]);
        sender.sendMessage(punishmentService.format(
                "<gradient:#34d399:#22c55e><bold>Live commands enabled</bold></gradient> <gray>|</gray> <white>Filter:</white> <yellow><filter></yellow>",
                Placeholder.unparsed("filter", filter)
        ));
        return true;
    }

    /**
     * Prints one status line per type for the player summary of handleCheckBan. label is put
     * straight into the MiniMessage template, so it has to be plain text without tags, as the
     * three literal callers pass.
     */
    private void sendActiveStatus(CommandSender sender, String label, Optional<PunishmentRecord> record) {
        long now = System.currentTimeMillis();
        if (record.isEmpty()) {
            sender.sendMessage(punishmentService.format("<gray>" + label + ":</gray> <green>None</green>"));
            return;
        }

        sender.sendMessage(punishmentService.format(
                "<gray>" + label + ":</gray> <red><reason></red> <dark_gray>|</dark_gray> <gold><id></gold> <dark_gray>|</dark_gray> <aqua><duration></aqua>",
                Placeholder.unparsed("reason", record.get().getReasonDisplay()),
                Placeholder.unparsed("id", record.get().getId()),
                Placeholder.unparsed("duration", record.get().isPermanent() ? "Permanent" : FormatUtil.formatDurationUntil(record.get().getExpiresAt(), now))
        ));
        // The trigger and proof lines follow the same rules as in the full record view, indented
        // under this type.
        if (!record.get().getSourceMessage().isBlank()) {
            sender.sendMessage(punishmentService.format(
                    "<gray>Triggered by:</gray> <white><message></white>",
                    Placeholder.unparsed("message", record.get().getSourceMessage())
            ));
        }
        if (!record.get().getProofs().isEmpty()) {
            Component proofsComp = Component.text("  Proofs: ").color(NamedTextColor.GRAY);
            for (int i = 0; i < record.get().getProofs().size(); i++) {
                String url = record.get().getProofs().get(i).replace("§", "&");
                Component link = Component.text("[" + (i + 1) + "]")
                        .color(NamedTextColor.AQUA)
                        .clickEvent(ClickEvent.openUrl(url))
                        .hoverEvent(HoverEvent.showText(Component.text("Click to open proof: " + url)));
                proofsComp = proofsComp.append(link).append(Component.text(" "));
            }
            sender.sendMessage(proofsComp);
        }
    }

    /**
     * Commands whose first argument completes with online player names. shadowmute and
     * tempshadowmute are not listed, so their first argument gets no suggestions.
     */
    private boolean supportsPlayerLookup(String commandName) {
        return switch (commandName) {
            case "ban", "tempban", "mute", "tempmute", "warn", "kick", "checkban", "check", "pinfo", "freeze", "unfreeze", "history", "playermsgs", "playercommands", "report", "offend" -> true;
            default -> false;
        };
    }

    /**
     * Both failures throw IllegalArgumentException so onCommand shows the text: 0 or -5 give the
     * greater-than-zero message and abc the valid-number one. The inner throw is not caught by the
     * NumberFormatException catch, since it is the parent type.
     */
    private int parseLimit(String input) {
        try {
            int parsed = Integer.parseInt(input);
            if (parsed <= 0) {
                throw new IllegalArgumentException("Limit must be greater than 0.");
            }
            return parsed;
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("Limit must be a valid number.");
        }
    }

    /**
     * Joins the arguments from startIndex onward with single spaces and trims the result; with
     * startIndex equal to the length it returns an empty string.
     */
    private String joinReason(String[] args, int startIndex) {
        return String.join(" ", Arrays.copyOfRange(args, startIndex, args.length)).trim();
    }

    /**
     * copyPartialMatches keeps options that start with the token, ignoring case, and the result is
     * then sorted case-insensitively. For the token b over Bob, alice and ben this gives ben, Bob.
     */
    private List<String> partial(String token, List<String> options) {
        List<String> completions = new ArrayList<>();
        StringUtil.copyPartialMatches(token, options, completions);
        completions.sort(String::compareToIgnoreCase);
        return completions;
    }

    /**
     * Builds a new list, because the caller passes the unmodifiable result of Stream.toList(), and
     * puts all and off before the names.
     */
    private List<String> appendAllAndOff(List<String> players) {
        List<String> values = new ArrayList<>();
        values.add("all");
        values.add("off");
        values.addAll(players);
        return values;
    }

    private boolean handleMigrate(CommandSender sender, String[] args) {
        if (!sender.hasPermission("betterpunish.migrate")) {
            sender.sendMessage(punishmentService.format("<red>No permission.</red>"));
            return true;
        }
        // The start notice goes out before the call; completion reporting is left to the migrate
        // call, which receives the sender.
        sender.sendMessage(punishmentService.format("<yellow>Starting local punishments migration to Supabase...</yellow>"));
        punishmentService.migrateLocalDataToSupabase(sender);
        return true;
    }

    private boolean handlePull(CommandSender sender, String[] args) {
        if (!sender.hasPermission("betterpunish.pull")) {
            sender.sendMessage(punishmentService.format("<red>No permission.</red>"));
            return true;
        }
        sender.sendMessage(punishmentService.format("<yellow>Starting punishments pull from Supabase...</yellow>"));
        punishmentService.pullDataFromSupabase(sender);
        return true;
    }

    /**
     * Falls back to the typed name when the server has no stored name or only a blank one, so a
     * name that never joined keeps the spelling staff typed.
     */
    private String resolveTargetName(OfflinePlayer target, String fallback) {
        return target.getName() == null || target.getName().isBlank() ? fallback : target.getName();
    }

    /**
     * Permanent shadowmute, parsed like /mute: exactly two arguments with a configured shadowmute
     * key take the predefined path, anything else is custom with the duration string permanent.
     */
    private boolean handleShadowMute(CommandSender sender, String[] args) {
        CommandArgs cmdArgs = parseSilentFlag(args);
        String[] cleanArgs = cmdArgs.args();
        if (cleanArgs.length < 2) {
            sender.sendMessage(punishmentService.format("<gray>Usage: <white>/shadowmute <player> <reason> [-s]</white></gray>"));
            return true;
        }
        OfflinePlayer target = Bukkit.getOfflinePlayer(cleanArgs[0]);
        String targetName = resolveTargetName(target, cleanArgs[0]);
        
        boolean isPredefined = false;
        if (cleanArgs.length == 2) {
            String lookupKey = cleanArgs[1].toLowerCase(Locale.ROOT);
            if (punishmentService.reasons(PunishmentType.SHADOWMUTE).containsKey(lookupKey)) {
                isPredefined = true;
            }
        }
        
        PunishmentRecord record;
        if (isPredefined) {
            record = punishmentService.applyPredefinedPunishment(
                    PunishmentType.SHADOWMUTE,
                    target.getUniqueId(),
                    targetName,
                    cleanArgs[1],
                    sender,
                    cmdArgs.silent()
            );
        } else {
            String customReason = joinReason(cleanArgs, 1);
            // The custom call takes an extra string argument, passed as empty here and in
            // handleTempShadowMute.
            record = punishmentService.applyCustomShadowMute(target.getUniqueId(), targetName, "permanent", customReason, sender, "", cmdArgs.silent());
        }
        
        sender.sendMessage(punishmentService.format(
                "<gradient:#f43f5e:#fb7185><bold>Shadowmute applied</bold></gradient> <gray>|</gray> <white><player></white> <gray>was shadowmuted for</gray> <red><reason></red> <gray>(<id>)</gray>",
                Placeholder.unparsed("player", record.getPlayerName()),
                Placeholder.unparsed("reason", record.getReasonDisplay()),
                Placeholder.unparsed("id", record.getId())
        ));
        return true;
    }

    /**
     * Temporary shadowmute with the duration from the second argument and the reason from the
     * third onward; there is no predefined path.
     */
    private boolean handleTempShadowMute(CommandSender sender, String[] args) {
        CommandArgs cmdArgs = parseSilentFlag(args);
        String[] cleanArgs = cmdArgs.args();
        if (cleanArgs.length < 3) {
            sender.sendMessage(punishmentService.format("<gray>Usage: <white>/tempshadowmute <player> <duration> <reason> [-s]</white></gray>"));
            return true;
        }
        OfflinePlayer target = Bukkit.getOfflinePlayer(cleanArgs[0]);
        String targetName = resolveTargetName(target, cleanArgs[0]);
        String reason = joinReason(cleanArgs, 2);
        PunishmentRecord record = punishmentService.applyCustomShadowMute(target.getUniqueId(), targetName, cleanArgs[1], reason, sender, "", cmdArgs.silent());
        sender.sendMessage(punishmentService.format(
                "<gradient:#f43f5e:#fb7185><bold>Temporary shadowmute applied</bold></gradient> <gray>|</gray> <white><player></white> <gray>is shadowmuted for</gray> <aqua><duration></aqua> <gray>|</gray> <red><reason></red> <gray>(<id>)</gray>",
                Placeholder.unparsed("player", record.getPlayerName()),
                Placeholder.unparsed("duration", FormatUtil.formatDurationUntil(record.getExpiresAt(), System.currentTimeMillis())),
                Placeholder.unparsed("reason", record.getReasonDisplay()),
                Placeholder.unparsed("id", record.getId())
        ));
        return true;
    }

    /**
     * Pairs the arguments left after the silent flag is removed with whether the flag was present.
     */
    private record CommandArgs(String[] args, boolean silent) {}

    /**
     * Only the last argument is examined. Example: Bob spam -s gives Bob and spam with silent
     * true, while Bob -s spam keeps -s inside the reason. Arrays.copyOf drops the last element
     * without touching the caller's array.
     */
    private CommandArgs parseSilentFlag(String[] args) {
        if (args.length == 0) return new CommandArgs(args, false);
        String last = args[args.length - 1];
        if (last.equalsIgnoreCase("-s") || last.equalsIgnoreCase("--silent")) {
            return new CommandArgs(Arrays.copyOf(args, args.length - 1), true);
        }
        return new CommandArgs(args, false);
    }

    /**
     * Reports need an in-game reporter and an online target found through getPlayer, which also
     * accepts a name prefix; every word after the name forms the reason.
     */
    private boolean handleReport(CommandSender sender, String[] args) {
        if (!(sender instanceof Player reporter)) {
            sender.sendMessage(punishmentService.format("<red>This command can only be used in-game.</red>"));
            return true;
        }
        if (args.length < 2) {
            reporter.sendMessage(punishmentService.format("<gray>Usage: <white>/report <player> <reason></white></gray>"));
            return true;
        }
        Player target = Bukkit.getPlayer(args[0]);
        if (target == null) {
            reporter.sendMessage(punishmentService.format("<red>Player <player> is not online.</red>", Placeholder.unparsed("player", args[0])));
            return true;
        }
        String reason = joinReason(args, 1);
        plugin.reportService().createReport(reporter, target.getUniqueId(), target.getName(), reason);
        reporter.sendMessage(punishmentService.format("<green>Your report against <player> has been submitted. Thank you!</green>", Placeholder.unparsed("player", target.getName())));
        return true;
    }

    private boolean handleReports(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(punishmentService.format("<red>This command can only be used in-game.</red>"));
            return true;
        }
        int page = 0;
        if (args.length >= 1) {
            try {
                // A non-numeric page is ignored and the first page opens, unlike /punishgui and
                // /chatreview, where it becomes an error.
                page = Math.max(0, Integer.parseInt(args[0]) - 1);
            } catch (NumberFormatException ignored) {}
        }
        plugin.reportsGui().open(player, page);
        return true;
    }

    /**
     * Adds, removes or lists proof entries on one record by ID. The ID is uppercased before
     * findById, so every lookup here sees the upper-case form whatever was typed.
     */
    private boolean handleProof(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(punishmentService.format("<gray>Usage: <white>/proof <add|remove|list> <id> [url]</white></gray>"));
            return true;
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        String id = args[1].toUpperCase(Locale.ROOT);
        Optional<PunishmentRecord> recordOpt = punishmentService.findById(id);
        if (recordOpt.isEmpty()) {
            sender.sendMessage(punishmentService.format("<red>No punishment record found with ID <id>.</red>", Placeholder.unparsed("id", id)));
            return true;
        }
        PunishmentRecord record = recordOpt.get();

        if (sub.equals("add")) {
            if (args.length < 3) {
                sender.sendMessage(punishmentService.format("<gray>Usage: <white>/proof add <id> <url></white></gray>"));
                return true;
            }
            // All words after the ID are joined, so a pasted sentence that contains a link can be
            // given and the link picked out of it.
            StringBuilder sb = new StringBuilder();
            for (int i = 2; i < args.length; i++) {
                if (i > 2) sb.append(" ");
                sb.append(args[i]);
            }
            // If extraction yields nothing, for example when it strips the word down to empty, the
            // raw third argument is stored instead.
            String url = extractAndCleanUrl(sb.toString());
            if (url.isEmpty()) {
                url = args[2];
            }
            // The record's own proof list is changed in place and then pushed with the sync call;
            // nothing else in this method saves it.
            record.getProofs().add(url);
            plugin.punishmentService().syncProofsToSupabase(record);
            sender.sendMessage(punishmentService.format("<green>Proof added successfully to punishment <id>.</green>", Placeholder.unparsed("id", id)));
            return true;
        } else if (sub.equals("remove")) {
            if (args.length < 3) {
                sender.sendMessage(punishmentService.format("<gray>Usage: <white>/proof remove <id> <url|index></white></gray>"));
                return true;
            }
            String target = args[2];

            boolean removed = false;
            try {
                // A number is read as a 1-based index, so 2 removes the element at index 1. A
                // number outside the range removes nothing and does not fall back to matching by
                // URL.
                int index = Integer.parseInt(target) - 1;
                if (index >= 0 && index < record.getProofs().size()) {
                    record.getProofs().remove(index);
                    removed = true;
                }
            } catch (NumberFormatException e) {
                // It's not a number, so treat it as a URL
                StringBuilder sb = new StringBuilder();
                for (int i = 2; i < args.length; i++) {
                    if (i > 2) sb.append(" ");
                    sb.append(args[i]);
                }
                // A non-number is cleaned the same way add cleaned it, so the stored form matches;
                // if that fails the raw third argument is tried.
                String cleanedTarget = extractAndCleanUrl(sb.toString());
                removed = record.getProofs().remove(cleanedTarget);
                if (!removed) {
                    removed = record.getProofs().remove(target);
                }
            }

            // The sync runs only when something was removed, so a failed removal leaves the stored
            // proofs untouched.
            if (removed) {
                plugin.punishmentService().syncProofsToSupabase(record);
                sender.sendMessage(punishmentService.format("<green>Proof removed successfully from punishment <id>.</green>", Placeholder.unparsed("id", id)));
            } else {
                sender.sendMessage(punishmentService.format("<red>Proof not found by URL or index in punishment <id>.</red>", Placeholder.unparsed("id", id)));
            }
            return true;
        } else if (sub.equals("list")) {
            if (record.getProofs().isEmpty()) {
                sender.sendMessage(punishmentService.format("<yellow>No proofs attached to punishment <id>.</yellow>", Placeholder.unparsed("id", id)));
                return true;
            }
            sender.sendMessage(punishmentService.format("<gray>Proofs for punishment <id>:</gray>", Placeholder.unparsed("id", id)));
            for (int i = 0; i < record.getProofs().size(); i++) {
                // Listing shows each URL in full as its own clickable line, after the same § to &
                // swap used elsewhere.
                String url = record.getProofs().get(i).replace("§", "&");
                Component link = Component.text("  " + (i + 1) + ". ")
                        .color(NamedTextColor.GRAY)
                        .append(Component.text(url)
                                .color(NamedTextColor.AQUA)
                                .clickEvent(ClickEvent.openUrl(url))
                                .hoverEvent(HoverEvent.showText(Component.text("Click to open proof: " + url))));
                sender.sendMessage(link);
            }
            return true;
        }

        sender.sendMessage(punishmentService.format("<gray>Usage: <white>/proof <add|remove|list> <id> [url]</white></gray>"));
        return true;
    }

    /**
     * Pulls one link out of free text. An https scheme anywhere wins over an earlier http one, and
     * the link runs to the next space. The lowercase copy is used only to find the index, so the
     * original casing is kept.
     */
    private String extractAndCleanUrl(String input) {
        if (input == null || input.isBlank()) {
            return "";
        }
        String url = "";
        String lowerInput = input.toLowerCase(Locale.ROOT);
        int httpIdx = lowerInput.indexOf("http://");
        int httpsIdx = lowerInput.indexOf("https://");
        int startIdx = -1;
        
        if (httpsIdx != -1) {
            startIdx = httpsIdx;
        } else if (httpIdx != -1) {
            startIdx = httpIdx;
        }

        if (startIdx != -1) {
            int endIdx = input.indexOf(" ", startIdx);
            if (endIdx == -1) {
                url = input.substring(startIdx);
            } else {
                url = input.substring(startIdx, endIdx);
            }
        } else {
            String firstWord = input.trim().split("\\s+")[0];
            // If it contains a dot and isn't a command, treat it as a domain and prepend https://
            if (firstWord.contains(".") && !firstWord.startsWith("/")) {
                url = "https://" + firstWord;
            } else {
                url = firstWord;
            }
        }
        
        // Trailing ) . , ] and > are removed one at a time until none remain, so a link written
        // before a closing bracket and a full stop keeps only the link.
        while (!url.isEmpty() && (url.endsWith(")") || url.endsWith(".") || url.endsWith(",") || url.endsWith("]") || url.endsWith(">"))) {
            url = url.substring(0, url.length() - 1);
        }
        // § becomes & in the result, the same swap used whenever proofs are shown.
        return url.replace("§", "&");
    }

    private boolean handleSus(CommandSender sender, String[] args) {
        // Only an in-game player can open the GUI; any other sender gets the in-game-only message.
        if (sender instanceof Player player) {
            plugin.susGui().open(player);
            return true;
        }
        sender.sendMessage(punishmentService.format("<red>This command can only be used in-game.</red>"));
        return true;
    }
}
