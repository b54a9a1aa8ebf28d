/*
 * Checks the player command log in three ways: stored lookups for one player or for everyone, live
 * staff feeds filtered by player, and the timed save to command-logs.yml. Private messages are
 * listed as sender -> target with the full command line, and other commands with the sender only.
 */
package me.bellaren.tGGPunish;

import static me.bellaren.tGGPunish.TestServer.has;
import static me.bellaren.tGGPunish.TestServer.lacks;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandLogTest {
    @TempDir
    Path folder;

    @Test
    void messageAndCommandLookups() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            server.run("join Steve", "join Alex", "join Bob", "as Steve /msg Alex hi there", "as Alex /tell Bob yo",
                    "as Steve /spawn", "as Alex /r hi back");
            // Alex's list holds three entries: one received from Steve and two sent to Bob,
            // counting the /r reply, which is logged with Bob as its target.
            String out = server.run("/playermsgs Alex");
            has(out, "Private Messages | Alex (latest 3)", "| Steve -> Alex | /msg Alex hi there", "| Alex -> Bob | /tell Bob yo",
                    "| Alex -> Bob | /r hi back");
            out = server.run("/playermsgs Bob");
            has(out, "Bob (latest 2)");
            lacks(out, "hi there");
            // The trailing 1 limits the lookup to the latest entry, so only /spawn shows and the
            // earlier /msg is left out.
            out = server.run("/playercommands Steve 1");
            has(out, "Player Commands | Steve (latest 1)", "| Steve | /spawn");
            lacks(out, "/msg");
            // Across all players there are exactly three private messages, because /spawn is not
            // one of them.
            has(server.run("/allmsgs"), "All Private Messages | (latest 3)", "| Steve -> Alex | /msg Alex hi there");
            has(server.run("/playermsgs Nobody", "/playercommands Nobody"), "No logged private messages found for Nobody.",
                    "No logged commands found for Nobody.");
        }
    }

    @Test
    void liveFeedsFollowTheChosenPlayerUntilOff() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            server.run("join Steve", "join Alex", "join Mod", "op Mod");
            has(server.run("as Mod /livecommands Steve", "as Mod /livemsgs all"), "[Mod] Live commands enabled | Filter: steve",
                    "[Mod] Live messages enabled | Filter: all players");
            String out = server.run("as Steve /msg Alex hi", "as Alex /spawn", "as Alex /w Steve yo");
            has(out, "[Mod] [LiveCmd] ", "| Steve | /msg Alex hi", "[Mod] [LiveMsg] ", "| Steve -> Alex | /msg Alex hi",
                    "| Alex -> Steve | /w Steve yo");
            // Alex's /spawn must not appear in the command feed, because that feed follows Steve
            // only.
            lacks(out, "| Alex |");
            out = server.run("as Mod /livecommands off", "as Mod /livemsgs off", "as Steve /msg Alex again");
            has(out, "[Mod] Live commands disabled", "[Mod] Live messages disabled");
            lacks(out, "[Live");
        }
    }

    @Test
    void commandsAreSavedOnTheTimer() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            server.run("join Steve", "as Steve /spawn here");
            Path log = server.dataFolder().toPath().resolve("command-logs.yml");
            // At first the command is not yet in the file; the 11 second wait lets the save timer
            // write it.
            assertFalse(Files.readString(log).contains("/spawn here"));
            server.run("wait 11");
            has(Files.readString(log), "player-name: Steve", "command: /spawn here", "label: spawn");
        }
    }
}
