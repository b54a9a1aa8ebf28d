/*
 * Shows the suspects from getSuspectsSorted as skull items with score, per-check flag counts,
 * kicks and last update. Each item carries the player's UUID as a string under PLAYER_UUID. Any
 * click type on a suspect item calls resetSuspect and rebuilds the same page; unlike the report
 * and chat review GUIs, the click type is not checked.
 */
package me.bellaren.tGGPunish.gui;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import me.bellaren.tGGPunish.TGGPunish;
import me.bellaren.tGGPunish.model.SusRecord;
import me.bellaren.tGGPunish.service.FormatUtil;
import me.bellaren.tGGPunish.service.PunishmentService;
import me.bellaren.tGGPunish.service.SusService;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/**
 * The suspects, highest suspicion score first; a click resets that suspect.
 */
public final class SusGui {
    private final PunishmentService punishmentService;
    private final SusService susService;

    public SusGui(TGGPunish plugin, PunishmentService punishmentService, SusService susService) {
        this.punishmentService = punishmentService;
        this.susService = susService;
    }

    /**
     * The public entry always starts at the first page. Later pages come only through the arrows,
     * via the private overload.
     */
    public void open(Player viewer) {
        open(viewer, 0);
    }

    /**
     * this::open resolves to this (Player, int) overload because the holder needs a
     * BiConsumer<Player, Integer>.
     */
    private void open(Player viewer, int page) {
        GuiKeys.openPage(viewer, new GuiKeys.PageHolder(this, this::open, page), punishmentService, "Suspects",
                susService.getSuspectsSorted(), this::suspectItem);
    }

    /**
     * Cancels every click while this GUI is open; a suspect's item resets it and the list is shown
     * again.
     */
    public void handleClick(InventoryClickEvent event) {
        GuiKeys.PageHolder holder = GuiKeys.clickedEntry(event, this);
        if (holder == null) {
            return;
        }
        // The cast holds because clickedEntry returns a holder only when the clicker is a Player.
        Player viewer = (Player) event.getWhoClicked();
        String uuid = GuiKeys.read(event.getCurrentItem(), GuiKeys.PLAYER_UUID, PersistentDataType.STRING);
        // With no UUID, as for an empty slot, nothing is reset and the inventory is not reopened.
        if (uuid != null) {
            // UUID.fromString throws on a malformed string. Values here come from suspectItem's
            // UUID.toString, so they parse.
            susService.resetSuspect(UUID.fromString(uuid));
            holder.reopen(viewer);
        }
    }

    private ItemStack suspectItem(SusRecord suspect) {
        // Sorting by check name keeps the order the same between openings: {Speed=2, Fly=5}
        // becomes "Fly 5, Speed 2". An empty map joins to "", which the Flags line shows as
        // "none".
        String flags = suspect.getFlagsCount().entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .map(entry -> entry.getKey() + " " + entry.getValue())
                .collect(Collectors.joining(", "));
        return GuiKeys.item(Material.SKELETON_SKULL, GuiKeys.name(punishmentService, suspect.getPlayerName()), List.of(
                GuiKeys.line(punishmentService, "Score", suspect.getSuspicionScore(punishmentService)),
                GuiKeys.line(punishmentService, "Flags", flags.isEmpty() ? "none" : flags),
                GuiKeys.line(punishmentService, "Kicks", suspect.getKicksCount(punishmentService)),
                GuiKeys.line(punishmentService, "Last update", FormatUtil.formatTimestamp(suspect.getLastUpdated())),
                punishmentService.format("<!italic><red>Click: reset</red>")
        ), GuiKeys.PLAYER_UUID, PersistentDataType.STRING, suspect.getUuid().toString());
    }
}
