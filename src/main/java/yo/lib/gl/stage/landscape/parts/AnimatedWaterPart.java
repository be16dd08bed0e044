/*
 * Shows an AnimatedWater layer in a landscape and recolours it whenever the sky position or the
 * weather or light context changes. The water exists only between doAttach and doDetach. Each
 * update first runs subclass hooks and places the sun or moon wave sheet. Then it lights the
 * waves, the two-colour sheet and the reflection from temperature, wind, light, haze and glow.
 * Subclasses adjust the water through doInitWater, doUpdateWaveSheet and doUpdateMoonWaveSheet.
 */
package yo.lib.gl.stage.landscape.parts;

import app.texture.GlTexture;

import text.StringUtils;

import yo.lib.mp.gl.landscape.core.Sky;
import yo.lib.mp.gl.landscape.core.SkyDelta;

import yo.lib.mp.gl.landscape.core.LandscapeContextDelta;

import rs.lib.mp.color.ColorInterpolator;
import rs.lib.mp.color.ColorUtils;
import rs.lib.mp.event.DataEvent;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.ColorSheet;
import rs.lib.mp.pixi.GlStage;
import rs.lib.mp.pixi.TouchPoint;

import tween.Easing;

import yo.lib.gl.effects.water.animated.AnimatedWater;
import yo.lib.gl.effects.water.animated.WaveSheet;
import yo.lib.gl.effects.water.animated.WindToWaterColorInterpolatorForSea;
import yo.lib.mp.gl.core.CoreStage;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public class AnimatedWaterPart extends LandscapePart {
	private static final int ICE_COLOR = 0xffffff;
	/**
	 * Mode - should we show waves which move on the moon sky projection? 
	 */
	protected boolean myShowMoonWaves;
	/**
	 * NaN means the reflection uses the average of the front and back distances instead.
	 */
	private float myReflectionDistance;
	/**
	 * Front and back distances are used for haze and colour transforms; new values take effect at
	 * the next update, since setting them does not redraw.
	 */
	private float myFrontDistance;
	private float myBackDistance;
	/**
	 * Scratch point reused for sun or moon coordinates to avoid allocating on each update.
	 */
	private TouchPoint myTempPoint;
	protected AnimatedWater myWater;
	private ColorInterpolator myWindToWaterColorInterpolator;
	private EventListener onSkyChange;

	public AnimatedWaterPart(){
		this(null, null);
	}

	public AnimatedWaterPart(String name, String id) {
		super(name, id);
		onSkyChange = (e) -> {
			SkyDelta delta = (SkyDelta)((DataEvent)e).data;
			// Only sky moves or full changes matter, because the sun or moon position decides
			// where the moon waves sit.
			boolean affected = delta.all || delta.position;
			if(!affected) return;
			update();
		};

		myShowMoonWaves = true;
		myReflectionDistance = Float.NaN;
		myFrontDistance = 0;
		myBackDistance = 0;
		myTempPoint = new TouchPoint();
		myWindToWaterColorInterpolator = new WindToWaterColorInterpolatorForSea();
	}

	/**
	 * Hooks and placement run before lighting, so the lighting step sees the sheets' final
	 * visibility and position.
	 */
	private void update() {
		doUpdateWaveSheet();
		updateMoonWaveSheet();
		updateLight();
	}
	private void updateLight() {
		float temperature = context.getWeather().temperature.getValue();
		float windSpeed = context.getWindSpeed();
		float distance = getDistanceAverage();
		updateWavesLight(distance, temperature);
		updateSheetLight(temperature, windSpeed);
		updateReflectionLight(distance, temperature, windSpeed);
	}
	private void updateMoonWaveSheet() {
		WaveSheet waveSheet = myWater.getMoonWaveSheet();
		if (waveSheet == null) return;
		boolean isVisible = true;
		Sky sky = getView().getSky();
		if (sky == null) return;
		// While the sun is above the horizon the sheet follows the sun; otherwise it follows the
		// moon.
		if (context.getAstro().sunMoonState.sunPosition.elevation > 0) {
			sky.getSunPoint(myTempPoint);
		} else {
			sky.getMoonPoint(myTempPoint);
		}
		getStage().localToGlobal(myTempPoint, myTempPoint);
		// Half the sky size, converted to global units, is the radius passed to the visibility
		// test.
		float worldSkySize = getStage().distanceLocalToGlobal(sky.getSize()/2);

		float intensity = getView().getSkyVisibility(myTempPoint.x, myTempPoint.y, worldSkySize);
		// If the sky at that point is fully hidden, the sheet is hidden and the weather checks
		// below are skipped.
		if (intensity == 0) {
			waveSheet.setVisible(false);
			return;
		} 
		myWater.globalToLocal(myTempPoint, myTempPoint);
		float x = myTempPoint.x;
		// Moon waves are also hidden at -2 degrees and below, or under mostly cloudy or overcast
		// skies.
		if(context.getWeather().temperature.getValue() <= -2){
			isVisible = false;
		}
		String clouds = context.getWeather().sky.clouds.getValue();
		if(StringUtils.areEqual(clouds, "mostlyCloudy") || StringUtils.areEqual(clouds, "overcast")){
			isVisible = false;
		}
		waveSheet.setVisible(isVisible);
		if (!isVisible) return;

		// Only the x coordinate, converted into the water's local space, is applied; vertical
		// placement is left to the sheet and the subclass hook.
		waveSheet.setX(x);
		doUpdateMoonWaveSheet(waveSheet);
		ColorUtils.tint(waveSheet.ctVector, 0xffffff, 0);
		waveSheet.ctVectorUpdated();
	}

	private void updateReflectionLight(float distance, float temperature, float windSpeed) {
		float d = myReflectionDistance;
		if(Float.isNaN(d)){
			d = distance;
		}
		float blend;
		if(!Float.isNaN(temperature) && temperature < -2){
			// Both ends are 0.2, so any icy temperature gives a fixed reflection blend of 0.2.
			blend = Easing.interpolate(temperature, -10, -2, 0.2f, 0.2f);
		}
		else {
			// Wind speed 4 gives blend 1 and speed 10 gives 0, so a stronger wind weakens the
			// reflection.
			blend = Easing.interpolate(Math.abs(windSpeed), 4, 10, 1, 0);
		}
		float[] ct = GlStage.Companion.getCurrentStage().getTempColorTransform();
		context.computeColorTransform(ct, d);
		ColorUtils.multiplyAlpha(ct, blend);
		rs.lib.mp.pixi.DisplayUtil.applyColorTransform(myWater.getReflection(), ct);
	}

	private void updateSheetLight(float temperature, float windSpeed) {
		float noWaveBlend = 0;
		float absWindSpeed = Math.abs(windSpeed);
		// Below -2 degrees the water gradually turns to ice, fully at -10
		if (!Float.isNaN(temperature) && temperature < -2) {
			// Temperature is clamped to -10..-2 and mapped to 1..0; e.g. -6 gives 1 - 4/8 = 0.5,
			// and -3 gives 0.125.
			noWaveBlend = 1f - (Math.max(-10f, Math.min(-2f, temperature)) - (-10f)) / 8f;
		}
		int c = myWindToWaterColorInterpolator.get(absWindSpeed);
		if (noWaveBlend != 0) {
			c = rs.lib.mp.color.ColorMath.mix(c, noWaveBlend, ICE_COLOR);
		}
		
		// The wind colour, already mixed towards ice, is then tinted by the current light colour.
		c = rs.lib.mp.color.ColorMath.multiply(c, context.light.getColor());

		int backColor = context.haze.color;
		if (context.glow.isActive()) {
			// Glow pulls both the water colour and the haze colour towards white by the same
			// amount.
			float seaStarlightBlend = context.glow.getIntensity();
			c = rs.lib.mp.color.ColorMath.mix(c, seaStarlightBlend, ICE_COLOR);
			backColor = rs.lib.mp.color.ColorMath.mix(backColor, seaStarlightBlend, ICE_COLOR);
		}

		// Each edge mixes the water colour towards the haze colour by the haze ratio at that
		// edge's distance, so the far edge usually fades more.
		float frontRatio = context.haze.getRatio(myFrontDistance);
		int frontColor = rs.lib.mp.color.ColorMath.mix(c, frontRatio, backColor);
		float backRatio = context.haze.getRatio(myBackDistance);
		backColor = rs.lib.mp.color.ColorMath.mix(c, backRatio, backColor);
		
		ColorSheet sheet = myWater.getColorSheet();
		// Vertices 0 and 1 take the back colour, and vertices 2 and 3 take the front colour.
		sheet.setVertexColor(0, backColor);
		sheet.setVertexColor(1, backColor);
		sheet.setVertexColor(2, frontColor);
		sheet.setVertexColor(3, frontColor);
	}

	private void updateWavesLight(float distance, float temperature) {
		if (myWater.getWaveSheet() == null) return;
		String clouds = context.getWeather().sky.clouds.getValue();
		// The surface material passed to the colour transform is "ground" under overcast skies and
		// "snow" otherwise.
		String surfaceMaterial = StringUtils.areEqual(clouds, "overcast") ? "ground" : "snow";
		context.computeColorTransform(myWater.getWaveSheet().ctVector, distance, surfaceMaterial);
		boolean isVisible = true;
		// Waves are hidden below -2 degrees, where the water turns to ice.
		if (!Float.isNaN(temperature) && temperature < -2) {
			isVisible = false;
		}
		myWater.getWaveSheet().setVisible(isVisible);
		if (!isVisible) return;
		// The colour transform is pushed to the sheet only while the waves are visible.
		myWater.getWaveSheet().ctVectorUpdated();
	}


	/**
	 * Builds a new sheet on the shared wave texture and copies the source's scale, timing, shift,
	 * eye, focal length, depth range and density, so both sheets move alike. It does not add the
	 * sheet to any container.
	 */
	public WaveSheet createMoonWaveSheetFromSource(WaveSheet sourceWaveSheet){
		GlTexture waterTexture = (GlTexture)CoreStage. getThreadInstance().getCoreTexturesRepo().waveTextureTask.requireTexture();
		WaveSheet moonWaveSheet = new WaveSheet(waterTexture);
		moonWaveSheet.name = "moonWaves_mc";
		moonWaveSheet.setWaveIdentityScale(sourceWaveSheet.getWaveIdentityScale());
		moonWaveSheet.periodMs = sourceWaveSheet.periodMs;
		moonWaveSheet.waveShiftXDiameter = sourceWaveSheet.waveShiftXDiameter;
		moonWaveSheet.setEyeY(sourceWaveSheet.getEyeY());
		moonWaveSheet.setFocalLength(sourceWaveSheet.getFocalLength());
		moonWaveSheet.setFrontZ(sourceWaveSheet.getFrontZ());
		moonWaveSheet.setBackZ(sourceWaveSheet.getBackZ());
		moonWaveSheet.setDensity(sourceWaveSheet.getDensity());
		return moonWaveSheet;
	}

	@Override
	protected void doAttach() {
		myWater = new AnimatedWater();
		myWater.name = "water_mc";
		// The subclass hook runs before the water is added and updated, so its settings are in
		// place for the first update.
		doInitWater();
		getContainer().addChild(myWater);
		update();
		myWater.setPlay(isPlay());
		Sky sky = getView().getSky();
		if (sky != null) {
			// The sky listener is added only after myWater exists, since the listener calls
			// update, which reads it.
			sky.onChange.add(onSkyChange);
		}
	}

	protected void doInitWater() {
		// Override myWater properties
	}

	@Override
	protected void doDetach() {
		// myWater is null after this step, so no update may run after detach.
		getContainer().removeChild(myWater);
		myWater.dispose();
		myWater = null;
		Sky sky = getView().getSky();
		if (sky != null) {
			// The listener is removed here so no later sky change reaches update while myWater is
			// null.
			sky.onChange.remove(onSkyChange);
		}
	}

	@Override
	protected void doLandscapeContextChange(LandscapeContextDelta lc) {
		boolean affected = lc.all || lc.weather || lc.light;
		if(!affected)return;
		update();
	}

	@Override
	protected void doStart() {
	}

	@Override
	protected void doDispose() {
	}

	@Override
	protected void doPlay(boolean play) {
		myWater.setPlay(play);
	}

	@Override
	protected boolean doSpecialEvent(String name) {
		// The "waterSwitchVisible" event toggles water visibility; returning true marks it
		// handled, and any other name returns false.
		if (StringUtils.areEqual(name, "waterSwitchVisible")) {
			myWater.setVisible(!myWater.isVisible());
			return true;
		}
		return false;
	}

	protected void doUpdateWaveSheet() {
		// blank for virtual sake
	}

	protected void doUpdateMoonWaveSheet(WaveSheet moonWaveSheet) {
		// blank for virtual sake
	}


	protected float getDistanceAverage() {
		// Midpoint of the range; e.g. front 100 and back 300 give 200.
		return myFrontDistance + (myBackDistance - myFrontDistance) / 2;
	}

	public AnimatedWater getWater() {
		return myWater;
	}

	protected boolean isNoWaveTemperature() {
		float t = context.getWeather().temperature.getValue();
		// Uses the same threshold as the lighting code: below -2 counts as ice, and NaN counts as
		// liquid water.
		return !Float.isNaN(t) && t < -2;
	}

	public void setDistanceRange(float front, float back) {
		myFrontDistance = front;
		myBackDistance = back;
	}

	public void setReflectionDistance(float value) {
		myReflectionDistance = value;
	}

	public void setShowMoonWaves(boolean value) {
		if (myShowMoonWaves == value) return;

		myShowMoonWaves = value;
	}

	public void setWindToWaterColorInterpolator(ColorInterpolator value) {
		myWindToWaterColorInterpolator = value;
	}



}
