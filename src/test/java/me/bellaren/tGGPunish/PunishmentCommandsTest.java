/*
 * Checks the console-run punishment commands end to end: each reply, what the target and other
 * players are sent, and what /check, /history and later joins report. Every test starts a fresh
 * server in its own temporary folder, so IDs restart at 000001. A line starting with a bracketed
 * name is what that receiver was sent. /check shows the remaining time rounded down to whole
 * minutes, so a fresh timed punishment reads one minute short.
 */
package me.bellaren.tGGPunish;

import static me.bellaren.tGGPunish.TestServer.has;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PunishmentCommandsTest {
    @TempDir
    Path folder;

    @Test
    void customBanIsPermanentAndSilentBanOnlyAlertsStaff() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            server.run("join Steve", "join Alex", "join Bob", "op Alex");
            // Calls without a reason, including one that has only the -s flag, are expected to
            // produce the usage line.
            has(server.run("/ban Steve", "/ban Steve -s"), "Usage: /ban <player> <reason> [-s]");
            String out = server.run("/ban Steve Griefing again");
            // Without -s, the banned player sees the duration, and a non-op player such as Bob
            // gets the public announcement.
            has(out, "[Steve] Duration: Permanent", "[Bob] Player Steve was banned by CONSOLE!",
                    "Ban applied | Steve was banned for Griefing again (BAN-000001)");
            // Steve is unbanned and rejoins, so the silent ban below finds him online and kicks
            // him.
            server.run("/unban Steve", "join Steve");
            out = server.run("/ban Steve Griefing -s");
            has(out, "[Steve] kicked:", "[Alex] Silent Alert | CONSOLE punished Steve | Type: Ban | Reason: Griefing",
                    "[console] Silent Alert");
            // A silent ban reaches only ops and the console: there is no public broadcast and
            // nothing for Bob.
            assertFalse(out.contains("PLAYER BANNED") || out.contains("[Bob]"), out);
        }
    }

    @Test
    void tempbanRejectsBadDurationAndBansForTheGivenTime() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            String out = server.run("/tempban Bob 5x spam", "/tempban Bob 0m spam");
            // Splitting into three pieces means the error line appears twice, once each for 5x and
            // for 0m.
            assertTrue(out.split("Error: Invalid duration. Use values like 30m, 6h, 7d or 1d12h.").length == 3, out);
            // 1d12h is 36 hours; read a moment later it shows as 1d 11h 59m, and the reason keeps
            // both words.
            has(server.run("/tempban Bob 1d12h spam bots", "/check Bob"),
                    "Temporary ban applied | Bob is suspended for 1d", "Ban: spam bots | BAN-000001 | 1d 11h 59m");
        }
    }

    @Test
    void muteByKeyOrCustomAndTempmuteStacks() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            // Spam matches a configured reason key, so the mute takes that key's timed length
            // instead of being permanent.
            has(server.run("/mute Carl Spam", "/check Carl"), "Mute applied | Carl was muted for Spam (MUTE-000001)",
                    "Mute: Spam | MUTE-000001 | 29m");
            // Spam again matches no key, so that mute is permanent. A tempmute on a permanently
            // muted player stays Permanent but records its own reason and ID.
            has(server.run("/mute Carl Spam again", "/tempmute Carl 10m more", "/check Carl"),
                    "Carl was muted for Spam again (MUTE-000002)", "Carl is muted for Permanent | more",
                    "Mute: more | MUTE-000003 | Permanent");
            // Timed mutes add up: 1h plus 30m makes 1h 30m, shown as 1h 29m.
            has(server.run("/tempmute Dan 1h spam", "/tempmute Dan 30m spam"), "Dan is muted for 1h 29m");
        }
    }

    @Test
    void shadowmuteAndTempshadowmute() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            // A shadowmute is kept apart from normal mutes, so /check still reports Mute: None.
            has(server.run("/shadowmute Ed flooding chat", "/check Ed"),
                    "Shadowmute applied | Ed was shadowmuted for flooding chat (SHADOWMUTE-000001)",
                    "Mute: None", "Shadowmute: flooding chat | SHADOWMUTE-000001 | Permanent");
            has(server.run("/tempshadowmute Ed 2h bad", "/check Ed"),
                    "Temporary shadowmute applied | Ed is shadowmuted for ", "Shadowmute: bad | SHADOWMUTE-000002 | 1h 59m");
        }
    }

    @Test
    void unbanAndUnmuteByNameOrIdRevokeOnce() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            server.run("/ban Steve Griefing", "/mute Carl Spam", "/shadowmute Ed x");
            has(server.run("/unban Steve", "/unban Steve"), "Ban removed | Steve (BAN-000001)", "No active ban found for Steve.");
            assertFalse(server.run("join Steve").contains("login refused"));
            // Mute IDs match case-insensitively, and a revoked ID is not found a second time.
            // /unmute by name also lifts a shadowmute.
            has(server.run("/unmute mute-000002", "/unmute MUTE-000002", "/unmute Ed", "/unmute Nobody"),
                    "Mute removed | Carl (MUTE-000002)", "No active mute found for MUTE-000002.",
                    "Mute removed | Ed (SHADOWMUTE-000003)", "No active mute found for Nobody.");
        }
    }

    @Test
    void warnOnlineNowAndOfflineOnNextJoinOnce() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            server.run("join Alex");
            has(server.run("/warn Alex be nice"), "[Alex] Warning | be nice | From: CONSOLE",
                    "Warning sent | Alex was warned for be nice");
            has(server.run("/warn Frank no caps"), "Offline Warning Queued | Frank will be warned on next join for no caps");
            // The offline warning is not shown at the moment of joining; it arrives only after a
            // delay, here within 3 seconds.
            assertFalse(server.run("join Frank").contains("OFFLINE WARNINGS"));
            has(server.run("wait 3"), "[Frank] ⚠️ OFFLINE WARNINGS", "[Frank]  • no caps (By: CONSOLE)");
            // Once delivered, the warning is not repeated on a later join, yet /history still
            // lists it as a Warn.
            assertFalse(server.run("quit Frank", "join Frank", "wait 3").contains("OFFLINE WARNINGS"));
            has(server.run("/history Frank"), "| Warn | no caps |");
        }
    }

    @Test
    void kickNeedsAnOnlinePlayer() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            server.run("join Alex");
            has(server.run("/kick Frank bye"), "Player Frank must be online.");
            has(server.run("/kick Alex go away"), "[Alex] You were kicked", "[Alex] Reason: go away",
                    "[server] Alex left the game", "Player kicked | Alex was kicked for go away");
        }
    }

    @Test
    void silentFlagCountsOnlyAsTheLastArgument() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            // Here -s sits in the middle of the reason, so it stays part of the reason text and no
            // silent alert is sent.
            String out = server.run("/mute Carl spam -s loud");
            has(out, "Carl was muted for spam -s loud");
            assertFalse(out.contains("Silent Alert"), out);
            // --silent works like -s, and warn accepts the flag too.
            has(server.run("/mute Carl rude --silent", "/warn Carl x -s"),
                    "Silent Alert | CONSOLE punished Carl | Type: Mute | Reason: rude",
                    "Silent Alert | CONSOLE punished Carl | Type: Warn | Reason: x");
        }
    }

    @Test
    void usageAndErrorReplies() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            has(server.run("/tempban Bob 1d", "/mute Bob", "/tempmute Bob 1h", "/shadowmute Bob", "/tempshadowmute Bob 1h",
                            "/unban", "/unmute a b", "/warn Bob", "/kick Bob", "/checkban", "/history", "/offend Bob"),
                    "Usage: /tempban <player> <duration> <reason> [-s]", "Usage: /mute <player> <reason> [-s]",
                    "Usage: /tempmute <player> <duration> <reason> [-s]", "Usage: /shadowmute <player> <reason> [-s]",
                    "Usage: /tempshadowmute <player> <duration> <reason> [-s]", "Usage: /unban <player|id>",
                    "Usage: /unmute <player|id>", "Usage: /warn <player> <reason> [-s]", "Usage: /kick <player> <reason> [-s]",
                    "Usage: /checkban <player|id>", "Usage: /history <player> [page]", "Usage: /offend <player> <reason> [-s]");
            // 1h30 is rejected because its trailing 30 carries no unit. Unknown players get
            // separate replies from checkban and from history.
            has(server.run("/tempmute Bob 1h30 x", "/checkban Nobody", "/history Nobody"),
                    "Error: Invalid duration.", "No known punishment data for Nobody.", "No punishment history found for Nobody.");
        }
    }
}
