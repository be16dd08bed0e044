package yo.lib.gl.town;

import app.time.Ticker;
import yo.lib.gl.town.man.MenController;

/** The town of a landscape: its people. */
public class Town {
    public final MenController menController;

    public Town(Ticker ticker, float vectorScale) {
        // The people share the town's ticker and are sized by its art's vector scale.
        menController = new MenController(ticker, vectorScale);
    }
}
