/*
 * Checks that getValueDelta is the absolute difference of the two values: 10 to 6 and 6 to 10 both
 * give 4.
 */
package app.weather;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeValueIntervalTest {

    @Test
    public void deltaIsTheMagnitudeOfTheChange() {
        assertEquals(4f, new TimeValueInterval(0, 10f, 1, 6f).getValueDelta(), 0f);
        assertEquals(4f, new TimeValueInterval(0, 6f, 1, 10f).getValueDelta(), 0f);
    }
}
