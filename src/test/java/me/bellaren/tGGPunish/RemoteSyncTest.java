/*
 * Checks what the plug-in sends outside the server: LuckPerms group changes for mutes, broadcasts
 * to the Discord bot endpoint, and rows in Supabase tables. Before each test, a local Supabase
 * endpoint and a bot endpoint start on free ports. remote() points the plug-in's config at both,
 * using a chosen anon key. Other tests push local records up, pull remote ones into a second data
 * folder, and wipe both sides.
 */
package me.bellaren.tGGPunish;

import static me.bellaren.tGGPunish.TestServer.has;
import static me.bellaren.tGGPunish.TestServer.lacks;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.discord.DiscordBotStandIn;
import standin.supabase.SupabaseStandIn;

class RemoteSyncTest {
    @TempDir
    Path folder;
    SupabaseStandIn db;
    DiscordBotStandIn bot;

    @BeforeEach
    void start() throws Exception {
        db = SupabaseStandIn.start(0, "test-key");
        bot = DiscordBotStandIn.start(0);
    }

    @AfterEach
    void stop() {
        db.stop();
        bot.stop();
    }

    private String remote(String key) {
        return "supabase:\n  url: http://127.0.0.1:" + db.port() + "\n  anon-key: " + key
                + "\ndiscord:\n  bot-url: http://127.0.0.1:" + bot.port() + "\n";
    }

    @Test
    void muteGroupFollowsMutesAndTheirExpiry() throws Exception {
        String yaml = "mute-group-sync:\n  enabled: true\n  reconcile-interval-ticks: 20\n";
        try (TestServer server = new TestServer(folder, yaml)) {
            // The mute group is named mutet. The short waits give the group change time to land
            // before lp is checked.
            server.run("/mute Bob Spam", "wait 0.5");
            has(server.run("lp Bob"), "Bob groups: default, mutet");
            server.run("/unmute Bob", "wait 0.5");
            assertFalse(server.run("lp Bob").contains("mutet"));
            server.run("/tempmute Bob 1s Spamming", "wait 0.5");
            has(server.run("lp Bob"), "mutet");
            // The 1s tempmute expires, and the reconcile run, every 20 ticks here, drops the group
            // within the 2.5 second wait.
            server.run("wait 2.5");
            assertFalse(server.run("lp Bob").contains("mutet"));
        }
    }

    @Test
    void botAndSupabaseReceiveWhatHappens() throws Exception {
        // A threshold of 2 makes the two Speed flags below enough for a SUSPECT broadcast.
        try (TestServer server = new TestServer(folder, remote("test-key") + "vulcan:\n  suspicion-threshold: 2\n")) {
            // Alt joins from banned Main's address, which gives the ALT_ALERT; the as prefix runs
            // /report as player Alt.
            server.run("join Main 10.0.0.5", "/ban Main Cheating", "join Alt 10.0.0.5", "/warn Bob late",
                    "as Alt /report Alt testing", "flag Alt Speed", "flag Alt Speed", "/unban Main", "wait 1");
            String sent = bot.received().toString();
            has(sent, "\"type\":\"BAN\",\"playerUuid\"", "\"type\":\"UNBAN\"", "\"type\":\"WARN\"", "\"type\":\"REPORT\"",
                    "\"type\":\"ALT_ALERT\",\"playerUuid\"", "\"type\":\"SUSPECT\"");
            has(db.rows("punishments"), "\"id\":\"BAN-000001\"", "\"type\":\"UNBAN\"");
            has(db.rows("pending_warnings"), "\"reason\":\"late\"");
            has(db.rows("player_ips"), "\"player_name\":\"Alt\",\"ip_address\":\"10.0.0.5\"");
            has(db.rows("reports"), "\"reporter_name\":\"Alt\"", "\"status\":\"OPEN\"");
            // The warning is also stored in pending_warnings, yet Bob must receive it exactly once
            // when he joins.
            assertEquals(1, TestServer.count(server.run("join Bob", "wait 3"), "• late (By: CONSOLE)"));
        }
    }

    @Test
    void migratePushesLocalRecordsAndPullReplacesLocalOnes() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            // This data folder gets two bans, one of them revoked; the other folder below gets
            // only a mute.
            server.run("/ban Steve Cheating", "/ban Carl Cheating", "/unban Carl");
        }
        Path other = folder.resolve("other");
        try (TestServer server = new TestServer(other)) {
            server.run("/mute Alex Spam");
        }
        try (TestServer server = new TestServer(folder, remote("test-key"))) {
            has(server.run("/punishmigrate", "wait 1"), "Migration completed! | 2 successfully uploaded, 0 failed.");
            has(db.rows("punishments"), "\"id\":\"BAN-000001\"", "\"player_name\":\"Steve\"");
        }
        try (TestServer server = new TestServer(other, remote("test-key"))) {
            has(server.run("/punishpull", "wait 1"), "Pull completed! | 2 punishments imported, 1 revocations applied.");
            // The pull replaces the other folder's records. Steve's ban now refuses him and Carl's
            // revoked ban does not, while Alex's local mute is gone, so unmuting him finds none
            // active.
            String out = server.run("join Steve", "/unmute Alex", "join Carl");
            has(out, "[Steve] login refused:", "No active");
            lacks(out, "[Carl] login refused:");
        }
    }

    @Test
    void pullKeepsTheNewestBanOfAReplacedLadderActive() throws Exception {
        try (TestServer server = new TestServer(folder, remote("test-key"))) {
            // Three Cheating offenses escalate to three bans. After they are pulled back, the two
            // older bans are revoked and only BAN-000003 stays active.
            server.run("/offend Hal Cheating", "/offend Hal Cheating", "/offend Hal Cheating", "/punishmigrate", "wait 1");
            has(server.run("/punishpull", "wait 1", "/checkban Hal"), "2 revocations applied.", "Ban: Cheating | BAN-000003 | Permanent");
        }
    }

    @Test
    void clearDbWipesLocalAndRemoteHistory() throws Exception {
        try (TestServer server = new TestServer(folder, remote("test-key"))) {
            server.run("/ban Steve Cheating", "/warn Bob late", "wait 1");
            has(server.run("/punishcleardb", "wait 1"), "Local database has been cleared and reset!",
                    "Successfully wiped punishments from Supabase.", "Successfully wiped pending warnings from Supabase.");
            // Both remote tables end up empty, and the cleared local ban no longer refuses Steve.
            assertEquals(0, db.rows("punishments").size() + db.rows("pending_warnings").size());
            assertFalse(server.run("join Steve").contains("login refused"));
        }
    }

    @Test
    void placeholderKeyMeansSupabaseIsNotConfigured() throws Exception {
        db.stop();
        // The endpoint is restarted to accept this exact key, so the failure comes from the
        // plug-in's own check, not from a refused request.
        db = SupabaseStandIn.start(0, "YOUR_ANON_KEY_HERE");
        try (TestServer server = new TestServer(folder, remote("YOUR_ANON_KEY_HERE"))) {
            has(server.run("/ban Steve Cheating", "/punishmigrate", "wait 1"), "Migration failed: Supabase is not configured!");
            assertTrue(db.rows("punishments").isEmpty());
        }
    }
}
