/*
 * Tests AttemptTracker's lockout after repeated failures, its time window and its purge of expired
 * records. It also tests SignCompat's tag matching, line gathering and formatting removal on
 * hand-built signs. The sign helper backs getLines with the front array, and backs getSide with
 * the front and back arrays or an exception.
 */
package me.vallario.privatechest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import me.vallario.privatechest.util.AttemptTracker;
import me.vallario.privatechest.util.SignCompat;

import org.bukkit.Material;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.junit.jupiter.api.Test;

class UtilTest {

    private static final UUID PLAYER = UUID.randomUUID();

    @Test
    void repeatedFailuresLockOutUntilCleared() {
        // By the assertions below, the third failure locks the player out, and the lockout then
        // reports 30 seconds.
        AttemptTracker tracker = new AttemptTracker(3, 60, 30);
        assertFalse(tracker.recordFailure(PLAYER));
        assertFalse(tracker.recordFailure(PLAYER));
        assertEquals(0, tracker.getRemainingLockoutSeconds(PLAYER));
        assertTrue(tracker.recordFailure(PLAYER));
        // Read straight after the lockout begins, the whole 30 seconds is still reported.
        assertEquals(30, tracker.getRemainingLockoutSeconds(PLAYER));
        tracker.clear(PLAYER);
        assertEquals(0, tracker.getRemainingLockoutSeconds(PLAYER));
    }

    @Test
    void failuresOutsideTheWindowStartOverAndExpiredRecordsArePurged() throws Exception {
        // With a window and a lockout of one second each, the 1100 ms sleeps outlast both.
        AttemptTracker tracker = new AttemptTracker(2, 1, 1);
        UUID locked = UUID.randomUUID();
        assertFalse(tracker.recordFailure(PLAYER));
        Thread.sleep(1100);
        // The first failure fell outside the window, so this one counts as a first failure again
        // and does not lock.
        assertFalse(tracker.recordFailure(PLAYER));
        tracker.recordFailure(locked);
        assertTrue(tracker.recordFailure(locked));
        tracker.purgeExpired();
        // PLAYER's recent failure and locked's lockout are both still current, so both records
        // survive.
        assertEquals(2, tracker.size());
        Thread.sleep(1100);
        tracker.purgeExpired();
        // After another 1100 ms both records have expired and are dropped.
        assertEquals(0, tracker.size());
    }

    private static Sign sign(String[] front, String[] back, boolean sides) {
        return new Sign() {
            public String[] getLines() {
                return front;
            }

            public SignSide getSide(Side side) {
                if (!sides) {
                    // Passing false makes this sign behave as one without sides, so SignCompat
                    // must fall back to getLines.
                    throw new UnsupportedOperationException();
                }
                return () -> side == Side.FRONT ? front : back;
            }
        };
    }

    @Test
    void tagsAreFoundOnEitherSideIgnoringFormatting() {
        // The back line carries spaces, a section-sign code, an ampersand code and upper case, and
        // all of these must be ignored when matching.
        Sign sign = sign(new String[] {"", "", "", ""}, new String[] {"", " \u00a7l&a[PRIVATE] ", "", ""}, true);
        assertTrue(SignCompat.hasTag(sign, "[Private]"));
        assertFalse(SignCompat.hasTag(sign, "[Public]"));
        // Four front lines and four back lines give 8.
        assertEquals(8, SignCompat.getAllLines(sign).size());
        assertTrue(SignCompat.isSign(Material.OAK_HANGING_SIGN));
        assertFalse(SignCompat.isSign(Material.CHEST));
    }

    @Test
    void singleSidedSignsAndFormattingEdges() {
        Sign legacy = sign(new String[] {"[private]", "b"}, null, false);
        assertEquals(List.of("[private]", "b"), SignCompat.getAllLines(legacy));
        // The wanted tag is stripped too, so its &c does not stop the match.
        assertTrue(SignCompat.hasTag(legacy, "&c[Private]"));
        // "&4A&": &4 is removed and A is lowercased, while the trailing & has no code after it and
        // stays, giving "a&".
        assertEquals("a&", SignCompat.stripFormatting("&4A&"));
        // A null line is treated as an empty string rather than throwing.
        assertEquals("", SignCompat.stripFormatting(null));
    }
}
