package app.radar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import yo.app.R;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.server.YoServer;

/** The precipitation radar screen: its layout holds the views that {@link RadarFragment} finds. */
public class RadarActivity extends AppCompatActivity {
    /** Opens the radar at the location, on the radar server of the settings. */
    public static Intent createIntent(Context context, Location location) {
        // Always carries the resolved id and the radar URL.
        Intent intent = new Intent(context, RadarActivity.class)
                .putExtra("extra_resolved_location_id", location.getResolvedId())
                .putExtra("extra_base_url", YoServer.radarUrl);
        // Coordinates are added only when known; a NaN latitude leaves both out.
        if (!Float.isNaN(location.getLatitude())) {
            // The float coordinates are widened to doubles for the extras.
            intent.putExtra("extra_lat", (double) location.getLatitude()).putExtra("extra_long", (double) location.getLongitude());
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.radar_activity);
        // Added only on first creation. After a recreation, the fragment manager restores the
        // existing fragment, and adding another would give two.
        if (savedInstanceState == null) {
            // commitNow, so the fragment exists before onCreate returns.
            getSupportFragmentManager().beginTransaction().add(new RadarFragment(), "radar").commitNow();
        }
    }
}
