/*
 * Checks the chat filter's three rule forms, the spam cooldown and the private-message block on a
 * muted player. Rules are passed to the server constructor as YAML text, and the expected output
 * names the rule form that matched in parentheses.
 */
package me.bellaren.tGGPunish;

import static me.bellaren.tGGPunish.TestServer.count;
import static me.bellaren.tGGPunish.TestServer.has;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChatFilterRulesTest {
    @TempDir
    Path folder;

    @Test
    void filterMatchesLookAlikesSpacedAndStretchedWords() throws Exception {
        // The inputs below pair one with each form: plain-regex against look-alike digits,
        // joined-regex against spaced letters and squeezed-regex against stretched letters.
        String rules = "chat-filter:\n  enabled: true\n  rules:\n    advertising:\n      plain-regex: ['join my server']\n"
                + "    spam:\n      joined-regex: ['spam']\n      squeezed-regex: ['idiot']\n";
        try (TestServer server = new TestServer(folder, rules)) {
            server.run("join Alex");
            String out = server.run("as Alex j0in my s3rv3r", "as Alex s p a m", "as Alex iiidiooot", "as Alex spammer");
            has(out, "matched advertising (plain) | j0in my s3rv3r", "matched spam (joined) | s p a m",
                    "matched spam (squeezed) | iiidiooot", "[Alex] <Alex> spammer");
            // Only the fourth line, spammer, is expected to pass, so exactly one of Alex's chat
            // lines appears.
            assertEquals(1, count(out, "[Alex] <Alex>"), out);
        }
    }

    @Test
    void onlyAnExplicitNodeBypassesTheFilter() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            server.run("join Mod", "op Mod");
            has(server.run("as Mod join my server"), "[Mod] Chat blocked | Rule: advertising");
            // Being an operator does not by itself skip the filter; the test passes only after
            // this explicit permission is set.
            server.run("perm Mod tggpunish.chatfilter.bypass true");
            has(server.run("as Mod join my server now"), "[Mod] <Mod> join my server now");
        }
    }

    @Test
    void spamCooldownCountsFromTheLastAcceptedMessage() throws Exception {
        try (TestServer server = new TestServer(folder, "anti-spam:\n  cooldown-seconds: 2\n")) {
            server.run("join Steve", "join Mod", "op Mod");
            // With a 2s cooldown, the hi at 1.2s is refused. The hi at 2.4s passes because the
            // count starts from the first accepted message at 0s; counted from the refused one it
            // would be only 1.2s. Mod's two back-to-back yo lines both pass.
            String out = server.run("as Steve hi", "wait 1.2", "as Steve hi", "wait 1.2", "as Steve hi", "as Mod yo", "as Mod yo");
            assertEquals(2, count(out, "[Mod] <Steve> hi"), out);
            assertEquals(1, count(out, "[Steve] Spam Warning"), out);
            assertEquals(2, count(out, "[Mod] <Mod> yo"), out);
        }
    }

    @Test
    void mutedPlayerIsStoppedOnlyForPrivateMessageAliasesWithArguments() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            server.run("join Steve", "join Alex", "/mute Steve Spam");
            // Only the counts are asserted: two of these lines are stopped by the mute and two
            // reach Unknown command, among them the bare /msg with no arguments.
            String out = server.run("as Steve /MINECRAFT:TELL Alex hi", "as Steve /r hi", "as Steve /msg", "as Steve /message Alex hi");
            assertEquals(2, count(out, "[Steve] You are muted"), out);
            assertEquals(2, count(out, "[Steve] Unknown command"), out);
        }
    }
}
