package app.geo;

/** The region of a region code ("usa", "eu"...); an unknown code is {@link Region#OTHER}. */
public final class RegionParser {
    private RegionParser() {
    }

    public static Region parse(String code) {
        for (Region region : Region.values()) {
            // Case is ignored, so "USA" also matches. A null code matches nothing and gives OTHER.
            if (region.getCode().equalsIgnoreCase(code)) return region;
        }
        return Region.OTHER;
    }
}
