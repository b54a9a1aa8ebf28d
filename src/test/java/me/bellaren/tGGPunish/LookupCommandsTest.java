/*
 * Checks the read-only lookup commands, the note and proof stores behind them, and tab completion.
 * Records are created with console commands in a fresh folder, so IDs count from 000001 across all
 * types and the expected IDs follow the order of the commands in each test.
 */
package me.bellaren.tGGPunish;

import static me.bellaren.tGGPunish.TestServer.has;
import static me.bellaren.tGGPunish.TestServer.lacks;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LookupCommandsTest {
    @TempDir
    Path folder;

    @Test
    void checkbanShowsOneRecordAndPinfoAPlayersStateWithNotes() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            server.run("/ban Steve Griefing", "/tempban Bob 1s x", "/mute Carl Spam", "/note add Carl toxic in chat");
            // The lookup ignores case: ban-000001 finds BAN-000001.
            has(server.run("/checkban ban-000001"), "Punishment Lookup | BAN-000001",
                    "Player: Steve | Type: Ban | Status: Active", "Reason: Griefing | Issued by: CONSOLE", "Expires: Permanent");
            has(server.run("/unban Steve", "/checkban BAN-000001"), "Status: Revoked", "Revoked by: CONSOLE | At: ", "Reason: Unbanned");
            // A 1 second tempban checked 1.5 seconds later shows as Expired, a status distinct
            // from Revoked.
            has(server.run("wait 1.5", "/checkban BAN-000002"), "Player: Bob | Type: Ban | Status: Expired");
            // Carl's mute is the third record overall, so its ID is MUTE-000003.
            has(server.run("/pinfo Carl"), "Punishment Check | Carl", "Ban: None", "Mute: Spam | MUTE-000003 | 29m",
                    "Shadowmute: None", "Freeze Status: No", "Notes (1):", "#1 [by CONSOLE]: toxic in chat");
        }
    }

    @Test
    void historyPagesWithPreviousAndNext() throws Exception {
        // A page size of 2 turns five warnings into three pages of 2, 2 and 1.
        try (TestServer server = new TestServer(folder, "punishment-system:\n  history-page-size: 2\n")) {
            server.run("/warn Dan a", "/warn Dan b", "/warn Dan c", "/warn Dan d", "/warn Dan e");
            String out = server.run("/history Dan");
            has(out, "Punishment History | Dan (Page 1 of 3)", "Page: [« Previous] 1/3 [Next »]");
            // Splitting on the Warn column gives one more piece than there are matches, hence the
            // minus one.
            assertEquals(2, out.split("\\| Warn \\|").length - 1, out);
            out = server.run("/history Dan 3");
            // The last page holds the oldest warning, so the history runs newest first.
            has(out, "(Page 3 of 3)", "#WARN-000001 | Warn | a | N/A");
            assertEquals(1, out.split("\\| Warn \\|").length - 1, out);
            // These are three distinct errors: a page past the end, zero, and a page that is not a
            // number.
            has(server.run("/history Dan 4", "/history Dan 0", "/history Dan x"), "Invalid page. Total pages: 3",
                    "Page number must be 1 or greater.", "Invalid page number: x");
        }
    }

    @Test
    void noteAddListRemoveClear() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            server.run("join Steve");
            has(server.run("/note add Steve griefed spawn", "/note add Steve alt of Bob", "/note list Steve"),
                    "Note #1 added for Steve: griefed spawn", "Note #2 added for Steve: alt of Bob",
                    "Staff Notes | Steve (2)", "#1 [", "] by CONSOLE: griefed spawn", "] by CONSOLE: alt of Bob");
            // The second removal of note 1 fails, so note 2 is not renumbered into its place; a
            // non-numeric ID gets its own error.
            has(server.run("/note remove Steve 1", "/note remove Steve 1", "/note remove Steve one"),
                    "Note #1 for Steve removed.", "Note #1 not found for Steve.", "Invalid note ID.");
            // Listing an unknown name is an error, while listing a known player with no notes is
            // not. Add without text prints the usage.
            has(server.run("/note clear Steve", "/note list Steve", "/note list Nobody", "/note add Steve"),
                    "Cleared 1 note(s) for Steve.", "No notes found for Steve.", "Unknown player Nobody.",
                    "Usage: /note add <player> <text...>");
            // A note for Ste is not matched to Steve, and a note added for Newbie before Newbie
            // ever joins is kept and shown after the join.
            server.run("/note add Ste partial name", "/note add Newbie seen before joining", "join Newbie");
            lacks(server.run("/note list Steve"), "partial name");
            has(server.run("/note list Newbie"), "Staff Notes | Newbie (1)", "by CONSOLE: seen before joining");
        }
    }

    @Test
    void proofAddRemoveList() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            server.run("/ban Steve Griefing");
            has(server.run("/proof add ban-000001 https://x.test/a.png).", "/proof add BAN-000001 imgur.com/b", "/proof list BAN-000001"),
                    "Proof added successfully to punishment BAN-000001.", "Proofs for punishment BAN-000001:",
                    "  1. https://x.test/a.png\n", "  2. https://imgur.com/b\n");
            has(server.run("/checkban BAN-000001"), "Proofs: [1] [2]");
            // Removal works by URL or by 1-based index: after the URL removal one proof is left,
            // index 1 removes it, and the third call finds nothing.
            has(server.run("/proof remove BAN-000001 https://imgur.com/b", "/proof remove BAN-000001 1", "/proof remove BAN-000001 1"),
                    "Proof removed successfully from punishment BAN-000001.",
                    "Proof not found by URL or index in punishment BAN-000001.");
            has(server.run("/proof list BAN-000001", "/proof list BAN-000009"),
                    "No proofs attached to punishment BAN-000001.", "No punishment record found with ID BAN-000009.");
        }
    }

    @Test
    void tabCompletesReasonsPunishedPlayersAndCategories() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            server.run("join Steve", "/ban Bob Griefing", "/mute Carl Spam", "/shadowmute Ed x");
            // Completion offers online names, the reasons that fit the command type, active ban
            // IDs and names for unban, and active mute and shadowmute IDs and names for unmute.
            // The typed prefix sp narrows the offend list to Spam.
            has(server.run("tab console ban St", "tab console ban Steve ", "tab console mute Steve ",
                            "tab console unban ", "tab console unmute ", "tab console offend Steve sp"),
                    "completions: Steve\n", "completions: Cheating, Cheating/Anticheat, Griefing\n",
                    "completions: Advertising, Spam\n", "completions: BAN-000001, Bob\n",
                    "completions: Carl, Ed, MUTE-000002, SHADOWMUTE-000003\n", "completions: Spam\n");
            server.run("/unban Bob");
            // Once a ban is revoked, it no longer appears in the unban completions.
            assertFalse(server.run("tab console unban ").contains("Bob"));
        }
    }
}
