package tour;

import java.util.HashMap;
import java.util.Map;

import platform.Analytics;

/**
 * One walk through help's hints: started when help opens, finished when the user follows its
 * advice; the finish is told to analytics once, with the seconds that it took.
 */
public class HintTour {
    /**
     * -1 means not started, and finish before start logs nothing.
     */
    private long startTime = -1;
    private boolean finished;

    public void start() {
        startTime = System.currentTimeMillis();
        finished = false;
    }

    public void finish() {
        // A second finish without a new start is not logged.
        if (startTime < 0 || finished) return;
        finished = true;
        Map<String, String> params = new HashMap<>();
        // Whole seconds rounded down: 2999 ms logs "2".
        params.put("seconds", Long.toString((System.currentTimeMillis() - startTime) / 1000));
        Analytics.logEvent("hint_tour_finish", params);
    }
}
