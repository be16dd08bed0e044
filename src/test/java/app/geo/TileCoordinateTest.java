/*
 * Checks that TileCoordinate equality and hash codes depend on x, y and zoom together; the same
 * numbers in another order make a different tile.
 */
package app.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class TileCoordinateTest {

    @Test
    public void tilesAreEqualOnlyWithTheSameXYAndZoom() {
        assertEquals(new TileCoordinate(1, 2, 3), new TileCoordinate(1, 2, 3));
        assertEquals(new TileCoordinate(1, 2, 3).hashCode(), new TileCoordinate(1, 2, 3).hashCode());
        assertNotEquals(new TileCoordinate(1, 2, 3), new TileCoordinate(3, 2, 1));
    }
}
