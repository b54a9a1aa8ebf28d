/*
 * Checks the per-player suspect score, the suspicion and alt alerts sent only to staff, and what a
 * join records and delivers. Scores appear in the Suspects inventory that /sus or /suspects opens,
 * one slot per suspect. In these cases a kick adds 20, whether by /kick or by the server itself,
 * and a flag adds 1.
 */
package me.bellaren.tGGPunish;

import static me.bellaren.tGGPunish.TestServer.has;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SuspicionTest {
    @TempDir
    Path folder;

    @Test
    void oneFlagAndTwoSlashKicksScore41() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            server.run("op Staff", "join Staff", "join Steve", "flag Steve Speed", "/kick Steve a", "join Steve", "/kick Steve b");
            // 41 is one flag at 1 plus two kicks at 20, and the title counts one suspect.
            has(server.run("as Staff /sus"), "opened inventory: Suspects [1]",
                    "slot 0: Steve | Score: 41 | Flags: Speed 1 | Kicks: 2");
        }
    }

    @Test
    void otherKickCountsAndAClickResetsTheSuspect() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            server.run("op Staff", "join Staff", "join Bob", "kick Bob Timed out");
            has(server.run("as Staff /suspects"), "slot 0: Bob | Score: 20 | Flags: none | Kicks: 1");
            // Clicking the suspect's slot resets both the score and the kick count to zero.
            has(server.run("click Staff 0"), "slot 0: Bob | Score: 0 | Flags: none | Kicks: 0");
        }
    }

    @Test
    void flagsCrossingTheThresholdAlertStaffOncePerCooldown() throws Exception {
        try (TestServer server = new TestServer(folder, "vulcan:\n  suspicion-threshold: 3\n")) {
            server.run("op Staff", "join Staff", "join Steve");
            // At threshold 3, the first two flags score 2 and stay quiet; the third crosses it and
            // alerts only the op.
            assertFalse(server.run("flag Steve Speed", "flag Steve Fly").contains("Sus Detector"));
            String out = server.run("flag Steve Speed");
            has(out, "[Staff] [Sus Detector] Steve has crossed the suspicion threshold! (Score: 3)");
            assertFalse(out.contains("[Steve] [Sus"), out);
            // A fourth flag straight after raises no second alert within the cooldown.
            assertFalse(server.run("flag Steve Fly").contains("Sus Detector"));
        }
    }

    @Test
    void joinDeliversWarningsRecordsTheIpAndAlertsOnABannedAlt() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            server.run("op Staff", "join Staff", "/warn Bob be nice");
            has(server.run("join Bob", "wait 2.5"), "[Bob]  • be nice (By: CONSOLE)");
            server.run("join Main 10.0.0.5", "/ban Main Cheating");
            String out = server.run("join Alt 10.0.0.5", "wait 0.5");
            // The queued warning used sequence number 1, so Main's ban is BAN-000002, and only the
            // op Staff gets the alert.
            has(out, "[Staff] [Alt Detector] Alt joined from the same IP as banned player Main! (Ban ID: BAN-000002, Reason: Cheating)");
            assertFalse(out.contains("[Alt] [Alt Detector]"), out);
            assertFalse(server.run("quit Bob", "join Bob", "wait 2.5").contains("be nice"));
            // The file is read after the server has stopped, and it lists the shared address with
            // both names.
            server.close();
            has(Files.readString(server.dataFolder().toPath().resolve("player_ips.yml")), "name: 10.0.0.5", ": Main", ": Alt");
        }
    }
}
