package newyear;

import java.util.Calendar;
import java.util.TimeZone;

import yo.lib.mp.gl.landscape.core.LandscapeContextDelta;
import yo.lib.mp.gl.landscape.core.LandscapeContext;
import rs.lib.mp.pixi.DisplayObject;
import yo.lib.mp.gl.landscape.core.LandscapePart;

/**
 * A New Year tree that stands from the 20th of December to the 14th of January, its lights
 * ("lights_mc") lit at night.
 */
public class NewYearTreePart extends LandscapePart {
    public float scale = 1f;

    public NewYearTreePart(float distance, String name, String path) {
        // With no path, the name also serves as the path.
        super(path != null ? path : name, name);
        setDistance(distance);
    }

    @Override
    protected void doAttach() {
        // scale is applied only here, so set it before the part is attached.
        if (dob != null) dob.setScale(scale);
        update();
    }

    @Override
    protected void doLandscapeContextChange(LandscapeContextDelta delta) {
        // Visibility and lights are checked again only on a full change or a light change.
        if (delta.all || delta.light) update();
    }

    private void update() {
        if (dob == null) return;
        dob.setVisible(isNewYear(context));
        setDistanceColorTransform(dob, getDistance());
        DisplayObject lights = find(getContainer(), "lights_mc");
        if (lights != null) {
            lights.setVisible(context.light.isOn());
            setDistanceColorTransform(lights, getDistance(), "light");
        }
    }

    /** The holidays: from the 20th of December to the 14th of January, local time. */
    public static boolean isNewYear(LandscapeContext context) {
        // The local time is read in GMT so the calendar gives the location's day, not the
        // device's.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.setTimeInMillis(context.getMoment().getLocalTime());
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);
        // Both ends are included: 20 to 31 December and 1 to 14 January.
        return month == Calendar.DECEMBER && day >= 20 || month == Calendar.JANUARY && day <= 14;
    }
}
