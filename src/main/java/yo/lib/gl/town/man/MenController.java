package yo.lib.gl.town.man;

import app.time.Ticker;
import random.RandomUtils;

/** Makes the town's people, each of a random look, sized to the town's art. */
public class MenController {
    private static final int[] COLORS = {0x3050a0, 0xa03030, 0x307040, 0x604080, 0x806020, 0x202020};
    private final Ticker ticker;
    private final float vectorScale;

    public MenController(Ticker ticker, float vectorScale) {
        this.ticker = ticker;
        this.vectorScale = vectorScale;
    }

    /** A man of random colours: {@code ageGroup} 0 a child, else a grown-up. */
    public Man randomise(int ageGroup) {
        // At scale 2, a child is 22 and a grown-up 34 content pixels tall, and both are 12 wide.
        float height = (ageGroup == 0 ? 11f : 17f) * vectorScale;
        int color = COLORS[RandomUtils.randomInt(0, COLORS.length)];
        return new Man(ticker, color, 6f * vectorScale, height);
    }
}
