/*
 * Checks the three chat-wide staff controls (clearing, muting and slowing global chat) and how
 * each treats operators differently from ordinary players. Each test joins one normal player and
 * one operator, runs the control from the console, then sends chat through the "as" script lines
 * and checks which recipient tags appear.
 */
package me.bellaren.tGGPunish;

import static me.bellaren.tGGPunish.TestServer.count;
import static me.bellaren.tGGPunish.TestServer.has;
import static me.bellaren.tGGPunish.TestServer.lacks;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChatControlTest {
    @TempDir
    Path folder;

    @Test
    void clearChatSparesStaffUnlessAll() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            server.run("join Steve", "join Mod", "op Mod");
            String out = server.run("/clearchat spam");
            // A clear is expected to send exactly 100 blank lines to each affected player, and
            // none to the operator unless the all argument is given.
            assertEquals(100, count(out, "[Steve] \n"), out);
            assertEquals(0, count(out, "[Mod] \n"), out);
            has(out, "[Mod] Chat was cleared by CONSOLE. (Reason: spam)");
            out = server.run("/clearchat all");
            assertEquals(100, count(out, "[Mod] \n"), out);
            // With no reason argument the broadcast falls back to the default reason text.
            has(out, "[Steve] Chat was cleared by CONSOLE (Global for all). (Reason: No reason specified)");
        }
    }

    @Test
    void muteChatTogglesAndBlocksOnlyNonStaff() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            server.run("join Steve", "join Mod", "op Mod");
            has(server.run("/mutechat raid"), "[Steve] Global chat has been muted by CONSOLE. (Reason: raid)");
            // Steve is refused while Mod's message still reaches Steve, which shows that the mute
            // blocks only non-staff.
            String out = server.run("as Steve hi", "as Mod hello");
            has(out, "[Steve] Global chat is currently muted.", "[Steve] <Mod> hello");
            lacks(out, "<Steve> hi");
            has(server.run("/mutechat"), "[Steve] Global chat has been unmuted by CONSOLE.");
            has(server.run("as Steve hi"), "[Mod] <Steve> hi");
        }
    }

    @Test
    void slowmodeHoldsBackNonStaffUntilTurnedOff() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            server.run("join Steve", "join Mod", "op Mod");
            // A duration that does not parse is answered with the usage example.
            has(server.run("/slowmode soon"), "Invalid slowmode duration. Example: /slowmode 5s or /slowmode off");
            has(server.run("/slowmode 5s"), "[Steve] Global chat slowmode set to 5s by CONSOLE.");
            // Two quick messages from each player: Steve's second is held back with the 5s wait
            // notice, while both of Mod's get through.
            String out = server.run("as Steve one", "as Steve two", "as Mod a", "as Mod b");
            has(out, "[Mod] <Steve> one", "[Steve] Slowmode is active! Please wait 5s before sending another message.",
                    "[Steve] <Mod> b");
            lacks(out, "<Steve> two");
            has(server.run("/slowmode off"), "[Steve] Global chat slowmode disabled by CONSOLE.");
            has(server.run("as Steve two"), "[Mod] <Steve> two");
        }
    }
}
