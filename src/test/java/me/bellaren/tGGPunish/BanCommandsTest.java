/*
 * Drives a scripted test server through the ban command and checks the lines each recipient sees,
 * with each line tagged by the recipient's name in brackets. Each test opens the server on a fresh
 * temporary folder inside try-with-resources, so the server is closed even when an assertion
 * fails.
 */
package me.bellaren.tGGPunish;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BanCommandsTest {
    /**
     * A new empty folder for each test, so the first ban is expected to get BAN-000001.
     */
    @TempDir
    Path folder;

    @Test
    void banWithReasonKeyKicksBroadcastsAndRefusesTheNextLogin() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            server.run("join Steve", "join Alex");
            String out = server.run("/ban Steve Cheating");
            assertTrue(out.contains("[Steve] kicked:"), out);
            assertTrue(out.contains("[Alex] Player Steve was banned by CONSOLE!"), out);
            assertTrue(out.contains("[console] Ban applied | Steve was banned for Cheating (BAN-000001)"), out);
            assertTrue(server.run("join Steve").contains("[Steve] login refused:"));
        }
    }

    @Test
    void anticheatBanIsNotBroadcast() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            server.run("join Steve", "join Alex");
            // The part after the slash picks a reason variant whose issuer shows as Anticheat and
            // which, as asserted below, is not announced to other players.
            String out = server.run("/ban Steve Cheating/Anticheat");
            assertTrue(out.contains("Issued by: Anticheat"), out);
            assertFalse(out.contains("[Alex] Player Steve was banned"), out);
        }
    }
}
