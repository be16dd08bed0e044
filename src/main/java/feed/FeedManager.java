package feed;

/** The news feed, made once the model has loaded. */
public class FeedManager {
}
