/*
 * Shows staff the chat filter flags from getOpenFlags as a paged inventory, one paper item per
 * flag that carries the flag id under GuiKeys.FLAG_ID. GuiKeys.clickedEntry cancels every click
 * and serves the page arrows. A left or right click on a flag item then calls muteFlag or
 * dismissFlag with the stored id. After that the same page is rebuilt from a fresh getOpenFlags
 * list.
 */
package me.bellaren.tGGPunish.gui;

import java.util.List;

import me.bellaren.tGGPunish.model.ChatFilterFlag;
import me.bellaren.tGGPunish.service.ChatFilterService;
import me.bellaren.tGGPunish.service.FormatUtil;
import me.bellaren.tGGPunish.service.PunishmentService;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/**
 * Paged queue of the chat filter flags still awaiting review: left click mutes, right click
 * dismisses.
 */
public final class ChatFilterReviewGui {
    private final PunishmentService punishmentService;
    private final ChatFilterService chatFilterService;

    public ChatFilterReviewGui(PunishmentService punishmentService, ChatFilterService chatFilterService) {
        this.punishmentService = punishmentService;
        this.chatFilterService = chatFilterService;
    }

    /**
     * The page is 0-based. this::openQueue is kept in the holder, so the page arrows and reopen
     * come back here and read the current list each time. A page past the end is clamped by
     * openPage: asking for page 3 with 50 flags shows index 1, since (50 - 1) / 45 = 1.
     */
    public void openQueue(Player viewer, int page) {
        GuiKeys.openPage(viewer, new GuiKeys.PageHolder(this, this::openQueue, page), punishmentService, "Chat Review",
                chatFilterService.getOpenFlags(), this::flagItem);
    }

    /**
     * Cancels every click while this GUI is open. A rejected review (unknown or already processed
     * flag, unusable mute reason) is told to the viewer; the queue is shown again either way.
     */
    public void handleClick(InventoryClickEvent event) {
        GuiKeys.PageHolder holder = GuiKeys.clickedEntry(event, this);
        if (holder == null) {
            return;
        }
        // The cast holds because clickedEntry returns a holder only when the clicker is a Player.
        Player viewer = (Player) event.getWhoClicked();
        // Empty slots and items without a FLAG_ID value read as null. A click type that is neither
        // left nor right also returns here, without reopening.
        String flagId = GuiKeys.read(event.getCurrentItem(), GuiKeys.FLAG_ID, PersistentDataType.STRING);
        if (flagId == null || !(event.isLeftClick() || event.isRightClick())) {
            return;
        }
        try {
            if (event.isLeftClick()) {
                chatFilterService.muteFlag(flagId, viewer);
            } else {
                chatFilterService.dismissFlag(flagId, viewer);
            }
        } catch (IllegalArgumentException exception) {
            // String.valueOf shows a null exception message as "null". Placeholder.unparsed shows
            // the text literally instead of reading it as MiniMessage tags.
            viewer.sendMessage(punishmentService.format("<red><message></red>",
                    Placeholder.unparsed("message", String.valueOf(exception.getMessage()))));
        }
        // Runs after success and after an IllegalArgumentException alike. Any other exception
        // propagates and the queue is not reopened.
        holder.reopen(viewer);
    }

    private ItemStack flagItem(ChatFilterFlag flag) {
        // -1 means the rule's reason or duration cannot be applied; Long.MAX_VALUE means permanent.
        long muteMillis = chatFilterService.previewMuteDurationMillis(flag);
        // The negative test comes first, so any negative value shows "Invalid", not only -1. Other
        // values go to formatDurationUntil with 0 as the second argument, so the length itself is
        // formatted rather than a time from now.
        String muteLength = muteMillis < 0 ? "Invalid" : muteMillis == Long.MAX_VALUE ? "Permanent"
                : FormatUtil.formatDurationUntil(muteMillis, 0L);
        // The flag id is stored in the item's persistent data under FLAG_ID, where handleClick
        // reads it back.
        return GuiKeys.item(Material.PAPER, GuiKeys.name(punishmentService, flag.getPlayerName()), List.of(
                GuiKeys.line(punishmentService, "Message", flag.getMessage()),
                GuiKeys.line(punishmentService, "Rule", flag.getRuleId() + " (" + flag.getSource() + ")"),
                GuiKeys.line(punishmentService, "Sample", flag.getSample()),
                GuiKeys.line(punishmentService, "When", FormatUtil.formatTimestamp(flag.getCreatedAt())),
                GuiKeys.line(punishmentService, "Mute", muteLength),
                punishmentService.format("<!italic><green>Left click: mute</green> <dark_gray>|</dark_gray> <red>Right click: dismiss</red>")
        ), GuiKeys.FLAG_ID, PersistentDataType.STRING, flag.getId());
    }
}
