/*
 * Keeps a map from IP address to the players (UUID and last recorded name) seen on it, stored in
 * player_ips.yml and, when configured, mirrored to a Supabase REST table. recordIp updates the
 * map, saves only when something changed, and then posts the row to Supabase without waiting for
 * the reply. findAlts copies the local entries for one IP and, if Supabase is configured, merges
 * remote rows into them asynchronously. All map access runs under the instance monitor. save
 * builds a YAML snapshot under that lock and writes it either on the caller's thread or on a
 * single-thread executor. shutdown drains that executor before a last synchronous write.
 */
package me.bellaren.tGGPunish.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import me.bellaren.tGGPunish.TGGPunish;
import me.bellaren.tGGPunish.model.PlayerIpRecord;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class PlayerIpService {

    private final TGGPunish plugin;
    private final File file;
    /**
     * IP string to (player UUID to last name recorded). A player seen on several IPs appears once
     * under each of them.
     */
    private final Map<String, Map<UUID, String>> ipToPlayers = new HashMap<>();
    private final HttpClient httpClient = HttpClient.newHttpClient();
    /**
     * A single worker thread runs queued snapshot writes one at a time in submission order, so an
     * older snapshot cannot overwrite a newer one.
     */
    private final ExecutorService saveExecutor = Executors.newSingleThreadExecutor();

    public PlayerIpService(TGGPunish plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "player_ips.yml");
    }

    /**
     * Clears first so that entries removed from the file do not survive a reload. A missing file
     * is created empty with a synchronous save.
     */
    public synchronized void reload() {
        ipToPlayers.clear();
        if (!file.exists()) {
            save(false);
            return;
        }

        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection ipsSection = config.getConfigurationSection("ips");
        if (ipsSection == null) {
            return;
        }

        for (String key : ipsSection.getKeys(false)) {
            String ip = ipsSection.getString(key + ".name", key.replace('_', '.'));
            ConfigurationSection playersSection = ipsSection.getConfigurationSection(key + ".players");
            // An entry without a players section is skipped, so reload never creates an empty
            // inner map.
            if (playersSection == null) {
                continue;
            }

            Map<UUID, String> players = ipToPlayers.computeIfAbsent(ip, ignored -> new HashMap<>());
            for (String uuidStr : playersSection.getKeys(false)) {
                // A key that is not a valid UUID is skipped silently. A missing name becomes
                // "Unknown".
                try {
                    UUID uuid = UUID.fromString(uuidStr);
                    String name = playersSection.getString(uuidStr, "Unknown");
                    players.put(uuid, name);
                } catch (IllegalArgumentException ignored) {}
            }
        }
    }

    public synchronized void save() {
        save(true);
    }

    public synchronized void save(boolean async) {
        if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
            plugin.getLogger().warning("Could not create plugin data folder for player_ips.");
            return;
        }

        YamlConfiguration config = new YamlConfiguration();
        for (Map.Entry<String, Map<UUID, String>> entry : ipToPlayers.entrySet()) {
            String ip = entry.getKey();
            String key = ip.replace('.', '_');
            config.set("ips." + key + ".name", ip);
            for (Map.Entry<UUID, String> playerEntry : entry.getValue().entrySet()) {
                config.set("ips." + key + ".players." + playerEntry.getKey().toString(), playerEntry.getValue());
            }
        }

        // After shutdown the executor would reject new tasks, so saves fall back to writing on the
        // calling thread.
        if (async && !saveExecutor.isShutdown()) {
            saveExecutor.submit(() -> {
                try {
                    config.save(file);
                } catch (IOException exception) {
                    plugin.getLogger().log(Level.SEVERE, "Could not save player_ips.yml", exception);
                }
            });
        } else {
            try {
                config.save(file);
            } catch (IOException exception) {
                plugin.getLogger().log(Level.SEVERE, "Could not save player_ips.yml", exception);
            }
        }
    }

    /**
     * Waits up to five seconds for queued writes, then cancels whatever is left. The final
     * synchronous save runs last, so the file ends up holding the current map rather than an older
     * queued snapshot.
     */
    public synchronized void shutdown() {
        saveExecutor.shutdown();
        try {
            if (!saveExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                saveExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            saveExecutor.shutdownNow();
            // Restores the interrupt flag that awaitTermination cleared, so callers higher up can
            // still see the interruption.
            Thread.currentThread().interrupt();
        }
        save(false);
    }

    /**
     * A null or blank address is ignored. Nothing is stored and nothing is sent.
     */
    public synchronized void recordIp(UUID uuid, String name, String ipAddress) {
        if (ipAddress == null || ipAddress.isBlank()) {
            return;
        }

        Map<UUID, String> players = ipToPlayers.computeIfAbsent(ipAddress, ignored -> new HashMap<>());
        String oldName = players.put(uuid, name);
        // put returns null for a UUID that is new to this IP. A save is queued only then or when
        // the name differs, so repeated joins under the same name write nothing.
        if (oldName == null || !oldName.equals(name)) {
            save();
        }

        if (!plugin.isSupabaseConfigured()) {
            return;
        }

        // Trailing slashes are stripped, so a configured URL ending in "/" does not produce
        // "//rest/v1".
        String supabaseUrl = plugin.getConfig().getString("supabase.url", "").replaceAll("/+$", "");
        String supabaseAnonKey = plugin.getConfig().getString("supabase.anon-key", "");

        try {
            JsonObject json = new JsonObject();
            json.addProperty("player_uuid", uuid.toString());
            json.addProperty("player_name", name);
            json.addProperty("ip_address", ipAddress);
            json.addProperty("last_seen", Instant.now().toString());

            // "Prefer: resolution=merge-duplicates" asks PostgREST to upsert when the row
            // conflicts instead of rejecting it.
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(supabaseUrl + "/rest/v1/player_ips"))
                    .header("apikey", supabaseAnonKey)
                    .header("Authorization", "Bearer " + supabaseAnonKey)
                    .header("Content-Type", "application/json")
                    .header("Prefer", "resolution=merge-duplicates")
                    .POST(HttpRequest.BodyPublishers.ofString(json.toString()))
                    .build();

            // The request is sent in the background and the method returns at once. The outcome is
            // only logged, and the local map is already updated whatever the result.
            httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                    .thenAccept(response -> {
                        // Any status other than 200, 201 or 204 counts as a failure.
                        if (response.statusCode() != 201 && response.statusCode() != 200 && response.statusCode() != 204) {
                            plugin.getLogger().warning("Failed to save player IP to Supabase. Status: " + response.statusCode());
                        }
                    })
                    .exceptionally(ex -> {
                        plugin.getLogger().warning("Error saving player IP to Supabase: " + ex.getMessage());
                        return null;
                    });
        } catch (Exception e) {
            plugin.getLogger().warning("Error building Supabase player IP insert: " + e.getMessage());
        }
    }

    /**
     * The returned future always carries a list. With no Supabase configuration it holds only
     * local entries and is already complete.
     */
    public CompletableFuture<List<PlayerIpRecord>> findAlts(String ipAddress) {
        if (ipAddress == null || ipAddress.isBlank()) {
            return CompletableFuture.completedFuture(Collections.emptyList());
        }

        List<PlayerIpRecord> localList = new ArrayList<>();
        // The matching entries are copied under the lock, so the async callback works on localList
        // and never touches the live map.
        synchronized (this) {
            Map<UUID, String> players = ipToPlayers.get(ipAddress);
            if (players != null) {
                // The local file stores no timestamps, so every local record gets the current time
                // as its last-seen value.
                long now = System.currentTimeMillis();
                for (Map.Entry<UUID, String> entry : players.entrySet()) {
                    localList.add(new PlayerIpRecord(entry.getKey(), entry.getValue(), ipAddress, now));
                }
            }
        }

        if (!plugin.isSupabaseConfigured()) {
            return CompletableFuture.completedFuture(localList);
        }

        String supabaseUrl = plugin.getConfig().getString("supabase.url", "").replaceAll("/+$", "");
        String supabaseAnonKey = plugin.getConfig().getString("supabase.anon-key", "");

        // This method only ever completes the future normally. Parse errors, non-200 replies,
        // network failures and build errors all fall back to localList.
        CompletableFuture<List<PlayerIpRecord>> future = new CompletableFuture<>();

        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(supabaseUrl + "/rest/v1/player_ips?ip_address=eq." + ipAddress))
                    .header("apikey", supabaseAnonKey)
                    .header("Authorization", "Bearer " + supabaseAnonKey)
                    .header("Accept", "application/json")
                    .GET()
                    .build();

            httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                    .thenAccept(response -> {
                        if (response.statusCode() == 200) {
                            try {
                                // The body must be a JSON array. Anything else throws, and the
                                // catch below returns only the local list.
                                JsonArray array = JsonParser.parseString(response.body()).getAsJsonArray();
                                Set<UUID> uniqueUuids = new HashSet<>();
                                List<PlayerIpRecord> mergedList = new ArrayList<>();

                                // Local entries go in first and claim their UUIDs. Example: local
                                // {A}, remote rows {A, B} gives [A with its local name, B from the
                                // remote row].
                                for (PlayerIpRecord localRec : localList) {
                                    uniqueUuids.add(localRec.getPlayerUuid());
                                    mergedList.add(localRec);
                                }

                                for (int i = 0; i < array.size(); i++) {
                                    JsonObject obj = array.get(i).getAsJsonObject();
                                    UUID uuid = UUID.fromString(obj.get("player_uuid").getAsString());
                                    String name = obj.get("player_name").getAsString();
                                    // A missing or JSON-null last_seen falls back to the current
                                    // time.
                                    String lastSeenStr = obj.has("last_seen") && !obj.get("last_seen").isJsonNull()
                                            ? obj.get("last_seen").getAsString()
                                            : Instant.now().toString();
                                    // If a single remote row fails to parse (bad UUID, missing
                                    // name, unparseable time), the whole remote result is dropped
                                    // and the caller gets localList.
                                    long lastSeen = Instant.parse(lastSeenStr).toEpochMilli();

                                    if (uniqueUuids.add(uuid)) {
                                        mergedList.add(new PlayerIpRecord(uuid, name, ipAddress, lastSeen));
                                    }
                                }
                                future.complete(mergedList);
                            } catch (Exception ex) {
                                plugin.getLogger().warning("Error parsing Supabase IP query response: " + ex.getMessage());
                                future.complete(localList);
                            }
                        } else {
                            future.complete(localList);
                        }
                    })
                    .exceptionally(ex -> {
                        // Runs when the HTTP call fails and also when the thenAccept stage throws.
                        plugin.getLogger().warning("Error querying Supabase player IPs: " + ex.getMessage());
                        future.complete(localList);
                        return null;
                    });
        } catch (Exception e) {
            plugin.getLogger().warning("Error starting Supabase player IP query: " + e.getMessage());
            future.complete(localList);
        }

        return future;
    }
}
