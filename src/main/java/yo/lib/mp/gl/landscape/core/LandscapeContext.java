package yo.lib.mp.gl.landscape.core;

import java.util.Calendar;
import java.util.TimeZone;

import landscape.Fog;

import app.sound.SoundManager;
import app.time.Ticker;
import audio.SoundSettings;
import rs.lib.mp.color.ColorMath;
import rs.lib.mp.color.ColorUtils;
import rs.lib.mp.event.DataEvent;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.Signal;
import rs.lib.mp.pixi.Renderer;
import rs.lib.mp.pixi.Shader;
import rs.lib.mp.time.Moment;
import tween.Easing;
import yo.lib.mp.model.landscape.eggHunt.EggHuntModel;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.moment.Astro;
import yo.lib.mp.model.location.moment.MomentModel;
import yo.lib.mp.model.location.moment.MomentModelDelta;
import yo.lib.mp.model.options.EggHuntOptions;
import yo.lib.mp.model.weather.MomentWeather;

/**
 * The world a landscape shows, read from the location's moment model: the weather, the sun's
 * elevation and the light it gives (lights go on at night), the wind and the season. Each change
 * is told on {@link #onChange} with what changed.
 */
public class LandscapeContext {
    /**
     * The season id that computeSeasonId gives for winter; isWinter compares against it.
     */
    public static final String WINTER = "winter";
    private static final int NIGHT_COLOR = 0x39406a;
    private static final int DUSK_COLOR = 0xe0a070;

    /** Each change, a DataEvent whose data is the {@link LandscapeContextDelta} delta. */
    public final Signal<DataEvent> onChange = new Signal<>();
    public final MomentModel model;
    /** The renderer that the landscape of this context draws with; its loader sets it. */
    public Renderer renderer;
    /** The landscape loaded into this context last. */
    public yo.lib.mp.gl.landscape.core.LandscapeInfo info;
    /** Null when landscapes play no sound. */
    public final SoundManager soundManager;
    public final SoundSettings soundSettings = new SoundSettings();
    public final Light light = new Light();
    public final Haze haze = new Haze();
    public final Glow glow = new Glow();
    public final Fog fog = new Fog();
    public final Season season = new Season();
    /** Whether landscapes show falling rain. */
    public final Rain rain = new Rain();
    /** How the landscape looks now, for the HUD over it. */
    public final State state = new State();
    /**
     * Starts as NaN, so a first read where the weather gives no wind speed does not count as a
     * change.
     */
    private float windSpeed = Float.NaN;
    private String weatherState;
    /**
     * Only a DataEvent carrying a MomentModelDelta passes that delta on; any other event still
     * rereads the model, but with no moment delta.
     */
    private final EventListener<Object> modelListener = e -> update(e instanceof DataEvent && ((DataEvent) e).data instanceof MomentModelDelta
        ? (MomentModelDelta) ((DataEvent) e).data : null);
    /** The frame clock of the landscape's and its HUD's animations; runs until {@link #dispose}. */
    public final Ticker ticker = new Ticker();
    /** Whether a landscape is shown as a preview, not yet selected for the location. */
    public boolean previewVisible;
    /** The egg hunt, whose eggs the landscapes hide while it is on. */
    public final EggHuntModel eggHuntModel = EggHuntOptions.INSTANCE.getModel();
    /** The kind of host that shows the landscape: its window's mode, 1 for the app's main screen. */
    public int mode;

    public LandscapeContext(MomentModel model, SoundManager soundManager) {
        this.model = model;
        this.soundManager = soundManager;
        // The first read fills the light, wind, weather and season before anyone can listen, so
        // its delta is dropped and nothing is dispatched.
        read(new LandscapeContextDelta());
        model.getOnChange().add(modelListener);
        ticker.start();
    }

    private float stageWidth;
    private float topMargin;
    private int bottomMargin;
    private float stageHeight;
    private boolean haveFun = true;
    private boolean animate = true;
    private float parallax = 1f;

    /** The stage size that the landscape is shown at. */
    public float getStageWidth() {
        return stageWidth;
    }

    public void setStageWidth(float stageWidth) {
        this.stageWidth = stageWidth;
    }

    public float getStageHeight() {
        return stageHeight;
    }

    public void setStageHeight(float stageHeight) {
        this.stageHeight = stageHeight;
    }

    /** The room that the HUD takes over the landscape at the top and at the bottom of the stage. */
    public float getTopMargin() {
        return topMargin;
    }

    public void setTopMargin(float topMargin) {
        this.topMargin = topMargin;
    }

    public int getBottomMargin() {
        return bottomMargin;
    }

    public void setBottomMargin(int bottomMargin) {
        this.bottomMargin = bottomMargin;
    }

    /** Whether the landscape plays its fun extras (characters, surprises). */
    public boolean isHaveFun() {
        return haveFun;
    }

    public void setHaveFun(boolean haveFun) {
        this.haveFun = haveFun;
    }

    /** Whether photo landscapes are animated. */
    public boolean isAnimate() {
        return animate;
    }

    public void setAnimate(boolean animate) {
        this.animate = animate;
    }

    /** The strength of the parallax, 0 for none. */
    public float getParallax() {
        return parallax;
    }

    public void setParallax(float parallax) {
        this.parallax = parallax;
    }

    public boolean isParallaxEnabled() {
        // Zero, a negative value or NaN all count as no parallax.
        return parallax > 0;
    }

    /** The renderer that the landscape is drawn by, on whose thread it is changed. */
    public Renderer getRenderContext() {
        return renderer;
    }

    /** {@link #onChange} under the name that the ocean's sound calls. */
    public Signal<DataEvent> getStage() {
        return onChange;
    }

    public MomentWeather getWeather() {
        return model.weather;
    }

    public Moment getMoment() {
        return model.moment;
    }

    /** The location that the landscape shows. */
    public Location getLocation() {
        return model.location;
    }

    /** Metres a second; NaN when the weather does not tell. */
    public float getWindSpeed() {
        return windSpeed;
    }

    public String getSeasonId() {
        return season.seasonId;
    }

    /** The season, under the name that the ocean calls. */
    public Season getEnvironment() {
        return season;
    }

    public boolean isWinter() {
        // Compared from the constant's side, so a null season id gives false.
        return WINTER.equals(season.seasonId);
    }

    /** Degrees above the horizon; NaN when the place is not known. */
    public double getSunElevation() {
        return model.astro.sunMoonState.sunPosition.elevation;
    }

    /** Where the sun is. */
    public Astro getAstro() {
        return model.astro;
    }

    /** Colours a display object at the distance: lit by the light, hazed by the air between. */
    public void computeColorTransform(float[] ct, float distance) {
        float ratio = haze.getRatio(distance);
        int c = light.color;
        // Entries 0–2 take the light's channels times (1 - ratio) and 4–6 the haze's channels
        // times ratio; 3 stays 1 and 7 stays 0. With white light and ratio 0.25, entries 0–2 are
        // 0.75.
        ct[0] = ((c >> 16 & 0xff) / 255f) * (1 - ratio);
        ct[1] = ((c >> 8 & 0xff) / 255f) * (1 - ratio);
        ct[2] = ((c & 0xff) / 255f) * (1 - ratio);
        ct[3] = 1f;
        ct[4] = ((haze.color >> 16 & 0xff) / 255f) * ratio;
        ct[5] = ((haze.color >> 8 & 0xff) / 255f) * ratio;
        ct[6] = ((haze.color & 0xff) / 255f) * ratio;
        ct[7] = 0f;
    }

    /** The same for a layer: "light" (a lamp or a lit window) shines at full brightness while lights are on. */
    public void computeColorTransform(float[] ct, float distance, String layer) {
        if ("light".equals(layer) && light.isOn()) {
            // A lit layer takes ColorUtils' new transform instead of the light and haze ones.
            System.arraycopy(ColorUtils.newColorTransform(), 0, ct, 0, 8);
            return;
        }
        computeColorTransform(ct, distance);
    }

    /** Gives a program the fog of the air at the depth: its colour, and how much of it covers there (uniform "fog"). */
    public void prepareShader(Shader program, float worldZ) {
        // Fog cover is 1 - e^(-density × depth): 0 at depth 0, rising toward 1 without reaching
        // it. Density × depth = 1 gives about 0.63.
        float amount = 1f - (float) Math.exp(-Fog.computeDensity(fog.distance) * worldZ);
        program.bind();
        program.setUniform4fv("fog", new float[]{(fog.color >> 16 & 0xff) / 255f, (fog.color >> 8 & 0xff) / 255f, (fog.color & 0xff) / 255f, amount}, 1);
    }

    /** Reads the model again and tells what changed. */
    public void update() {
        update(null);
    }

    private void update(MomentModelDelta moment) {
        LandscapeContextDelta delta = new LandscapeContextDelta();
        delta.moment = moment;
        read(delta);
        // A delta carrying only an astro change of the moment model still goes out.
        if (!delta.isEmpty()) onChange.dispatch(new DataEvent("change", delta));
    }

    public void dispose() {
        model.getOnChange().remove(modelListener);
        ticker.stop();
    }

    private void read(LandscapeContextDelta delta) {
        MomentWeather weather = model.weather;
        float latitude = model.location.getLatitude();
        double elevation = model.astro.sunMoonState.sunPosition.elevation;
        float clouds = weather.sky.getOvercastTransitionPhase();
        int color = computeLightColor(elevation, clouds);
        // NaN elevation compares false here, so lights stay off where the place is not known.
        boolean on = elevation < 0;
        if (color != light.color || on != light.on) {
            light.color = color;
            light.on = on;
            delta.light = true;
        }
        // Starlight shows only at night under less than half cover: 0.15 with no clouds, 0.09 at
        // 0.4.
        boolean starlight = on && clouds < 0.5f;
        glow.intensity = starlight ? 0.15f * (1f - clouds) : 0f;

        float wind = weather.wind.speed.getValue();
        // Float.compare treats NaN as equal to NaN, so a wind that stays unknown is not reported
        // again on every read.
        if (Float.compare(wind, windSpeed) != 0) {
            windSpeed = wind;
            // the wind is part of the weather, which the parts that follow the wind listen to
            delta.wind = true;
            delta.weather = true;
        }
        // Density is 1 in clear air, plus the overcast phase, plus 1 while rain or snow falls.
        // Full overcast with rain gives 3.
        haze.density = 1f + clouds + (weather.sky.precipitation.have() ? 1f : 0f);
        // Temperature, clouds and precipitation are folded into one key, so a change in any of
        // them flags the weather. The wind is handled above.
        String weatherState = weather.temperature.getValue() + " " + weather.sky.clouds.getValue() + " "
            + weather.sky.precipitation.mode + " " + weather.sky.precipitation.intensity;
        if (!weatherState.equals(this.weatherState)) {
            this.weatherState = weatherState;
            delta.weather = true;
        }
        String season = computeSeasonId(model.moment.getLocalTime(), latitude);
        if (!season.equals(this.season.seasonId)) {
            this.season.seasonId = season;
            // A new season marks everything as changed.
            delta.all = true;
        }
        float visibility = weather.visibility.getValue();
        // Unknown visibility gives a fog distance of 50000.
        fog.distance = Float.isNaN(visibility) ? 50000f : visibility;
        fog.color = haze.color;
    }

    private static int computeLightColor(double elevation, float clouds) {
        // Daylight goes between white and a grey by the overcast phase.
        int day = ColorMath.mix(0xffffff, clouds, 0xc0c4c8);
        // Unknown elevation, or 10° and above, gives full daylight.
        if (Double.isNaN(elevation) || elevation >= 10) return day;
        // Between 0° and 10°, dusk mixes with day by elevation / 10; 5° gives 0.5.
        if (elevation >= 0) return ColorMath.mix(DUSK_COLOR, (float) elevation / 10f, day);
        // Below the horizon, depths from 0° to 8° map onto 0 to 1 between dusk and night; -4°
        // gives 0.5.
        return ColorMath.mix(DUSK_COLOR, Easing.interpolate((float) -elevation, 0f, 8f, 0f, 1f), NIGHT_COLOR);
    }

    /** Spring, summer, autumn or winter by the month, turned half a year round south of the equator. */
    private static String computeSeasonId(long localTime, float latitude) {
        // The local time is read in GMT so that no zone offset is added on top of it.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.setTimeInMillis(localTime);
        int month = calendar.get(Calendar.MONTH);
        // Months are 0-based. South of the equator, July (6) becomes 0 and so winter. A latitude
        // of 0 or NaN counts as north.
        if (latitude < 0) month = (month + 6) % 12;
        if (month == Calendar.DECEMBER || month <= Calendar.FEBRUARY) return WINTER;
        if (month <= Calendar.MAY) return "spring";
        if (month <= Calendar.AUGUST) return "summer";
        return "autumn";
    }

    /** The air between the eye and what it sees: the further, the more of the haze's colour. */
    public static class Haze {
        public final int color = 0xc8d4e0;
        /** 1 in clear air, more with clouds and falling rain or snow. */
        private float density = 1f;

        /** The part of the haze's colour in what is seen at the distance, 0 to 0.6. */
        public float getRatio(float distance) {
            // Distance / 40000 × density, capped at 0.6; NaN distance gives 0. For example, 10000
            // at density 2 gives 0.5, and 20000 at density 2 is capped at 0.6.
            return Float.isNaN(distance) ? 0f : Math.min(0.6f, distance / 40000f * density);
        }
    }

    /** The season: "spring", "summer", "autumn" or "winter". */
    public static class Season {
        private String seasonId;

        public String getSeasonId() {
            return seasonId;
        }
    }

    /** The rain effect of the landscapes: on unless the host turns it off. */
    public static class Rain {
        public boolean enabled = true;

        public boolean isEnabled() {
            return enabled;
        }
    }

    /** The starlight that lights water and air on a clear night. */
    public static class Glow {
        private float intensity;

        public boolean isActive() {
            return intensity > 0f;
        }

        public float getIntensity() {
            return intensity;
        }
    }

    /** The light of the sun or moon and the lamps. */
    public static class Light {
        private int color = 0xffffff;
        private boolean on;

        public int getColor() {
            return color;
        }

        /** Lamps and windows are lit: the sun is down. */
        public boolean isOn() {
            return on;
        }
    }

    /** How the landscape looks now. */
    public class State {
        /** The landscape is dark: the sun is down and the lamps are lit. */
        public boolean isDark() {
            return light.isOn();
        }
    }
}
