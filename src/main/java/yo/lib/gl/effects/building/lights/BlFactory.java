package yo.lib.gl.effects.building.lights;

import java.util.Random;

/**
 * Colours of lit windows, picked at random from the lamps of each kind of room: the cool white
 * tubes of offices, the warm bulbs of homes, the bluish light of stairs and duty rooms, and the
 * dim yellow of windows far away.
 */
public class BlFactory {
	private static final int[] BUSINESS = {0xf2f4e4, 0xe6eef8, 0xfff6d8, 0xdde8ec, 0xf8f0c8};
	private static final int[] LIVING = {0xffd27a, 0xffc462, 0xffe09c, 0xf6b45a, 0xffeab8};
	private static final int[] DUTY = {0xcfe4f6, 0xb8d4ec, 0xe2eef2};
	private static final int[] DISTANT = {0xe8c680, 0xd8b46c, 0xf0d498};
	/**
	 * One Random shared by all buildings.
	 */
	private static final Random random = new Random();

	public static int randomiseBusinessWindowColor() {
		return pick(BUSINESS);
	}

	public static int randomiseLivingWindowColor() {
		return pick(LIVING);
	}

	public static int randomiseDutyWindowColor() {
		return pick(DUTY);
	}

	public static int randomiseDistantWindowColor() {
		return pick(DISTANT);
	}

	private static int pick(int[] colors) {
		// nextInt(length) gives 0 to length - 1, so each colour of the list is equally likely.
		return colors[random.nextInt(colors.length)];
	}
}
