/*
 * Callback contract for reporting integer progress values and the end of some piece of work.
 */
package app.callback;

public interface Callback {
    void onFinished();
    void onProgress(int value);
}
