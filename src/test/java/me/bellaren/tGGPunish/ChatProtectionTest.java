/*
 * Checks how mutes, shadow mutes, the repeat-message guard and the chat filter catch a player's
 * text in chat, private messages, signs, books and anvil renames. Shadow-muted text is expected to
 * be echoed to its sender and to staff but not to other players. The last two tests follow a
 * filtered message into the flag file and into the review inventory, where clicks decide what
 * happens to it.
 */
package me.bellaren.tGGPunish;

import static me.bellaren.tGGPunish.TestServer.count;
import static me.bellaren.tGGPunish.TestServer.has;
import static me.bellaren.tGGPunish.TestServer.lacks;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChatProtectionTest {
    @TempDir
    Path folder;

    @Test
    void mutedPlayerCannotChatMessageSignWriteOrRename() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            server.run("join Steve", "join Alex", "/mute Steve Spam");
            String out = server.run("as Steve hi");
            // The notice carries the reason and the mute ID, which is MUTE-000001 because this is
            // the first punishment in the fresh folder.
            has(out, "[Steve] You are muted | Spam | MUTE-000001");
            lacks(out, "<Steve> hi");
            out = server.run("as Steve /msg Alex hi");
            has(out, "[Steve] You are muted | Spam");
            lacks(out, "Unknown command");
            has(server.run("sign Steve a|b", "book Steve T text", "anvil Steve Cool"),
                    "Steve sign cancelled", "Steve book cancelled", "Steve rename cancelled");
        }
    }

    @Test
    void shadowMutedPlayerIsHiddenFromOthersAndReportedToStaff() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            server.run("join Steve", "join Alex", "join Mod", "op Mod", "/shadowmute Steve Spam");
            String out = server.run("as Steve hello there", "as Steve /msg Alex secret",
                    "sign Steve x|y", "book Steve Title text", "anvil Steve Named");
            // The sender sees a chat line and a private-message echo as if they were delivered,
            // while Mod gets Shadow copies. Signs, books and renames are still cancelled.
            has(out, "[Steve]  | Steve » hello there", "[Mod] Shadow Chat | Steve » hello there",
                    "[Steve] [me -> Alex] secret", "[Mod] Shadow PM | Steve -> Alex » secret",
                    "[Mod] [Shadow Sign] Steve edited sign at world (0, 64, 0) » x | y", "Steve sign cancelled",
                    "[Mod] [Shadow Book] Steve wrote book 'Title' » text", "Steve book cancelled",
                    "[Mod] [Shadow Rename] Steve tried to rename NAME_TAG to 'Named' in anvil!", "Steve rename cancelled");
            // No line addressed to Alex may appear, so neither the chat nor the private message
            // reached him.
            lacks(out, "[Alex]", "Unknown command");
        }
    }

    @Test
    void repeatedMessageIsBlockedAndWarned() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            server.run("join Steve", "join Alex");
            // "Hello " with a capital letter and a trailing space counts as a repeat of hello.
            String out = server.run("as Steve hello", "as Steve Hello ");
            assertEquals(1, count(out, "[Alex] <Steve>"), out);
            has(out, "[Steve] Spam Warning | Please do not send the same message too close to each other!");
            // The blocked repeat also creates a warn record, which shows in the history as
            // WARN-000001.
            has(server.run("/history Steve"), "#WARN-000001 | Warn | Spamming the same message");
        }
    }

    @Test
    void filteredMessageIsBlockedFlaggedAndStaffAlerted() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            server.run("join Alex", "join Mod", "op Mod");
            String out = server.run("as Alex please join my server now");
            lacks(out, "<Alex>");
            has(out, "[Alex] Chat blocked | Rule: advertising | Action: queued for review",
                    "[Mod] ChatFilter | Alex matched advertising (plain) | please join my server now | queued for review | FLAG-000001");
            // The flag file is checked only after a 1 second wait.
            server.run("wait 1");
            has(Files.readString(server.dataFolder().toPath().resolve("chatfilter-flags.yml")),
                    "id: FLAG-000001", "message: please join my server now", "sample: join my server");
        }
    }

    @Test
    void chatReviewDismissesOnRightClickAndMutesOnLeftClick() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            // Both messages hit the filter, so the review inventory lists two flags; the second
            // one sits in slot 1.
            server.run("join Alex", "join Mod", "op Mod", "as Alex join my server", "as Alex join my server now");
            has(server.run("as Mod /chatreview"), "[Mod] opened inventory: Chat Review [1]",
                    "[Mod]   slot 1: Alex | Message: join my server now | Rule: advertising (plain)");
            // A right-click on slot 0 dismisses the first flag, so the second moves into slot 0
            // and Alex stays unmuted.
            String out = server.run("click Mod 0 right");
            has(out, "[Mod]   slot 0: Alex | Message: join my server now");
            lacks(out, "slot 1:");
            has(server.run("/checkban Alex"), "Mute: None");
            // A left-click on the remaining flag mutes Alex with the rule's reason and records the
            // flagged message as the trigger.
            lacks(server.run("click Mod 0 left"), "slot 0:");
            has(server.run("/checkban Alex"), "Mute: Advertising | MUTE-000001", "Triggered by: join my server now");
        }
    }
}
