/*
 * Keeps player reports in an in-memory list, with a numeric ID counter persisted to reports.yml.
 * The list is optionally synced to a Supabase table. createReport assigns the next ID, saves, and
 * alerts the console and permitted online players with a sound. It also forwards the report
 * through PunishmentService to the Discord bot and inserts it remotely. An OPEN report can be
 * claimed; an OPEN or CLAIMED report can be resolved. Each change saves and patches the remote
 * row. Every method except the private sync runs under the instance monitor. shutdown drains the
 * single-thread save executor, then writes synchronously.
 */
package me.bellaren.tGGPunish.service;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import me.bellaren.tGGPunish.TGGPunish;
import me.bellaren.tGGPunish.model.ReportRecord;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public final class ReportService {

    private final TGGPunish plugin;
    private final PunishmentService punishmentService;
    private final File file;
    /**
     * Reports are kept in creation order, or in file order after a reload. Lookups by ID scan the
     * whole list.
     */
    private final List<ReportRecord> reports = new ArrayList<>();
    /**
     * Persisted as meta.next-id so IDs keep increasing across restarts.
     */
    private int nextReportId = 1;
    private final HttpClient httpClient = HttpClient.newHttpClient();
    private final ExecutorService saveExecutor = Executors.newSingleThreadExecutor();

    public ReportService(TGGPunish plugin, PunishmentService punishmentService) {
        this.plugin = plugin;
        this.punishmentService = punishmentService;
        this.file = new File(plugin.getDataFolder(), "reports.yml");
    }

    /**
     * Resets the list and the counter before reading. A missing file is created with a synchronous
     * save.
     */
    public synchronized void reload() {
        reports.clear();
        nextReportId = 1;

        if (!file.exists()) {
            save(false);
            return;
        }

        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        nextReportId = config.getInt("meta.next-id", 1);

        ConfigurationSection reportsSection = config.getConfigurationSection("reports");
        if (reportsSection != null) {
            for (String key : reportsSection.getKeys(false)) {
                ConfigurationSection sec = reportsSection.getConfigurationSection(key);
                if (sec != null) {
                    reports.add(ReportRecord.deserialize(sec));
                }
            }
        }
    }

    public synchronized void save() {
        save(true);
    }

    public synchronized void save(boolean async) {
        if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
            plugin.getLogger().warning("Could not create plugin data folder for reports.");
            return;
        }

        YamlConfiguration config = new YamlConfiguration();
        config.set("meta.next-id", nextReportId);

        // Reports are written under "reports.<i>" by list position, not by ID. The ID travels
        // inside each serialized record.
        for (int i = 0; i < reports.size(); i++) {
            reports.get(i).serialize(config.createSection("reports." + i));
        }

        if (async && !saveExecutor.isShutdown()) {
            saveExecutor.submit(() -> {
                try {
                    config.save(file);
                } catch (IOException exception) {
                    plugin.getLogger().log(Level.SEVERE, "Could not save reports.yml", exception);
                }
            });
        } else {
            try {
                config.save(file);
            } catch (IOException exception) {
                plugin.getLogger().log(Level.SEVERE, "Could not save reports.yml", exception);
            }
        }
    }

    public synchronized void shutdown() {
        saveExecutor.shutdown();
        try {
            if (!saveExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                saveExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            saveExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }
        save(false);
    }

    /**
     * The ID is taken and the counter advanced before saving, so the snapshot already stores the
     * next value: with a counter of 7 the report becomes #7 and the file records 8. New reports
     * start OPEN with an empty resolvedBy.
     */
    public synchronized ReportRecord createReport(Player reporter, UUID targetUuid, String targetName, String reason) {
        long now = System.currentTimeMillis();
        ReportRecord report = new ReportRecord(
                nextReportId++,
                reporter.getUniqueId(),
                reporter.getName(),
                targetUuid,
                targetName,
                reason,
                now,
                "OPEN",
                ""
        );

        reports.add(report);
        save();

        // Placeholder.unparsed inserts the names and the reason as plain text, so MiniMessage tags
        // typed by players are shown as text and not applied.
        Component alert = punishmentService.format(
                "<red><bold>[Report]</bold></red> <yellow><reporter></yellow> reported <red><target></red> for: <white><reason></white> <gray>(ID: #<id>)</gray>",
                Placeholder.unparsed("reporter", reporter.getName()),
                Placeholder.unparsed("target", targetName),
                Placeholder.unparsed("reason", reason),
                Placeholder.unparsed("id", String.valueOf(report.getId()))
        );

        // Notify console
        Bukkit.getConsoleSender().sendMessage(alert);

        // Notify online staff
        String notifyPerm = "betterpunish.chatfilter.notify";
        // Every online player holding the permission gets the alert and a bell sound at their own
        // location.
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.hasPermission(notifyPerm)) {
                online.sendMessage(alert);
                online.playSound(online.getLocation(), Sound.BLOCK_NOTE_BLOCK_BELL, 1.0f, 1.0f);
            }
        }

        // Also dispatch to Discord Bot
        punishmentService.broadcastToDiscordBot(
                String.valueOf(report.getId()),
                "REPORT",
                targetUuid.toString(),
                targetName,
                reporter.getName(),
                reason,
                "N/A",
                now
        );

        // isInsert true means a POST with upsert semantics.
        syncReportToSupabase(report, true);

        return report;
    }

    /**
     * Matches only an OPEN report with this ID. resolvedBy then holds the claimer's name until the
     * report is resolved. Returns false for an unknown ID or for a report already claimed or
     * resolved.
     */
    public synchronized boolean claimReport(int id, String staffName) {
        for (ReportRecord report : reports) {
            if (report.getId() == id && report.getStatus().equals("OPEN")) {
                report.setStatus("CLAIMED");
                report.setResolvedBy(staffName);
                save();
                syncReportToSupabase(report, false);
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts OPEN or CLAIMED reports and overwrites resolvedBy with the resolver. A report that
     * is already RESOLVED returns false.
     */
    public synchronized boolean resolveReport(int id, String staffName) {
        for (ReportRecord report : reports) {
            if (report.getId() == id && !report.getStatus().equals("RESOLVED")) {
                report.setStatus("RESOLVED");
                report.setResolvedBy(staffName);
                save();
                syncReportToSupabase(report, false);
                return true;
            }
        }
        return false;
    }

    /**
     * CLAIMED reports count as open here. The list is new, but it holds the live record objects.
     */
    public synchronized List<ReportRecord> getOpenReports() {
        List<ReportRecord> open = new ArrayList<>();
        for (ReportRecord r : reports) {
            if (!r.getStatus().equals("RESOLVED")) {
                open.add(r);
            }
        }
        return open;
    }

    /**
     * The request is sent in the background from inside the caller's lock, and the method returns
     * before any reply. Failures are only logged, and the local state stays as already saved.
     */
    private void syncReportToSupabase(ReportRecord report, boolean isInsert) {
        if (!plugin.isSupabaseConfigured()) {
            return;
        }

        String supabaseUrl = plugin.getConfig().getString("supabase.url", "").replaceAll("/+$", "");
        String supabaseAnonKey = plugin.getConfig().getString("supabase.anon-key", "");

        try {
            JsonObject json = new JsonObject();
            json.addProperty("id", report.getId());
            json.addProperty("reporter_uuid", report.getReporterUuid().toString());
            json.addProperty("reporter_name", report.getReporterName());
            json.addProperty("target_uuid", report.getTargetUuid().toString());
            json.addProperty("target_name", report.getTargetName());
            json.addProperty("reason", report.getReason());
            // The epoch-millisecond timestamp is sent as an ISO-8601 UTC instant.
            json.addProperty("timestamp", Instant.ofEpochMilli(report.getTimestamp()).toString());
            json.addProperty("status", report.getStatus());
            json.addProperty("resolved_by", report.getResolvedBy());

            HttpRequest.Builder builder = HttpRequest.newBuilder()
                    .header("apikey", supabaseAnonKey)
                    .header("Authorization", "Bearer " + supabaseAnonKey)
                    .header("Content-Type", "application/json");

            // Inserts POST with merge-duplicates, so resending the same id updates the row.
            // Updates PATCH the row matched by "id=eq.<id>" with the full record body.
            if (isInsert) {
                builder.uri(URI.create(supabaseUrl + "/rest/v1/reports"))
                        .header("Prefer", "resolution=merge-duplicates")
                        .POST(HttpRequest.BodyPublishers.ofString(json.toString()));
            } else {
                builder.uri(URI.create(supabaseUrl + "/rest/v1/reports?id=eq." + report.getId()))
                        .method("PATCH", HttpRequest.BodyPublishers.ofString(json.toString()));
            }

            httpClient.sendAsync(builder.build(), HttpResponse.BodyHandlers.ofString())
                    .thenAccept(response -> {
                        // Any status other than 200, 201 or 204 is logged as a failure.
                        if (response.statusCode() != 201 && response.statusCode() != 200 && response.statusCode() != 204) {
                            plugin.getLogger().warning("Failed to sync report to Supabase. Status: " + response.statusCode());
                        }
                    })
                    .exceptionally(ex -> {
                        plugin.getLogger().warning("Error syncing report to Supabase: " + ex.getMessage());
                        return null;
                    });
        } catch (Exception e) {
            // Covers request-building errors, such as a malformed configured URL.
            plugin.getLogger().warning("Error building Supabase report sync: " + e.getMessage());
        }
    }
}
