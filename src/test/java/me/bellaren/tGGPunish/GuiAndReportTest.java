/*
 * Checks the staff inventories for punishments and reports, the reload command, and the player
 * report flow. Inventories are checked through the opened-inventory and slot lines the script
 * server prints, and clicks are sent by slot number and mouse button. Report state is read back
 * from reports.yml after the server is closed.
 */
package me.bellaren.tGGPunish;

import static me.bellaren.tGGPunish.TestServer.has;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GuiAndReportTest {
    @TempDir
    Path folder;

    @Test
    void punishGuiListsActiveBansWithPagesAndMutes() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            // 46 silent bans are one more than the 45 entry slots (0 to 44) on a page, which
            // forces a second page.
            for (int i = 1; i <= 46; i++) {
                server.run("/ban P" + i + " Cheating -s");
            }
            server.run("/mute Alex Spam", "op Staff", "join Staff");
            String out = server.run("as Staff /punishgui");
            // Newest first: P46 sits in slot 0, and slot 45 on the first page stays empty.
            has(out, "opened inventory: Bans [1]", "slot 0: P46 | ID: BAN-000046 | Reason: Cheating | Staff: CONSOLE",
                    "slot 53: Next page");
            assertFalse(out.contains("slot 45:"), out);
            // Page 2 holds the one remaining ban, the oldest (P1), with the previous-page button
            // in slot 45.
            has(server.run("click Staff 53"), "Bans [2]", "slot 0: P1 | ID: BAN-000001", "slot 45: Previous page");
            out = server.run("as Staff /punishments mutes 1");
            // The mute gets 47 after 46 bans, so IDs count across all punishment types.
            has(out, "Mutes [1]", "slot 0: Alex | ID: MUTE-000047 | Reason: Spam");
            assertFalse(out.contains("slot 1:"), out);
        }
    }

    @Test
    void reloadMakesAReasonAddedOnDiskUsable() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            Path config = server.dataFolder().toPath().resolve("config.yml");
            // The new reason is written straight into the reasons section of config.yml on disk
            // before the reload.
            Files.writeString(config, Files.readString(config)
                    .replace("reasons:\n", "reasons:\n  Xray:\n    type: BAN\n    display: X-Ray Hacks\n"));
            has(server.run("/punishreload"), "reloaded | Configuration, punishments and chat filter were refreshed.");
            has(server.run("/ban Steve Xray"), "Steve was banned for X-Ray Hacks (BAN-000001)");
        }
    }

    @Test
    void anyPlayerReportsAndStaffAreAlerted() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            server.run("join Steve", "join Alex", "op Staff", "join Staff");
            String out = server.run("as Alex /report Steve flying around");
            has(out, "[Staff] [Report] Alex reported Steve for: flying around (ID: #1)",
                    "[Alex] Your report against Steve has been submitted. Thank you!");
            // Alex, who is not staff, does not get the staff alert.
            assertFalse(out.contains("[Alex] [Report]"), out);
            has(server.run("as Alex /report Nobody x", "as Alex /report Steve"),
                    "[Alex] Player Nobody is not online.", "[Alex] Usage: /report <player> <reason>");
            // reports.yml is read only after close; try-with-resources then closes the server a
            // second time.
            server.close();
            has(Files.readString(server.dataFolder().toPath().resolve("reports.yml")),
                    "reporter-name: Alex", "target-name: Steve", "reason: flying around", "status: OPEN");
        }
    }

    @Test
    void reportsGuiClaimsThenResolvesAndRefusesStaleClicks() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            server.run("join Steve", "join Alex", "op Staff", "join Staff", "op Mod", "join Mod", "as Alex /report Steve spam");
            server.run("as Staff /reports", "as Mod /reports");
            // A left-click claims the report, and the slot is redrawn with the CLAIMED status and
            // the claimer.
            has(server.run("click Staff 0 left"), "slot 0: Report #1 | Reporter: Alex | Target: Steve | Reason: spam",
                    "Status: CLAIMED | Claimed by: Staff");
            // Mod's inventory still shows the report, but a claimed report cannot be claimed by
            // someone else.
            has(server.run("click Mod 0 left"), "[Mod] Report #1 could not be claimed.");
            String out = server.run("click Staff 0 right");
            has(out, "[Staff] opened inventory: Reports [1]");
            assertFalse(out.contains("slot 0:"), out);
            // Mod's stale view still offers the resolved report, and resolving it again is
            // refused.
            has(server.run("click Mod 0 right"), "[Mod] Report #1 could not be resolved.");
            server.close();
            has(Files.readString(server.dataFolder().toPath().resolve("reports.yml")), "status: RESOLVED", "resolved-by: Staff");
        }
    }
}
