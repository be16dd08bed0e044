/*
 * Regions, each mapped to a short lowercase code that getCode returns.
 */
package app.geo;

public enum Region {
    CANADA("canada"),
    UNITED_STATES("usa"),
    EU("eu"),
    JAPAN("jp"),
    AUSTRALIA("au"),
    OTHER("other");

    Region(String code) {
        this.code = code;
    }

    public final String getCode() {
        return this.code;
    }

    private final String code;
}
