/*
 * Keeps server-wide chat controls: a mute toggle with its reason and actor, a slowmode delay timed
 * per player, and a clear-chat action. Each change is announced to everyone through
 * Bukkit.broadcastMessage with the same colored prefix. getRemainingSlowmodeCooldown reads times
 * that only recordChat stores. A caller must therefore call recordChat after letting a message
 * through, or the delay never applies.
 */
package me.bellaren.tGGPunish.service;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.bellaren.tGGPunish.TGGPunish;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class ChatControlService {
    private final TGGPunish plugin;
    private boolean chatMuted = false;
    private String muteReason = "";
    private String muteActor = "";

    private int slowmodeSeconds = 0;
    /**
     * Time of each player's last accepted message in epoch milliseconds. It is only filled while
     * slowmode is on.
     */
    private final Map<UUID, Long> lastChatTimes = new ConcurrentHashMap<>();

    public ChatControlService(TGGPunish plugin) {
        this.plugin = plugin;
    }

    public boolean isChatMuted() {
        return chatMuted;
    }

    public String getMuteReason() {
        return muteReason;
    }

    public String getMuteActor() {
        return muteActor;
    }

    public int getSlowmodeSeconds() {
        return slowmodeSeconds;
    }

    public void setSlowmode(CommandSender actor, int seconds) {
        String actorName = actor != null ? actor.getName() : "Console";
        // Negative values clamp to 0, which disables slowmode and broadcasts the disabled message.
        // Clearing the stored times lets everyone speak at once under the new delay.
        this.slowmodeSeconds = Math.max(0, seconds);
        lastChatTimes.clear();

        String prefix = FormatUtil.color("&8[&cBetterPunish&8] ");
        if (slowmodeSeconds > 0) {
            String msg = prefix + FormatUtil.color("&cGlobal chat slowmode set to &e" + slowmodeSeconds + "s &cby &e" + actorName + "&c.");
            Bukkit.broadcastMessage(msg);
        } else {
            String msg = prefix + FormatUtil.color("&aGlobal chat slowmode disabled by &e" + actorName + "&a.");
            Bukkit.broadcastMessage(msg);
        }
    }

    public long getRemainingSlowmodeCooldown(UUID playerUuid) {
        if (slowmodeSeconds <= 0) {
            return 0;
        }
        // A player with no stored time gets 0, so the gap spans the whole epoch and no cooldown
        // remains. For example, a 5s slowmode with the last message 2000 ms ago gives 5000 - 2000
        // = 3000 ms left.
        long last = lastChatTimes.getOrDefault(playerUuid, 0L);
        long now = System.currentTimeMillis();
        long diff = now - last;
        long cooldownMs = slowmodeSeconds * 1000L;
        if (diff < cooldownMs) {
            return cooldownMs - diff;
        }
        return 0;
    }

    public void recordChat(UUID playerUuid) {
        if (slowmodeSeconds > 0) {
            lastChatTimes.put(playerUuid, System.currentTimeMillis());
        }
    }

    public boolean toggleMuteChat(CommandSender actor, String reason) {
        this.chatMuted = !this.chatMuted;
        // Actor and reason are replaced on every toggle, including unmuting, so after an unmute
        // they describe who lifted the mute.
        this.muteActor = actor != null ? actor.getName() : "Console";
        this.muteReason = reason != null && !reason.isBlank() ? reason : "No reason specified";

        String prefix = FormatUtil.color("&8[&cBetterPunish&8] ");
        if (chatMuted) {
            String msg = prefix + FormatUtil.color("&cGlobal chat has been muted by &e" + muteActor + "&c. &8(&7Reason: &f" + muteReason + "&8)");
            Bukkit.broadcastMessage(msg);
        } else {
            String msg = prefix + FormatUtil.color("&aGlobal chat has been unmuted by &e" + muteActor + "&a.");
            Bukkit.broadcastMessage(msg);
        }
        return this.chatMuted;
    }

    public void clearChat(CommandSender actor, boolean clearAll, String reason) {
        String actorName = actor != null ? actor.getName() : "Console";
        String reasonStr = reason != null && !reason.isBlank() ? reason : "No reason specified";

        for (Player player : Bukkit.getOnlinePlayers()) {
            // Unless clearAll is set, players with either permission keep their chat. For everyone
            // else, the 100 blank lines push older messages out of view.
            if (!clearAll) {
                if (player.hasPermission("tggpunish.staff") || player.hasPermission("betterpunish.clearchat.bypass")) {
                    continue;
                }
            }
            for (int i = 0; i < 100; i++) {
                player.sendMessage("");
            }
        }

        String prefix = FormatUtil.color("&8[&cBetterPunish&8] ");
        String modeNotice = clearAll ? " &8(&cGlobal for all&8)" : "";
        String msg = prefix + FormatUtil.color("&cChat was cleared by &e" + actorName + modeNotice + "&c. &8(&7Reason: &f" + reasonStr + "&8)");
        Bukkit.broadcastMessage(msg);
    }
}
