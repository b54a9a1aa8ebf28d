/*
 * Pages the reports from getOpenReports as book items, each carrying its integer id under
 * REPORT_ID. handleClick lets GuiKeys.clickedEntry cancel the click and serve page arrows. It then
 * maps a left click to claimReport and a right click to resolveReport, both with the viewer's
 * name, and tells the viewer when the service returns false. Finally it rebuilds the same page
 * from a fresh list.
 */
package me.bellaren.tGGPunish.gui;

import java.util.List;

import me.bellaren.tGGPunish.TGGPunish;
import me.bellaren.tGGPunish.model.ReportRecord;
import me.bellaren.tGGPunish.service.FormatUtil;
import me.bellaren.tGGPunish.service.PunishmentService;
import me.bellaren.tGGPunish.service.ReportService;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/**
 * Paged list of the reports not yet resolved: left click claims, right click resolves.
 */
public final class ReportsGui {
    private final PunishmentService punishmentService;
    private final ReportService reportService;

    /**
     * The plugin argument is not kept.
     */
    public ReportsGui(TGGPunish plugin, PunishmentService punishmentService, ReportService reportService) {
        this.punishmentService = punishmentService;
        this.reportService = reportService;
    }

    public void open(Player viewer, int page) {
        GuiKeys.openPage(viewer, new GuiKeys.PageHolder(this, this::open, page), punishmentService, "Reports",
                reportService.getOpenReports(), this::reportItem);
    }

    /**
     * Cancels every click while this GUI is open. A claim or resolve the service refuses is told
     * to the viewer; the list is shown again either way.
     */
    public void handleClick(InventoryClickEvent event) {
        GuiKeys.PageHolder holder = GuiKeys.clickedEntry(event, this);
        if (holder == null) {
            return;
        }
        // The cast holds because clickedEntry returns a holder only when the clicker is a Player.
        Player viewer = (Player) event.getWhoClicked();
        // Read as INTEGER to match how reportItem stores the id. Empty slots and page arrows give
        // null.
        Integer id = GuiKeys.read(event.getCurrentItem(), GuiKeys.REPORT_ID, PersistentDataType.INTEGER);
        if (id == null || !(event.isLeftClick() || event.isRightClick())) {
            return;
        }
        // Left is tested first; after the check above, any click that is not left is a right
        // click.
        boolean claim = event.isLeftClick();
        // Both calls report refusal through their boolean result rather than an exception, so no
        // try block is needed here.
        boolean done = claim ? reportService.claimReport(id, viewer.getName()) : reportService.resolveReport(id, viewer.getName());
        if (!done) {
            viewer.sendMessage(punishmentService.format("<red>Report #<id> could not be <action>.</red>",
                    Placeholder.unparsed("id", String.valueOf(id)),
                    Placeholder.unparsed("action", claim ? "claimed" : "resolved")));
        }
        // Reopens whether or not the action went through, so the viewer sees the current status or
        // the report gone from the list.
        holder.reopen(viewer);
    }

    private ItemStack reportItem(ReportRecord report) {
        // The "Claimed by" line shows this field. Null and empty both show as "-"; an empty string
        // is what ReportRecord.deserialize yields when resolved-by is missing.
        String claimedBy = report.getResolvedBy();
        return GuiKeys.item(Material.BOOK, GuiKeys.name(punishmentService, "Report #" + report.getId()), List.of(
                GuiKeys.line(punishmentService, "Reporter", report.getReporterName()),
                GuiKeys.line(punishmentService, "Target", report.getTargetName()),
                GuiKeys.line(punishmentService, "Reason", report.getReason()),
                GuiKeys.line(punishmentService, "When", FormatUtil.formatTimestamp(report.getTimestamp())),
                GuiKeys.line(punishmentService, "Status", report.getStatus()),
                GuiKeys.line(punishmentService, "Claimed by", claimedBy == null || claimedBy.isEmpty() ? "-" : claimedBy),
                punishmentService.format("<!italic><yellow>Left click: claim</yellow> <dark_gray>|</dark_gray> <green>Right click: resolve</green>")
        ), GuiKeys.REPORT_ID, PersistentDataType.INTEGER, report.getId());
    }
}
