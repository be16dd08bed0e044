package geo;

import android.content.Context;
import android.location.LocationManager;

/**
 * The service that finds the device's position, by its id ("google_fused", "huawei_fused" or a
 * debug id); it runs on Android's LocationManager.
 */
public class LocationService {
    public final String id;
    public final LocationManager locationManager;

    public LocationService(Context context, String id) {
        // The id is kept as given; the position comes from the system's LocationManager.
        this.id = id;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
