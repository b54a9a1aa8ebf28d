/*
 * Checks the freeze command: how it toggles, what a frozen player may still do, and the automatic
 * ban when a frozen player leaves. Each freeze reaches the target as a title and a message, and
 * reaches operators as a staff notice.
 */
package me.bellaren.tGGPunish;

import static me.bellaren.tGGPunish.TestServer.count;
import static me.bellaren.tGGPunish.TestServer.has;
import static me.bellaren.tGGPunish.TestServer.lacks;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FreezeTest {
    @TempDir
    Path folder;

    @Test
    void freezeTogglesAndUnfreezeNeedsAFrozenPlayer() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            server.run("join Steve", "join Mod", "op Mod");
            has(server.run("/freeze Steve xray"), "[Steve] title: YOU HAVE BEEN FROZEN! / Please join support immediately (Discord/TS)",
                    "[Steve] You were frozen by CONSOLE! Reason: xray",
                    "[Mod] CONSOLE froze player Steve. (Reason: xray)");
            // Running freeze again on a frozen player unfreezes them and clears the title.
            has(server.run("/freeze Steve"), "[Steve] title cleared", "[Steve] You have been unfrozen.",
                    "[Mod] CONSOLE unfroze player Steve.");
            has(server.run("/unfreeze Steve"), "[console] Player Steve is not frozen.");
            // After this pair the player is unfrozen, so a move is no longer cancelled.
            has(server.run("/freeze Steve", "/unfreeze Steve"), "[Steve] You have been unfrozen.");
            lacks(server.run("move Steve"), "cancelled");
        }
    }

    @Test
    void frozenPlayerCanOnlyAppealAndKeepsSeeingTheTitle() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            server.run("join Steve", "join Alex", "/freeze Steve");
            String out = server.run("as Steve hi", "as Steve /report Alex x", "as Steve /appeal", "as Steve /HelpOp pls",
                    "move Steve", "break Steve", "place Steve", "damage Steve", "damage Alex Steve", "drop Steve", "pickup Steve");
            // Damage is cancelled both for Steve's own damage and for Alex damaging Steve.
            has(out, "[Steve] You are frozen and cannot use chat.",
                    "[Steve] You are frozen! Commands are disabled while frozen.", "Steve move cancelled",
                    "Steve break cancelled", "Steve place cancelled", "Steve damage cancelled", "Alex damage cancelled",
                    "Steve drop cancelled", "Steve pickup cancelled");
            // Exactly two Unknown command lines: /appeal and the mixed-case /HelpOp get past the
            // freeze, while chat and /report are refused.
            assertEquals(2, count(out, "[Steve] Unknown command"), out);
            lacks(out, "<Steve> hi", "reported");
            // After 3 seconds the title and action bar appear again.
            has(server.run("wait 3"), "[Steve] title: YOU HAVE BEEN FROZEN!", "[Steve] actionbar: FROZEN | Report to support immediately!");
        }
    }

    @Test
    void quittingWhileFrozenBansAutomatically() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            server.run("join Steve", "join Mod", "op Mod", "/freeze Steve");
            has(server.run("quit Steve"), "[Mod] [FREEZE-LOG] Steve left the server while frozen!",
                    "[Mod] Player Steve was banned by CONSOLE!");
            // The automatic ban has its own reason and is temporary, and its remaining time is
            // expected to read 13d 23h.
            has(server.run("/checkban Steve"), "Ban: Freeze-Log / Support Refusal | BAN-000001 | 13d 23h");
            has(server.run("join Steve"), "[Steve] login refused");
        }
    }
}
