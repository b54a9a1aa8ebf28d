/*
 * Enforces punishments and freeze state by intercepting player events on a Paper server: bans at
 * pre-login, mutes and shadow mutes on chat, private-message commands, signs, books and anvil
 * renames, and freeze limits on movement, blocks, damage, items and commands. Most handlers ask
 * PunishmentService for an active record by UUID and type, then cancel the event and either warn
 * the player or, for shadow mutes, fake success to the sender while alerting the console and
 * permitted staff. Chat also passes through global mute, slowmode, spam and word-filter checks in
 * a fixed order. Join, quit and kick handlers keep IP, alt, freeze and kick records, and clear the
 * two per-player maps below.
 */
package me.bellaren.tGGPunish.listener;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.bellaren.tGGPunish.TGGPunish;
import me.bellaren.tGGPunish.gui.ChatFilterReviewGui;
import me.bellaren.tGGPunish.gui.PunishmentGui;
import me.bellaren.tGGPunish.model.ChatFilterFlag;
import me.bellaren.tGGPunish.model.ChatFilterMatch;
import me.bellaren.tGGPunish.model.CommandLogEntry;
import me.bellaren.tGGPunish.model.PlayerIpRecord;
import me.bellaren.tGGPunish.model.PunishmentRecord;
import me.bellaren.tGGPunish.model.PunishmentType;
import me.bellaren.tGGPunish.service.ChatFilterService;
import me.bellaren.tGGPunish.service.CommandLogParser;
import me.bellaren.tGGPunish.service.CommandLogService;
import me.bellaren.tGGPunish.service.FormatUtil;
import me.bellaren.tGGPunish.service.LiveCommandMonitorService;
import me.bellaren.tGGPunish.service.PlayerIpService;
import me.bellaren.tGGPunish.service.PunishmentService;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.meta.BookMeta;

public final class PunishmentProtectionListener implements Listener {

    private final TGGPunish plugin;
    private final PunishmentService punishmentService;
    private final ChatFilterService chatFilterService;
    private final CommandLogService commandLogService;
    private final LiveCommandMonitorService liveCommandMonitorService;
    private final PunishmentGui punishmentGui;
    private final ChatFilterReviewGui chatFilterReviewGui;
    private final PlayerIpService playerIpService;

    /**
     * Holds the last accepted chat message of a player after trimming and lowercasing, with its
     * send time in epoch milliseconds, for the repeat-message spam check in onChat.
     */
    private record LastMessageInfo(String content, long timestamp) {}

    /**
     * Concurrent maps because the async chat handler writes them off the main thread while
     * main-thread handlers (quit, sign, book, anvil) read, write or remove the same keys; both
     * maps are emptied per player in onQuit.
     */
    private final Map<UUID, LastMessageInfo> lastMessages = new ConcurrentHashMap<>();
    /**
     * Time in epoch milliseconds of the last mute warning actually sent to each player, used by
     * sendMuteWarning to throttle repeats.
     */
    private final Map<UUID, Long> lastMuteWarnings = new ConcurrentHashMap<>();

    public PunishmentProtectionListener(
            TGGPunish plugin,
            PunishmentService punishmentService,
            ChatFilterService chatFilterService,
            CommandLogService commandLogService,
            LiveCommandMonitorService liveCommandMonitorService,
            PunishmentGui punishmentGui,
            ChatFilterReviewGui chatFilterReviewGui,
            PlayerIpService playerIpService
    ) {
        this.plugin = plugin;
        this.punishmentService = punishmentService;
        this.chatFilterService = chatFilterService;
        this.commandLogService = commandLogService;
        this.liveCommandMonitorService = liveCommandMonitorService;
        this.punishmentGui = punishmentGui;
        this.chatFilterReviewGui = chatFilterReviewGui;
        this.playerIpService = playerIpService;
    }

    /**
     * Refuses the connection before the player loads if an active BAN exists for the UUID, showing
     * the screen built by createBanScreen; with no ban the login proceeds untouched.
     */
    @EventHandler
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        punishmentService.getActivePunishment(event.getUniqueId(), PunishmentType.BAN)
                .ifPresent(record -> event.disallow(
                        AsyncPlayerPreLoginEvent.Result.KICK_BANNED,
                        punishmentService.createBanScreen(record)
                ));
    }

    /**
     * Runs the chat checks in a fixed order and stops at the first one that cancels: freeze,
     * global mute, slowmode, shadow mute, mute, then spam and word filter for unmuted players.
     * Because slowmode is checked before any mute, a muted or shadow-muted player's attempt still
     * records a slowmode timestamp.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();

        // freezeService may be null, so every freeze check in this listener tests for null before
        // calling isFrozen.
        if (plugin.freezeService() != null && plugin.freezeService().isFrozen(player.getUniqueId())) {
            event.setCancelled(true);
            player.sendMessage(FormatUtil.color("&8[&cBetterPunish&8] &cYou are frozen and cannot use chat."));
            return;
        }
        
        if (plugin.chatControlService() != null && plugin.chatControlService().isChatMuted() &&
                !player.hasPermission("tggpunish.staff") && !player.hasPermission("betterpunish.chat.bypass")) {
            event.setCancelled(true);
            player.sendMessage(FormatUtil.color("&8[&cBetterPunish&8] &cGlobal chat is currently muted."));
            return;
        }
        // Players with either bypass permission skip slowmode entirely, so no chat time is ever
        // recorded for them.
        if (plugin.chatControlService() != null && plugin.chatControlService().getSlowmodeSeconds() > 0 &&
                !player.hasPermission("tggpunish.staff") && !player.hasPermission("betterpunish.chat.bypass")) {
            long cooldownMs = plugin.chatControlService().getRemainingSlowmodeCooldown(player.getUniqueId());
            if (cooldownMs > 0) {
                event.setCancelled(true);
                // Rounds up so the player never sees zero while still blocked, e.g. 1200 ms
                // remaining shows as 2s and 3000 ms as 3s.
                long seconds = (long) Math.ceil(cooldownMs / 1000.0);
                player.sendMessage(FormatUtil.color(
                        "&8[&cBetterPunish&8] &cSlowmode is active! Please wait &e" + seconds + "s &cbefore sending another message."
                ));
                return;
            } else {
                // Only an allowed message starts a new cooldown; a blocked attempt leaves the old
                // timestamp, so retrying does not extend the wait.
                plugin.chatControlService().recordChat(player.getUniqueId());
            }
        }

        // Shadow mute is checked before the normal mute, so a player holding both gets the
        // fake-echo treatment rather than the mute warning.
        Optional<PunishmentRecord> activeShadowMute = punishmentService.getActivePunishment(player.getUniqueId(), PunishmentType.SHADOWMUTE);
        if (activeShadowMute.isPresent()) {
            // Cancel event to keep message hidden from everyone except player and staff
            event.setCancelled(true);
            // Plain text is taken once and reused for the staff alert, while the player's replica
            // is built from the original component so their own view keeps its formatting.
            String plainMessage = chatFilterService.extractPlainText(event.message());
            
            // Send the player a replica of the chat message
            Component playerChat = FormatUtil.formatShadowChat(player, event.message());
            player.sendMessage(playerChat);

            // Log and broadcast to staff and console
            Component alert = punishmentService.format(
                    "<red><bold>Shadow Chat</bold></red> <gray>|</gray> <yellow><player></yellow> <dark_gray>»</dark_gray> <white><message></white>",
                    Placeholder.unparsed("player", player.getName()),
                    Placeholder.unparsed("message", plainMessage)
            );
            Bukkit.getConsoleSender().sendMessage(alert);
            // Staff need betterpunish.chatfilter.notify to see shadow chat; the console always
            // gets it.
            for (Player online : Bukkit.getOnlinePlayers()) {
                if (online.hasPermission("betterpunish.chatfilter.notify")) {
                    online.sendMessage(alert);
                }
            }
            return;
        }

        Optional<PunishmentRecord> activeMute = punishmentService.getActivePunishment(player.getUniqueId(), PunishmentType.MUTE);
        // The spam and filter checks apply only to players without an active mute; a muted player
        // falls through to the cancel and warning at the end.
        if (activeMute.isEmpty()) {
            String plainMessage = chatFilterService.extractPlainText(event.message());

            // Perform anti-spam check
            if (chatFilterService.isSpamEnabled() && !chatFilterService.canBypassSpam(player)) {
                // Normalising means " Hello " and "hello" count as the same message. Example with
                // a 3 second cooldown: "hello" at 0 ms is stored, "HELLO" at 2000 ms is blocked
                // because 2000 < 3000, and "hello" at 3500 ms is accepted and stored.
                String normalizedMsg = plainMessage.trim().toLowerCase(Locale.ROOT);
                long now = System.currentTimeMillis();
                LastMessageInfo lastInfo = lastMessages.get(player.getUniqueId());
                if (lastInfo != null &&
                        lastInfo.content().equals(normalizedMsg) &&
                        (now - lastInfo.timestamp()) < (chatFilterService.getSpamCooldownSeconds() * 1000L)) {
                    // A blocked repeat does not update lastMessages, so the cooldown window is
                    // measured from the last accepted message, not from the latest attempt.
                    event.setCancelled(true);
                    // Record warning on scheduler thread to modify Bukkit states
                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                        String reason = chatFilterService.getSpamReason();
                        // Each blocked repeat records a separate warning against the player with
                        // the console as actor, so sending the same line several times quickly
                        // adds several warnings.
                        PunishmentRecord record = punishmentService.recordWarning(
                                player.getUniqueId(),
                                player.getName(),
                                reason,
                                Bukkit.getConsoleSender(),
                                false
                        );
                        punishmentService.broadcastPunishment(
                                record.getId(),
                                "WARN",
                                player.getUniqueId().toString(),
                                player.getName(),
                                record.getActorId(),
                                "Console",
                                reason,
                                "N/A",
                                record.getCreatedAt(),
                                record.getExpiresAt()
                        );
                        player.sendMessage(punishmentService.format(chatFilterService.getSpamWarningMessage()));
                        player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, 1.0f);
                    });
                    return;
                } else {
                    lastMessages.put(player.getUniqueId(), new LastMessageInfo(normalizedMsg, now));
                }
            }

            // Spam detection has already run above, so players who bypass only the word filter are
            // still subject to it.
            if (!chatFilterService.isEnabled() || chatFilterService.canBypass(player)) {
                return;
            }

            Optional<ChatFilterMatch> match = chatFilterService.findMatch(plainMessage);
            if (match.isEmpty()) {
                return;
            }

            // The event is cancelled synchronously before the async handler returns; recording the
            // flag, alerting staff and telling the player run later on the main thread, in that
            // order, because notifyStaff and createBlockedMessage both take the flag that
            // recordFlag returns.
            event.setCancelled(true);
            ChatFilterMatch filterMatch = match.get();
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                ChatFilterFlag flag = chatFilterService.recordFlag(player, plainMessage, filterMatch);
                chatFilterService.notifyStaff(player, plainMessage, filterMatch, flag);
                player.sendMessage(chatFilterService.createBlockedMessage(filterMatch, flag));
            });
            return;
        }

        event.setCancelled(true);
        sendMuteWarning(event.getPlayer(), activeMute.get());
    }

    /**
     * Runs at HIGHEST and skips already-cancelled commands; anything cancelled here never reaches
     * onPlayerCommand, which only sees uncancelled events, so blocked freeze, mute and shadow-PM
     * commands are not added to the command log or the live monitor.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onMutedPrivateMessageCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();

        if (plugin.freezeService() != null && plugin.freezeService().isFrozen(player.getUniqueId())) {
            // Prefix test on the lowercased text, so "/APPEAL" and "/helpop text" both pass, as
            // does any command whose text begins with either prefix.
            String msg = event.getMessage().toLowerCase(Locale.ROOT);
            if (!msg.startsWith("/appeal") && !msg.startsWith("/helpop")) {
                event.setCancelled(true);
                player.sendMessage(FormatUtil.color("&8[&cBetterPunish&8] &cYou are frozen! Commands are disabled while frozen."));
                return;
            }
        }

        Optional<PunishmentRecord> activeMute = punishmentService.getActivePunishment(player.getUniqueId(), PunishmentType.MUTE);

        // A real mute blocks only private-message commands as judged by isPrivateMessageCommand;
        // other commands go on to the shadow-mute check and then run normally.
        if (activeMute.isPresent() && commandLogService.isPrivateMessageCommand(event.getMessage())) {
            event.setCancelled(true);
            PunishmentRecord record = activeMute.get();
            player.sendMessage(punishmentService.format(
                    "<gradient:#67e8f9:#06b6d4><bold>You are muted</bold></gradient> <gray>|</gray> <red><reason></red> <dark_gray>|</dark_gray> <gold><id></gold> <dark_gray>|</dark_gray> <aqua><duration></aqua>",
                    Placeholder.unparsed("reason", record.getReasonDisplay()),
                    Placeholder.unparsed("id", record.getId()),
                    Placeholder.unparsed("duration", record.isPermanent() ? "Permanent" : FormatUtil.formatDurationUntil(record.getExpiresAt(), System.currentTimeMillis()))
            ));
            return;
        }

        Optional<PunishmentRecord> activeShadowMute = punishmentService.getActivePunishment(player.getUniqueId(), PunishmentType.SHADOWMUTE);
        if (activeShadowMute.isPresent()) {
            // Shadow-muted players keep every command except private messages, which are cancelled
            // and faked below.
            if (!commandLogService.isPrivateMessageCommand(event.getMessage())) {
                return;
            }

            event.setCancelled(true);

            // Parse command and message pieces
            Optional<CommandLogParser.ParsedCommand> parsedOpt = CommandLogParser.parse(event.getMessage());
            // If parsing fails the command stays cancelled and nothing is sent to the player or to
            // staff.
            if (parsedOpt.isPresent()) {
                CommandLogParser.ParsedCommand parsed = parsedOpt.get();
                String targetName = "";
                String messageText = "";

                // For a reply the target is the partner stored by commandLogService and every
                // argument is message text; otherwise the first argument is the target. Example:
                // arguments [Steve, hi, there] give target "Steve" and message "hi there".
                if (parsed.isReply()) {
                    targetName = commandLogService.getLastPrivateMessagePartner(player.getUniqueId());
                    messageText = String.join(" ", parsed.arguments());
                } else if (parsed.arguments().size() >= 2) {
                    targetName = parsed.arguments().get(0);
                    messageText = String.join(" ", parsed.arguments().subList(1, parsed.arguments().size()));
                } else if (parsed.arguments().size() == 1) {
                    targetName = parsed.arguments().get(0);
                }

                // The sender sees an echo formatted like an outgoing message so the block is not
                // obvious, while nothing is delivered to the target.
                if (!targetName.isEmpty() && !messageText.isEmpty()) {
                    // Send replica of the message to the player
                    player.sendMessage(punishmentService.format(
                            "<gray>[me -> <target>] <message></gray>",
                            Placeholder.unparsed("target", targetName),
                            Placeholder.unparsed("message", messageText)
                    ));

                    // Broadcast PM to staff and console
                    Component alert = punishmentService.format(
                            "<red><bold>Shadow PM</bold></red> <gray>|</gray> <yellow><player></yellow> <dark_gray>-></dark_gray> <yellow><target></yellow> <dark_gray>»</dark_gray> <white><message></white>",
                            Placeholder.unparsed("player", player.getName()),
                            Placeholder.unparsed("target", targetName),
                            Placeholder.unparsed("message", messageText)
                    );
                    Bukkit.getConsoleSender().sendMessage(alert);
                    for (Player online : Bukkit.getOnlinePlayers()) {
                        if (online.hasPermission("betterpunish.chatfilter.notify")) {
                            online.sendMessage(alert);
                        }
                    }
                } else {
                    // Shown whenever target or message is empty, including a command with no text
                    // after the name, not only when the player is unknown.
                    player.sendMessage(punishmentService.format("<red>Error: Player not found.</red>"));
                }
            }
        }
    }

    /**
     * MONITOR with ignoreCancelled means only commands that survived every other handler are
     * logged; an entry, when recordCommand returns one, is forwarded to the live monitor viewers.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        Optional<CommandLogEntry> entry = commandLogService.recordCommand(event.getPlayer(), event.getMessage());
        entry.ifPresent(liveCommandMonitorService::notifyCommandEntry);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Runs on every join so the mute group state and any warnings queued while the player was
        // offline are applied as soon as they connect.
        punishmentService.syncMuteGroupState(player.getUniqueId());
        punishmentService.fetchAndDeliverPendingWarnings(player);

        // The address can be null, in which case no IP is stored and no alt check is made.
        if (player.getAddress() != null) {
            String ipAddress = player.getAddress().getAddress().getHostAddress();
            playerIpService.recordIp(player.getUniqueId(), player.getName(), ipAddress);

            // Alt detection runs when findAlts completes. Records belonging to the joining player
            // are skipped, and the loop stops at the first alt with an active ban, so one join
            // raises at most one alert however many banned alts share the IP.
            playerIpService.findAlts(ipAddress).thenAccept(alts -> {
                for (PlayerIpRecord alt : alts) {
                    if (alt.getPlayerUuid().equals(player.getUniqueId())) {
                        continue;
                    }
                    Optional<PunishmentRecord> activeBan = punishmentService.getActivePunishment(alt.getPlayerUuid(), PunishmentType.BAN);
                    if (activeBan.isPresent()) {
                        PunishmentRecord banRecord = activeBan.get();
                        Component alert = punishmentService.format(
                                "<red><bold>[Alt Detector]</bold></red> <yellow><player></yellow> joined from the same IP as banned player <red><banned_player></red>! <gray>(Ban ID: <id>, Reason: <reason>)</gray>",
                                Placeholder.unparsed("player", player.getName()),
                                Placeholder.unparsed("banned_player", alt.getPlayerName()),
                                Placeholder.unparsed("id", banRecord.getId()),
                                Placeholder.unparsed("reason", banRecord.getReasonDisplay())
                        );
                        Bukkit.getConsoleSender().sendMessage(alert);
                        // Alt alerts use the tggpunish notify permission, while shadow chat and PM
                        // alerts above use the betterpunish one.
                        String notifyPerm = "tggpunish.chatfilter.notify";
                        for (Player online : Bukkit.getOnlinePlayers()) {
                            if (online.hasPermission(notifyPerm)) {
                                online.sendMessage(alert);
                            }
                        }
                        // The ban ID passed here is the banned alt's record ID, and the event type
                        // is ALT_ALERT rather than a new punishment.
                        punishmentService.broadcastToDiscordBot(
                                banRecord.getId(),
                                "ALT_ALERT",
                                player.getUniqueId().toString(),
                                player.getName(),
                                "System",
                                "Shared IP with banned player " + alt.getPlayerName() + " (Ban: " + banRecord.getReasonDisplay() + ")",
                                "N/A",
                                System.currentTimeMillis()
                        );
                        break;
                    }
                }
            });
        }
    }

    /**
     * Clears per-player state so the two maps and the live-monitor viewer entry do not hold
     * players who have left.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        liveCommandMonitorService.clearViewer(player.getUniqueId());
        lastMessages.remove(player.getUniqueId());
        lastMuteWarnings.remove(player.getUniqueId());

        // Leaving while frozen is treated as refusing support: frozen data is dropped, staff with
        // either permission are told, and by default an automatic ban is applied.
        if (plugin.freezeService() != null && plugin.freezeService().isFrozen(player.getUniqueId())) {
            plugin.freezeService().removeFrozenData(player.getUniqueId());

            // Broadcast Freeze-Log alert
            Component alert = punishmentService.format(
                    "<red><bold>[FREEZE-LOG]</bold></red> <yellow><player></yellow> left the server while frozen!",
                    Placeholder.unparsed("player", player.getName())
            );
            Bukkit.getConsoleSender().sendMessage(alert);
            for (Player online : Bukkit.getOnlinePlayers()) {
                if (online.hasPermission("tggpunish.staff") || online.hasPermission("betterpunish.freeze")) {
                    online.sendMessage(alert);
                }
            }

            // Run auto-ban if enabled
            boolean autoBanEnabled = plugin.getConfig().getBoolean("freeze.auto-ban-on-disconnect", true);
            if (autoBanEnabled) {
                String duration = plugin.getConfig().getString("freeze.auto-ban-duration", "14d");
                String reason = plugin.getConfig().getString("freeze.auto-ban-reason", "Freeze-Log / Support Refusal");
                // The ban is issued by the console sender; the duration string goes to
                // applyCustomBan unparsed and is also echoed raw in the broadcast.
                PunishmentRecord record = punishmentService.applyCustomBan(
                        player.getUniqueId(),
                        player.getName(),
                        duration,
                        reason,
                        Bukkit.getConsoleSender(),
                        false
                );
                punishmentService.broadcastPunishment(
                        record.getId(),
                        "BAN",
                        player.getUniqueId().toString(),
                        player.getName(),
                        record.getActorId(),
                        "Console (Freeze-Log)",
                        reason,
                        duration,
                        record.getCreatedAt(),
                        record.getExpiresAt()
                );
            }
        }
    }

    /**
     * Cancels only change of position: the player is put back at the old coordinates but keeps the
     * new facing, so a frozen player can still look around. A pure head turn leaves x, y and z
     * equal and the event is left alone.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onFreezeMove(PlayerMoveEvent event) {
        if (plugin.freezeService() != null && plugin.freezeService().isFrozen(event.getPlayer().getUniqueId())) {
            Location from = event.getFrom();
            Location to = event.getTo();
            if (to != null) {
                if (from.getX() != to.getX() || from.getY() != to.getY() || from.getZ() != to.getZ()) {
                    // setDirection changes the from location in place and returns it, so the
                    // destination is the old position with the new pitch and yaw.
                    event.setTo(from.setDirection(to.getDirection()));
                }
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onFreezeBlockBreak(BlockBreakEvent event) {
        if (plugin.freezeService() != null && plugin.freezeService().isFrozen(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onFreezeBlockPlace(BlockPlaceEvent event) {
        if (plugin.freezeService() != null && plugin.freezeService().isFrozen(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    /**
     * Frozen players take no damage from any source.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onFreezeDamage(EntityDamageEvent event) {
        if (event.getEntity() instanceof Player victim) {
            if (plugin.freezeService() != null && plugin.freezeService().isFrozen(victim.getUniqueId())) {
                event.setCancelled(true);
            }
        }
    }

    /**
     * Frozen players cannot hurt any entity; this checks the damager, whereas the handler above
     * checks the victim.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onFreezeDamageByEntity(EntityDamageByEntityEvent event) {
        if (event.getDamager() instanceof Player attacker) {
            if (plugin.freezeService() != null && plugin.freezeService().isFrozen(attacker.getUniqueId())) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onFreezeDrop(PlayerDropItemEvent event) {
        if (plugin.freezeService() != null && plugin.freezeService().isFrozen(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onFreezePickup(EntityPickupItemEvent event) {
        if (event.getEntity() instanceof Player player) {
            if (plugin.freezeService() != null && plugin.freezeService().isFrozen(player.getUniqueId())) {
                event.setCancelled(true);
            }
        }
    }

    /**
     * Covers the legacy chat event with the mute check only; if both chat events fire for one
     * message, the 500 ms throttle in sendMuteWarning keeps the player from seeing two warnings.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onLegacyChat(AsyncPlayerChatEvent event) {
        Optional<PunishmentRecord> activeMute = punishmentService.getActivePunishment(event.getPlayer().getUniqueId(), PunishmentType.MUTE);
        if (activeMute.isPresent()) {
            event.setCancelled(true);
            sendMuteWarning(event.getPlayer(), activeMute.get());
        }
    }

    /**
     * Called from chat, legacy chat, signs, books and anvils. A warning is sent only if none was
     * sent in the last 500 ms, and only a sent warning updates the timestamp. Example: warned at
     * 1000 ms, an attempt at 1300 ms (300, not over 500) is silent, one at 1600 ms (600) is
     * warned.
     */
    private void sendMuteWarning(Player player, PunishmentRecord record) {
        long now = System.currentTimeMillis();
        Long lastWarned = lastMuteWarnings.get(player.getUniqueId());
        if (lastWarned == null || now - lastWarned > 500) {
            lastMuteWarnings.put(player.getUniqueId(), now);
            // The message is queued on the main thread because this can be reached from the async
            // chat handler; the remaining time is worked out when the task runs, not when it is
            // queued.
            plugin.getServer().getScheduler().runTask(plugin, () -> player.sendMessage(punishmentService.format(
                    "<gradient:#67e8f9:#06b6d4><bold>You are muted</bold></gradient> <gray>|</gray> <red><reason></red> <dark_gray>|</dark_gray> <gold><id></gold> <dark_gray>|</dark_gray> <aqua><duration></aqua>",
                    Placeholder.unparsed("reason", record.getReasonDisplay()),
                    Placeholder.unparsed("id", record.getId()),
                    Placeholder.unparsed("duration", record.isPermanent() ? "Permanent" : FormatUtil.formatDurationUntil(record.getExpiresAt(), System.currentTimeMillis()))
            )));
        }
    }

    /**
     * Every inventory click is passed to every GUI handler, and each one decides for itself
     * whether the click belongs to it; the reports and sus GUIs are optional and skipped when
     * null.
     */
    @EventHandler
    public void onGuiClick(InventoryClickEvent event) {
        punishmentGui.handleClick(event);
        chatFilterReviewGui.handleClick(event);
        if (plugin.reportsGui() != null) {
            plugin.reportsGui().handleClick(event);
        }
        if (plugin.susGui() != null) {
            plugin.susGui().handleClick(event);
        }
    }

    /**
     * A real mute cancels the edit with a warning. A shadow mute also cancels it, but sends the
     * editor's typed text back to their own client so the sign looks changed to them only, then
     * alerts staff. When both apply, the real mute wins.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onSignChange(SignChangeEvent event) {
        Player player = event.getPlayer();

        Optional<PunishmentRecord> mute = punishmentService.getActivePunishment(player.getUniqueId(), PunishmentType.MUTE);
        Optional<PunishmentRecord> shadow = punishmentService.getActivePunishment(player.getUniqueId(), PunishmentType.SHADOWMUTE);

        if (mute.isEmpty() && shadow.isEmpty()) return;

        if (mute.isPresent()) {
            event.setCancelled(true);
            sendMuteWarning(player, mute.get());
        } else if (shadow.isPresent()) {
            event.setCancelled(true);

            // Extract lines and restore the client-side visual
            String[] lines = event.getLines().clone();
            Location loc = event.getBlock().getLocation();
            // Sent two ticks later rather than at once, so the fake text reaches the client after
            // the event has been handled.
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                player.sendSignChange(loc, lines);
            }, 2L);

            // Log it
            String text = String.join(" | ", lines);
            Component alert = punishmentService.format(
                    "<red><bold>[Shadow Sign]</bold></red> <yellow><player></yellow> edited sign at <world> (<x>, <y>, <z>) » <white><text></white>",
                    Placeholder.unparsed("player", player.getName()),
                    Placeholder.unparsed("world", loc.getWorld().getName()),
                    Placeholder.unparsed("x", String.valueOf(loc.getBlockX())),
                    Placeholder.unparsed("y", String.valueOf(loc.getBlockY())),
                    Placeholder.unparsed("z", String.valueOf(loc.getBlockZ())),
                    Placeholder.unparsed("text", text)
            );
            Bukkit.getConsoleSender().sendMessage(alert);
            String notifyPerm = "tggpunish.chatfilter.notify";
            for (Player online : Bukkit.getOnlinePlayers()) {
                if (online.hasPermission(notifyPerm)) {
                    online.sendMessage(alert);
                }
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBookEdit(PlayerEditBookEvent event) {
        Player player = event.getPlayer();

        Optional<PunishmentRecord> mute = punishmentService.getActivePunishment(player.getUniqueId(), PunishmentType.MUTE);
        Optional<PunishmentRecord> shadow = punishmentService.getActivePunishment(player.getUniqueId(), PunishmentType.SHADOWMUTE);

        if (mute.isEmpty() && shadow.isEmpty()) return;

        if (mute.isPresent()) {
            event.setCancelled(true);
            sendMuteWarning(player, mute.get());
        } else if (shadow.isPresent()) {
            event.setCancelled(true);

            // Build content for logging
            BookMeta meta = event.getNewBookMeta();
            String title = meta.hasTitle() ? meta.getTitle() : "Unsigned";
            String pagesText = String.join(" | ", meta.getPages());
            Component alert = punishmentService.format(
                    "<red><bold>[Shadow Book]</bold></red> <yellow><player></yellow> wrote book '<title>' » <white><text></white>",
                    Placeholder.unparsed("player", player.getName()),
                    Placeholder.unparsed("title", title),
                    Placeholder.unparsed("text", pagesText.length() > 100 ? pagesText.substring(0, 100) + "..." : pagesText)
            );
            Bukkit.getConsoleSender().sendMessage(alert);
            String notifyPerm = "tggpunish.chatfilter.notify";
            for (Player online : Bukkit.getOnlinePlayers()) {
                if (online.hasPermission(notifyPerm)) {
                    online.sendMessage(alert);
                }
            }
        }
    }

    /**
     * Shares InventoryClickEvent with onGuiClick but runs later at HIGHEST and skips cancelled
     * clicks, so a click already cancelled by a GUI handler is never checked here. Only taking the
     * result of an anvil with non-blank rename text is blocked; renames without text go through
     * even for muted players.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onAnvilRename(InventoryClickEvent event) {
        if (event.getInventory().getType() != InventoryType.ANVIL) return;
        if (event.getRawSlot() != 2) return; // Result slot

        if (event.getWhoClicked() instanceof Player player) {
            Optional<PunishmentRecord> mute = punishmentService.getActivePunishment(player.getUniqueId(), PunishmentType.MUTE);
            Optional<PunishmentRecord> shadow = punishmentService.getActivePunishment(player.getUniqueId(), PunishmentType.SHADOWMUTE);

            if (mute.isEmpty() && shadow.isEmpty()) return;

            AnvilInventory anvil = (AnvilInventory) event.getInventory();
            String renameText = anvil.getRenameText();
            if (renameText == null || renameText.isBlank()) return;

            event.setCancelled(true);
            if (mute.isPresent()) {
                sendMuteWarning(player, mute.get());
            } else if (shadow.isPresent()) {
                Component alert = punishmentService.format(
                        "<red><bold>[Shadow Rename]</bold></red> <yellow><player></yellow> tried to rename <item> to '<new_name>' in anvil!",
                        Placeholder.unparsed("player", player.getName()),
                        Placeholder.unparsed("item", anvil.getItem(0) != null ? anvil.getItem(0).getType().name() : "item"),
                        Placeholder.unparsed("new_name", renameText)
                );
                Bukkit.getConsoleSender().sendMessage(alert);
                String notifyPerm = "tggpunish.chatfilter.notify";
                for (Player online : Bukkit.getOnlinePlayers()) {
                    if (online.hasPermission(notifyPerm)) {
                        online.sendMessage(alert);
                    }
                }
            }
        }
    }

    /**
     * Runs at MONITOR and skips cancelled kicks, so only kicks that really happen are counted.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerKick(PlayerKickEvent event) {
        Player player = event.getPlayer();
        // remove returns true only if the UUID was in the set, and removing it means each mark
        // excuses exactly one kick; marked kicks are not passed to susService, every other kick is
        // recorded there when that service exists.
        if (punishmentService.getTggKickingPlayers().remove(player.getUniqueId())) {
            return;
        }
        if (plugin.susService() != null) {
            plugin.susService().recordKick(player.getUniqueId(), player.getName());
        }
    }
}
