/*
 * Listener for changes to a current index and to the min-to-max range that index moves in.
 */
package app.listener;

public interface ProgressListener {
    void onIndexChanged(int index);
    void onRangeChanged(int min, int max);
}
