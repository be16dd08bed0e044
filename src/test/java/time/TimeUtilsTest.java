/*
 * Checks TimeUtils text conversion of timestamps and its day arithmetic. Unreadable or null text
 * parses to the UNSET marker, and formatting UNSET gives null. The day helpers are tested on a
 * time before the epoch.
 */
package time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimeUtilsTest {

    @Test
    public void timestampsRoundTripAndUnreadableTextIsUnset() {
        long t = 1714566600000L; // 2024-05-01T12:30:00Z
        assertEquals("2024-05-01T12:30:00Z", TimeUtils.formatTime(t));
        assertEquals(t, TimeUtils.parseTime("2024-05-01T12:30:00Z"));
        // The .250 fraction adds 250 milliseconds to the parsed time.
        assertEquals(t + 250, TimeUtils.parseTime("2024-05-01T12:30:00.250Z"));
        assertTrue(TimeUtils.isUnset(TimeUtils.parseTime("yesterday")));
        assertTrue(TimeUtils.isUnset(TimeUtils.parseTime(null)));
        assertNull(TimeUtils.formatTime(TimeUtils.UNSET));
    }

    @Test
    public void dayArithmeticHoldsBeforeTheEpochToo() {
        // -3 * 3600000 = -10800000 ms, three hours before the epoch. The day start rounds down to
        // -DAY_MS rather than toward zero, which leaves 21 hours into that day.
        long t = -3 * 3600000L; // 1969-12-31T21:00Z
        assertEquals(-TimeUtils.DAY_MS, TimeUtils.getDayStart(t));
        assertEquals(21f, TimeUtils.getHoursOfDay(t), 0f);
        assertEquals(-1, TimeUtils.compareDays(t, 0));
        // Six hours at a +3 offset gives 3 hours: toGmt subtracts the offset given in hours.
        assertEquals(3 * 3600000L, TimeUtils.toGmt(6 * 3600000L, 3f));
    }
}
