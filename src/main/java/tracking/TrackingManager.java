package tracking;

/** Usage tracking, made once the model has loaded. */
public class TrackingManager {
}
