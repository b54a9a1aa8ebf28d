/*
 * Freezes players by keeping one FreezeData per player UUID in a concurrent map and repeatedly
 * reminding them of it. A repeating scheduler task started in the constructor walks that map,
 * showing each online frozen player a title and action bar on every cycle and a clickable support
 * invite every fifth cycle. freezePlayer and unfreezePlayer add or remove the map entry, message
 * the target and tell staff and the log. shutdown cancels the task and empties the map.
 */
package me.bellaren.tGGPunish.service;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.bellaren.tGGPunish.TGGPunish;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public final class FreezeService {
    private final TGGPunish plugin;

    /**
     * Who froze the player, the reason text after defaulting, and the freeze time in epoch
     * milliseconds.
     */
    public record FreezeData(String actorName, String reason, long frozenAt) {
    }

    private final Map<UUID, FreezeData> frozenPlayers = new ConcurrentHashMap<>();
    private BukkitTask tickerTask;
    /**
     * Counts ticker cycles so that chat notices go out on only some of them; it is touched only
     * inside the ticker task.
     */
    private int tickCounter = 0;

    public FreezeService(TGGPunish plugin) {
        this.plugin = plugin;
        startTicker();
    }

    private void startTicker() {
        this.tickerTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            tickCounter++;
            // With the 40-tick period, cycles 5, 10, 15 and so on send the chat notice, so one
            // goes out every 200 ticks.
            boolean sendChatNotice = (tickCounter % 5 == 0);

            for (Map.Entry<UUID, FreezeData> entry : frozenPlayers.entrySet()) {
                Player player = Bukkit.getPlayer(entry.getKey());
                // Frozen players who are offline stay in the map and are skipped, so they are
                // reminded again once they rejoin.
                if (player == null || !player.isOnline()) {
                    continue;
                }

                // Continuous title broadcast (refreshes every 2 seconds / 40 ticks)
                Component mainTitle = Component.text(FormatUtil.color("&c&lYOU HAVE BEEN FROZEN!"));
                Component subTitle = Component.text(FormatUtil.color("&7Please join support immediately &8(&eDiscord/TS&8)"));
                player.showTitle(Title.title(mainTitle, subTitle));

                // Continuous action bar broadcast
                Component actionbar = Component.text(FormatUtil.color("&c&lFROZEN &8| &7Report to support immediately!"));
                player.sendActionBar(actionbar);

                // Check for periodic chat notice (every 10 seconds / 5 ticker cycles)
                if (sendChatNotice) {
                    sendDiscordLink(player);
                }
            }
        }, 20L, 40L); // Runs every 40 ticks (2 seconds)
    }

    public boolean isFrozen(UUID uuid) {
        return frozenPlayers.containsKey(uuid);
    }

    public FreezeData getFreezeData(UUID uuid) {
        return frozenPlayers.get(uuid);
    }

    /**
     * Returns true when the player ends up frozen and false when an existing freeze was lifted, so
     * callers can word their reply from the result.
     */
    public boolean toggleFreeze(Player target, CommandSender actor, String reason) {
        if (isFrozen(target.getUniqueId())) {
            unfreezePlayer(target, actor);
            return false;
        } else {
            freezePlayer(target, actor, reason);
            return true;
        }
    }

    public void freezePlayer(Player target, CommandSender actor, String reason) {
        String actorName = actor != null ? actor.getName() : "Console";
        String reasonStr = (reason == null || reason.isBlank()) ? "Suspected rule violation" : reason;
        // put replaces any existing entry, so freezing a player who is already frozen records the
        // new actor and reason and resets frozenAt.
        frozenPlayers.put(target.getUniqueId(), new FreezeData(actorName, reasonStr, System.currentTimeMillis()));

        // Show initial Title
        Component mainTitle = Component.text(FormatUtil.color("&c&lYOU HAVE BEEN FROZEN!"));
        Component subTitle = Component.text(FormatUtil.color("&7Please join support immediately &8(&eDiscord/TS&8)"));
        target.showTitle(Title.title(mainTitle, subTitle));

        // Notify Target
        target.sendMessage(FormatUtil.color("&8[&cBetterPunish&8] &cYou were frozen by &e" + actorName + "&c! Reason: &f" + reasonStr));
        sendDiscordLink(target);

        // Notify Staff
        notifyStaff(FormatUtil.color("&8[&cBetterPunish&8] &e" + actorName + " &7froze player &c" + target.getName() + "&7. &8(&7Reason: &f" + reasonStr + "&8)"));
    }

    public void unfreezePlayer(Player target, CommandSender actor) {
        String actorName = actor != null ? actor.getName() : "Console";
        frozenPlayers.remove(target.getUniqueId());

        // Clear Title
        target.clearTitle();

        // Notify Target
        target.sendMessage(FormatUtil.color("&8[&cBetterPunish&8] &aYou have been unfrozen."));

        // Notify Staff
        notifyStaff(FormatUtil.color("&8[&cBetterPunish&8] &e" + actorName + " &7unfroze player &a" + target.getName() + "&7."));
    }

    public void sendDiscordLink(Player player) {
        // Prefers discord.invite-url, then discord.url, then a built-in placeholder, so either
        // config key works.
        String discordUrl = plugin.getConfig().getString("discord.invite-url", plugin.getConfig().getString("discord.url", "https://discord.gg/yourserver"));
        Component discordMessage = Component.text(FormatUtil.color("&8[&cBetterPunish&8] &7Click to join our Discord: "))
                .append(Component.text(discordUrl)
                        .color(NamedTextColor.AQUA)
                        .decorate(TextDecoration.UNDERLINED)
                        .clickEvent(ClickEvent.openUrl(discordUrl))
                        .hoverEvent(HoverEvent.showText(Component.text("Click to open " + discordUrl))));
        player.sendMessage(discordMessage);
    }

    public FreezeData removeFrozenData(UUID uuid) {
        return frozenPlayers.remove(uuid);
    }

    /**
     * Returns the live backing map rather than a copy, so any change a caller makes changes who is
     * frozen.
     */
    public Map<UUID, FreezeData> getFrozenPlayers() {
        return frozenPlayers;
    }

    private void notifyStaff(String message) {
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.hasPermission("tggpunish.staff") || p.hasPermission("betterpunish.freeze")) {
                p.sendMessage(message);
            }
        }
        plugin.getLogger().info(message);
    }

    public void shutdown() {
        if (tickerTask != null && !tickerTask.isCancelled()) {
            tickerTask.cancel();
        }
        // Clearing the map drops every freeze, so freezes do not last past a shutdown or reload of
        // this service.
        frozenPlayers.clear();
    }
}
