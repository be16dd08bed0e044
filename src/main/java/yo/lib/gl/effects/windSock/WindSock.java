/*
 * Drives a wind-sock movie clip from a set wind speed. The constructor swaps the clip into the
 * container in place of any child named "sock_mc" and starts a looping player. setWindSpeed feeds
 * the speed into a WindGenerator, whose changing value sets the sock's angle and, through the set
 * speed, its flapping rate. The player runs only while the generator is playing; dispose unhooks
 * the listener and frees both objects.
 */
package yo.lib.gl.effects.windSock;

import wind.WindGenerator;

import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.MovieClipPlayer;
import rs.lib.mp.pixi.TextureMovieClip;

import tween.Easing;

import core.Logger;

public class WindSock {
	private WindGenerator myWindGenerator;
	private float myWindSpeed = 0;
	private TextureMovieClip mySockMc;
	private MovieClipPlayer myPlayer;
	/**
	 * Kept in a field so dispose can remove the same listener instance it added.
	 */
	private EventListener onWindGeneratorChange = event -> reflectWind();

	public WindSock(DisplayObjectContainer container, TextureMovieClip windSockMc) {
		mySockMc = windSockMc;

		myWindGenerator = new WindGenerator();
		myWindGenerator.setMaxSpeed(25f);
		myWindGenerator.onChange.add(onWindGeneratorChange);

		DisplayObject sockDob = container.getChildByNameOrNull("sock_mc");
		if (sockDob != null) {
			// The new clip takes the old child's index so its drawing order among siblings stays
			// the same.
			int index = container.getChildren().indexOf(sockDob);
			container.removeChild(sockDob);
			container.addChildAt(windSockMc, index);
			windSockMc.name = "sock_mc";
		}
		if (mySockMc != null) {
			mySockMc.stop();
		}
		myPlayer = new MovieClipPlayer(windSockMc);
		myPlayer.setLoop(true);
		myPlayer.setFrameDelay((int) (20f / Logger.timeSpeed));
		updateWindGenerator();
		reflectWind();
		validateSockPlay();
	}

	private void reflectWind() {
		float v = myWindGenerator.getValue();
		// Angle in degrees grows with the square of the value and is capped at 90; e.g. v = 5
		// gives 42.5, so the clip is set to 47.5 degrees, and v = -5 gives 132.5.
		float rotation = Math.min(90, v * v * 1.7f);
		if (v < 0) {
			rotation *= -1;
		}
		mySockMc.setRotation((float) ((90 - rotation) * Math.PI / 180));

		// Wind speed 2..12 is mapped to a frame delay of 100..20 ms, so a stronger wind flaps the
		// sock faster; a delay of 0 would be skipped so the previous delay stays.
		float ratio = Math.abs(myWindSpeed);
		// The flap rate follows the set wind speed, not the generator's fluctuating value.
		int millis = (int) Easing.interpolate(ratio, 2, 12, 100, 20);
		if (millis != 0) {
			myPlayer.setFrameDelay((int) (millis / Logger.timeSpeed));
		}
		validateSockPlay();
	}

	private void updateWindGenerator() {
		WindGenerator generator = myWindGenerator;
		float v = Math.abs(myWindSpeed);
		generator.setSpeed(myWindSpeed);
		generator.setVariation(v / 5);
		// For speed 15, r = 2, giving a range of 0.5..2 and a variation of 3.
		float r = Math.abs((v + 5) / 10);
		generator.setRange(new WindGenerator.Range(r / 4, r));
	}

	private void validateSockPlay() {
		boolean play = myWindGenerator.isPlay();
		myPlayer.setPlay(play);
	}

	public void dispose() {
		myWindGenerator.onChange.remove(onWindGeneratorChange);
		myWindGenerator.dispose();
		myPlayer.dispose();
	}

	public void setPlay(boolean play) {
		myWindGenerator.setPlay(play);
		validateSockPlay();
	}

	public void setWindSpeed(float windSpeed) {
		if (Float.isNaN(windSpeed)) {
			Logger.warn("Smoke.setWindSpeed(), windSpeed is Float.NaN");
			return;
		}
		// NaN is rejected before the equality test, and an unchanged speed skips the generator
		// update.
		if (myWindSpeed == windSpeed) return;
		myWindSpeed = windSpeed;
		updateWindGenerator();
		reflectWind();
	}
}
