/*
 * Lists the active punishments of one type from getActivePunishments as player-head items in
 * GuiKeys' paged inventory. The title is the type's display name plus "s". Each item stores its
 * record id under RECORD_ID, but clicks here only move between pages.
 */
package me.bellaren.tGGPunish.gui;

import java.util.List;

import me.bellaren.tGGPunish.TGGPunish;
import me.bellaren.tGGPunish.model.PunishmentRecord;
import me.bellaren.tGGPunish.model.PunishmentType;
import me.bellaren.tGGPunish.service.FormatUtil;
import me.bellaren.tGGPunish.service.PunishmentService;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/**
 * Paged list of the active bans or mutes, one item per punished player.
 */
public final class PunishmentGui {
    private final PunishmentService punishmentService;

    /**
     * The plugin argument is not kept.
     */
    public PunishmentGui(TGGPunish plugin, PunishmentService punishmentService) {
        this.punishmentService = punishmentService;
    }

    public void open(Player viewer, PunishmentType type, int page) {
        // The lambda captures type, so the page arrows reopen the same kind of list (bans stay
        // bans) at the other page.
        GuiKeys.PageHolder holder = new GuiKeys.PageHolder(this, (player, next) -> open(player, type, next), page);
        GuiKeys.openPage(viewer, holder, punishmentService, type.displayName() + "s",
                punishmentService.getActivePunishments(type), this::recordItem);
    }

    /**
     * Cancels every click while this GUI is open; the arrows open their page.
     */
    public void handleClick(InventoryClickEvent event) {
        // The returned holder is ignored, so clicking a record item does nothing beyond the
        // cancel.
        GuiKeys.clickedEntry(event, this);
    }

    /**
     * Time left is measured against the clock when the page is built. It does not count down while
     * the inventory stays open; reopening or turning a page recomputes it.
     */
    private ItemStack recordItem(PunishmentRecord record) {
        return GuiKeys.item(Material.PLAYER_HEAD, GuiKeys.name(punishmentService, record.getPlayerName()), List.of(
                GuiKeys.line(punishmentService, "ID", record.getId()),
                GuiKeys.line(punishmentService, "Reason", record.getReasonDisplay()),
                GuiKeys.line(punishmentService, "Staff", record.getActorName()),
                GuiKeys.line(punishmentService, "Created", FormatUtil.formatTimestamp(record.getCreatedAt())),
                GuiKeys.line(punishmentService, "Time left",
                        FormatUtil.formatDurationUntil(record.getExpiresAt(), System.currentTimeMillis()))
        ), GuiKeys.RECORD_ID, PersistentDataType.STRING, record.getId());
    }
}
