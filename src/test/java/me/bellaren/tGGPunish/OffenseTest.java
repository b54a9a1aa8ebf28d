/*
 * Drives /offend through a test server to check that each category climbs its own punishment
 * ladder: Spam goes from a warning to a timed mute to a 2h mute, and a third Cheating offense ends
 * in a permanent ban. The second test sets the reset window to zero days, so earlier offenses stop
 * counting.
 */
package me.bellaren.tGGPunish;

import static me.bellaren.tGGPunish.TestServer.has;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OffenseTest {
    @TempDir
    Path folder;

    @Test
    void offendClimbsTheLadderOfTheCategory() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            server.run("join Steve");
            // Lower-case spam still matches the Spam category, and one ID counter, starting at 1,
            // is shared by every punishment type.
            has(server.run("/offend Steve spam"), "[Steve] Warning | Spam | From: CONSOLE",
                    "Offense warning sent | Steve was warned for Spam (WARN-000001)");
            has(server.run("/offend Steve Spam", "/check Steve"), "Offense mute applied | Steve is muted for ",
                    "Mute: Spam | MUTE-000002 | 29m");
            has(server.run("/offend Steve Spam", "/check Steve"), "Offense mute applied | Steve is muted for 2h",
                    "Mute: Spam | MUTE-000003 | 2h");
            // The whole rest of the line is read as the category, so an unknown two-word name is
            // echoed back in full.
            has(server.run("/offend Steve Cheating", "/offend Steve Nonsense here"),
                    "Offense ban applied | Steve was banned for Cheating (BAN-000004)",
                    "Error: Unknown offense category: Nonsense here");
            // The two Cheating offenses here take IDs 5 and 6, and the later one is permanent.
            has(server.run("/offend Steve Cheating", "/offend Steve Cheating", "/check Steve"), "Ban: Cheating | BAN-000006 | Permanent");
        }
    }

    @Test
    void offenseLadderStartsOverAfterTheResetWindow() throws Exception {
        try (TestServer server = new TestServer(folder, "punishment-system:\n  reset-timer-days: 0\n")) {
            String out = server.run("/offend Bob Spam", "/offend Bob Spam");
            has(out, "Bob was warned for Spam (WARN-000001)", "Bob was warned for Spam (WARN-000002)");
            assertFalse(out.contains("Offense mute"), out);
        }
    }
}
