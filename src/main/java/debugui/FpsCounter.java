/*
 * Shows renderer statistics and memory use in a `TextView` while the debug FPS-counter option is
 * on. `bindView` must run first: it finds the view, subscribes to option changes and applies the
 * current option. The option decides whether the stats listener is registered on the renderer.
 * Each stats event copies the frame figures into fields and posts a runnable that formats them,
 * together with the current memory readings, into the view.
 */
package debugui;

import android.view.View;
import android.widget.TextView;

import screen.HostScreen;

import rs.lib.android.bitmap.ByteBufferUtil;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.Renderer;

import kotlin.Unit;

import yo.app.R;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.options.DebugOptions;

import core.AppContext;

public class FpsCounter {
    private HostScreen host;
    private TextView textView;
    private boolean released;
    /**
     * Option changes are handled on the main thread. Once `release` has run, any change still
     * queued does nothing.
     */
    private EventListener optionsListener = new EventListener<Event>() {
        private Unit updateIfActive() {
            if (released) return null;
            updateFpsVisibility();
            return null;
        }

        public void onEvent(Event e) {
            AppContext.get().getMainThread().post(() -> updateIfActive());
        }
    };

    /**
     * Stores the latest FPS, draw count and quad count from the renderer. The text is then
     * refreshed through the handler only if a view is bound.
     */
    private EventListener statsListener = new EventListener() {
        public void onEvent(Object message) {
            Renderer renderer = host.getController().getStageHost().getRenderer();
            fps = renderer.getFps();
            drawCount = renderer.getDrawCount();
            quadCount = renderer.getQuadCount();
            if (textView != null) AppContext.get().getHandler().post(refreshTextRunnable);
        }
    };
    Runnable refreshTextRunnable = new Runnable() {
        public void run() {
            // The refresh returns early if the host, its controller or its stage host is gone by
            // the time it runs.
            if (host == null || host.getController() == null || host.getController().getStageHost() == null) return;
            Renderer renderer = host.getController().getStageHost().getRenderer();
            // One `StringBuilder` and one char array are reused on every refresh instead of
            // building a new string each time.
            textBuffer.setLength(0);
            textBuffer.append("FPS: ");
            textBuffer.append(fps);
            textBuffer.append("\n");
            textBuffer.append("Draw count: ");
            textBuffer.append(drawCount);
            textBuffer.append("\n");
            textBuffer.append("Quad count: ");
            textBuffer.append(quadCount);
            textBuffer.append("\n");
            // The integer division happens before the cast, so these are whole megabytes. For
            // example, 157,286,400 bytes gives 150.0.
            double allocatedJvmMemory = (double) (Runtime.getRuntime().totalMemory() / 1048576);
            double freeJvmMemory = (double) (Runtime.getRuntime().freeMemory() / 1048576);
            double maxJvmMemory = (double) (Runtime.getRuntime().maxMemory() / 1048576);
            textBuffer.append("Memory: ");
            // Used heap is total minus free; for example, 200 − 50 prints 150.0. The
            // floor-to-hundredths step keeps one decimal place on whole-megabyte values.
            textBuffer.append(Math.floor((allocatedJvmMemory - freeJvmMemory) * 100.0) / 100.0);
            textBuffer.append("/");
            textBuffer.append(Math.floor(maxJvmMemory * 100.0) / 100.0);
            textBuffer.append(" MB");
            textBuffer.append("\n");
            textBuffer.append("Native: ");
            textBuffer.append(ByteBufferUtil.getTotalAllocated() / 1048576);
            textBuffer.append(" MB");
            textBuffer.append("\n");
            textBuffer.append("App Texture Manager: ");
            textBuffer.append("" + renderer.getTextureMemory());
            textBuffer.append(" MB");
            textBuffer.append("\n");
            textBuffer.append("Total: ");
            // The total adds texture memory, native buffers in MB and total heap in MB.
            textBuffer.append(Math.floor(
                    (renderer.getTextureMemory() + ByteBufferUtil.getTotalAllocated()/1048576 +
                            Math.floor(Runtime.getRuntime().totalMemory()/ 1048576))) *
                            100 / 100);
            textBuffer.append(" MB");
            // The text is copied into the char array so `setText` can take the characters and a
            // length.
            textBuffer.getChars(0, textBuffer.length(), textChars, 0);
            if (textView != null) {
                textView.setText(textChars, 0, textBuffer.length());
            }
        }
    };

    private int fps = 0;
    private int drawCount = 0;
    private int quadCount = 0;
    private StringBuilder textBuffer = new StringBuilder();
    private char[] textChars = new char[256];

    public FpsCounter(HostScreen host) {
        this.host = host;
    }

    private void updateFpsVisibility() {
        Renderer renderer = host.getController().getStageHost().getRenderer();
        boolean fpsCounterVisible = DebugOptions.INSTANCE.isFpsCounterVisible();
        boolean listening = renderer.onStats.has(statsListener);
        // Registering or removing only on a mismatch avoids adding the stats listener twice.
        if (fpsCounterVisible != listening) {
            if (fpsCounterVisible) {
                renderer.onStats.add(statsListener);
            }
            else {
                renderer.onStats.remove(statsListener);
            }
        }
        // The view change is posted to the handler so it runs on that handler's thread.
        AppContext.get().getHandler().post(() -> setFpsVisible(fpsCounterVisible));
    }

    private void setFpsVisible(boolean flag) {
        // `INVISIBLE` hides the text but keeps its space in the layout.
        textView.setVisibility(flag ? View.VISIBLE : View.INVISIBLE);
    }

    public void release() {
        released = true;
        YoModel.options.onChange.remove(optionsListener);
    }

    public void bindView() {
        textView = host.getView().findViewById(R.id.fpsTextView);
        YoModel.options.onChange.add(optionsListener);
        updateFpsVisibility();
    }

}
