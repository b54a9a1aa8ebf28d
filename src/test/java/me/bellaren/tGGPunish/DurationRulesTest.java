/*
 * Unit-tests the duration parser and the expiry rules directly, with no server, using
 * PunishmentRecord instances built in the test. Expiries are absolute millisecond times and -1
 * means permanent. The mute variant can add new time onto an active temporary mute.
 */
package me.bellaren.tGGPunish;

import static me.bellaren.tGGPunish.service.DurationParser.parseDurationMillis;
import static me.bellaren.tGGPunish.service.DurationParser.resolveExpiry;
import static me.bellaren.tGGPunish.service.DurationParser.resolveMuteExpiry;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import me.bellaren.tGGPunish.model.PunishmentRecord;
import me.bellaren.tGGPunish.model.PunishmentType;

import org.junit.jupiter.api.Test;

class DurationRulesTest {
    private static final long H = 3_600_000L;

    private static PunishmentRecord mute(long expiresAt, long revokedAt) {
        return new PunishmentRecord("MUTE-1", PunishmentType.MUTE, UUID.randomUUID(), "Carl", "CONSOLE", "CONSOLE",
                "x", "x", "", 0L, expiresAt, revokedAt, "", "", false, List.of());
    }

    @Test
    void parsesUnitsAndSumsAndRejectsBadInput() {
        // 1d 12h is 36 hours, and 36 × 3,600,000 = 129,600,000 ms. Spaced and run-together parts
        // are both summed, and W is read as weeks.
        assertEquals(129_600_000L, parseDurationMillis("1d 12h"));
        assertEquals(604_800_000L + 2 * 86_400_000L + 3 * H + 240_000L + 5_000L, parseDurationMillis("1W2d3h4m5s"));
        for (String bad : List.of("", "10", "0m", "5x", "1h30", "-1h", "1y")) {
            assertThrows(IllegalArgumentException.class, () -> parseDurationMillis(bad), bad);
        }
        assertEquals(-1L, resolveExpiry(" Perm ", null, 1000L));
        assertEquals(-1L, resolveMuteExpiry("permanent", null, 1000L));
        assertEquals(1000L + H, resolveExpiry("1h", mute(1000L + 5 * H, -1), 1000L));
    }

    @Test
    void muteExpiryStacksOnAnActiveTemporaryMuteOnly() {
        long now = 10 * H;
        assertEquals(now + 2 * H, resolveMuteExpiry("2h", null, now));
        // An active mute that ends in 1 hour gets the 2 hours added to its end: 10h + 1h + 2h.
        assertEquals(now + 3 * H, resolveMuteExpiry("2h", mute(now + H, -1), now));
        assertEquals(now + 2 * H, resolveMuteExpiry("2h", mute(now - 1, -1), now));
        assertEquals(now + 2 * H, resolveMuteExpiry("2h", mute(now + H, now - 1), now));
        // A permanent mute stays permanent even when a shorter time is given.
        assertEquals(-1L, resolveMuteExpiry("30m", mute(-1, -1), now));
        // The double phrase doubles the time left on the active mute, so 1 hour left becomes an
        // end 2 hours from now. Case does not matter, and resolveExpiry accepts the phrase too.
        assertEquals(now + 2 * H, resolveMuteExpiry("double current mute", mute(now + H, -1), now));
        assertEquals(now + 2 * H, resolveExpiry("Double Current Mute", mute(now + H, -1), now));
        // With no record, a mute ending exactly now, or a revoked permanent mute, there is nothing
        // to double, so both methods throw.
        for (PunishmentRecord none : new PunishmentRecord[] {null, mute(now, -1), mute(-1, now - 1)}) {
            assertThrows(IllegalArgumentException.class, () -> resolveMuteExpiry("double current mute", none, now));
            assertThrows(IllegalArgumentException.class, () -> resolveExpiry("double current mute", none, now));
        }
    }

    @Test
    void recordIsActiveUntilExpiredAtItsEndOrRevoked() {
        assertTrue(mute(1000L, -1).isActive(999L));
        // The end time is exclusive: the mute is active at 999 but no longer at 1000.
        assertFalse(mute(1000L, -1).isActive(1000L));
        assertTrue(mute(-1, 0).isActive(Long.MAX_VALUE));
        PunishmentRecord revoked = mute(-1, -1);
        revoked.revoke("Alex", "Unmuted", 5L);
        assertFalse(revoked.isActive(1L));
        assertTrue(revoked.isRevoked());
    }
}
