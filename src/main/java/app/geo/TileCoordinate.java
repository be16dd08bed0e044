/*
 * Map tile address made of x, y and zoom, with equality over all three fields and a readable
 * toString.
 */
package app.geo;

public final class TileCoordinate {
    private int x;
    private int y;
    private int zoom;

    public TileCoordinate(int x, int y, int zoom) {
        this.x = x;
        this.y = y;
        this.zoom = zoom;
    }

    public final int getX() {
        return this.x;
    }

    public final int getY() {
        return this.y;
    }

    public final int getZoom() {
        return this.zoom;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (other instanceof TileCoordinate) {
            return this.x == ((TileCoordinate) other).x  && this.y == ((TileCoordinate) other).y  && this.zoom == ((TileCoordinate) other).zoom ;
        } else {
            return false;
        }
    }
    @Override
    public int hashCode() {
        // Sums the fields, which stays consistent with equals because equal tiles give equal sums.
        // Distinct tiles can still collide: (1,2,3) and (3,2,1) both hash to 6.
        return this.x + this.y + this.zoom;
    }

    @Override
    public String toString() {
        return "x=" + this.x + ", y=" + this.y + ", zoom=" + this.zoom;
    }
}
