/*
 * Wires a debug panel of small buttons into the landscape view's HUD and drives test commands on
 * the landscape from it. Visibility follows a debug option together with a debug-build flag:
 * option changes are re-checked through the host's thread controller, and the panel is built once,
 * on first show. `onResume` (via `start`) subscribes to option changes and, in host mode 1, to the
 * activity's key events; `onPause` (via `dispose`) undoes both. Button and key handlers either run
 * named landscape commands or change the debug weather model through a list dialog.
 */
package debugui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.hud.LandscapeView;
import app.geometry.BoxLayout;
import app.settings.BaseWindow;
import app.sound.PoolSoundManager;

import text.StringUtils;

import ocean.OceanLandscape;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.gl.ui.Button;
import rs.lib.mp.pixi.KeyEvent;
import rs.lib.mp.ui.LayoutContainer;

import core.DevFlags;

import core.AppContext;

import kotlin.Unit;

import widget.SimpleListAdapter;

import yo.activity.MainActivity;
import yo.app.R;
import yo.lib.mp.gl.landscape.core.Landscape;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.location.moment.MomentWeatherController;
import yo.lib.mp.model.options.DebugOptions;
import yo.lib.mp.model.weather.part.Precipitation;

public class DebugPanelController {
    private BaseWindow host;
    private String defaultModelName;
    private LayoutContainer panel;
    private PoolSoundManager overlay;
    /**
     * Pressing the Q key runs the same "q" landscape command as the q button. This listener is
     * registered only in `onResume`, and only when the host mode is 1; other keys are ignored.
     */
    private EventListener<KeyEvent> keyEventListener = new EventListener<KeyEvent>() {
        public void onEvent(KeyEvent e) {
            if (e.getKeyCode() == android.view.KeyEvent.KEYCODE_Q) {
                pressQ();
                return;
            }
        }
    };

    /**
     * Any change to the options re-evaluates panel visibility. The toggle is posted to the host's
     * thread controller, so `togglePanel` runs there rather than on the thread that fired the
     * change.
     */
    private EventListener optionsChangeListener = new EventListener<Event>() {
        private Unit toggle() {
            togglePanel();
            return null;
        }

        public void onEvent(Event e) {
            host.getThreadController().post(() -> toggle());
        }
    };

    private EventListener weatherDialogButtonListener = (EventListener<Event>)(Event e) -> {
        onWeatherDialogRequest(e);
    };

    private EventListener spawnAirplaneListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
           spawnAirplane();
        }
    };

    private EventListener resetButtonListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            reset();
        }
    };

    private EventListener quakeButtonListener = new EventListener<Event>() {

        public void onEvent(Event e) {
            pressQ();
        }
    };

    private EventListener windButtonListener = new EventListener<Event>() {
        public void onEvent(Event e) {
            pressW();
        }
    };

    private EventListener eventButtonListener = new EventListener<Event>() {
        public void onEvent(Event e) {
            pressE();
        }
    };


    private EventListener resetWorldButtonListener = new EventListener<Event>() {
        public void onEvent(Event e) {
           StageHost hostScreen = host.getStageHost();
           hostScreen.getLandscapeView().getLandscape().runCommand("r");
        }
    };

    private EventListener refreshListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            if (host.getPixiRoot() == null) {
                return;
            }
            host.getAdsHelper().refresh();
        }
    };
    private boolean initialized = false;

    public DebugPanelController(BaseWindow host) {
        this.host = host;
        defaultModelName = "seagull1";
    }

    private void pressQ() {
        sendKey("q");
    }

    /**
     * Shows/hides the debug panel.
     */
    private void togglePanel() {
        StageHost hostScreen = host.getStageHost();
        LandscapeView activeView = hostScreen.getLandscapeView();
        // Both the debug option and the debug-build flag must be true; if either is false, the
        // panel is hidden.
        boolean visible = DebugOptions.INSTANCE.isPanelVisible() && DevFlags.isDebug;
        if (visible) {
            // The panel is built once, on first show, and added to the HUD of the current
            // landscape view. Later shows only flip visibility, so its buttons are never added
            // twice.
            if (panel == null) {
                panel = createPanel();
                overlay = new PoolSoundManager(host.sound());
                activeView.getHudContainer().addChild(panel);
            }

            panel.setVisible(true);
        }
        else {
            // If the panel was never shown, there is nothing to hide.
            if (panel == null) return;
            panel.setVisible(false);
            // The view is invalidated so it redraws without the hidden panel.
            activeView.invalidate();
        }
    }

    private void sendKey(final String key) {
        // The key is the landscape command name ("q", "w" or "e"). The command runs on the host's
        // thread controller, not on the caller's thread.
        host.getThreadController().post(new Runnable() {
            public void run() {
                host.getStageHost().getLandscapeView().getLandscape().runCommand(key);
            }
        });
    }

    private void pressW() {
        sendKey("w");
    }

    private void spawnAirplane() {
        StageHost hostScreen = host.getStageHost();
        final Landscape landscape = hostScreen.getLandscapeView().getLandscape();
        // The landscape context is updated before the command runs. Both steps happen on the
        // calling thread rather than being posted.
        hostScreen.getLandscapeView().getLandscapeContext().update();
        landscape.runCommand("spawnAirplane");
        AppContext.get().getMainThread().post(new Runnable() {
            public void run() {
            }
        });
    }

    private void reset() {
        // The cast requires the current landscape to be an `OceanLandscape`; any other landscape
        // throws `ClassCastException` here.
        OceanLandscape oceanLandscape = (OceanLandscape) host.getStageHost().getLandscapeView().getLandscape();
        oceanLandscape.oceanLifePart.reset();

        AppContext.get().getMainThread().post(() -> emptyTask());
    }

    private LayoutContainer createPanel() {
        // Gap and padding scale with the UI scale. For example, a scale of 2.0 gives a gap of 10
        // and padding of 20.
        float scale = host.getStageHost().getStage().getUiManager().getScale();
        BoxLayout style = new BoxLayout();
        style.setGap(5 * scale);
        style.setAlign(7);
        style.setPadding(10 * scale);
        LayoutContainer panel = new LayoutContainer(style);
        panel.name = "Debug Panel";

        // Each button is built the same way and wired to its matching listener field. The order of
        // `addChild` calls sets their order in the box layout: pr, a, b, q, w, e.
        Button weatherDialogButton = new Button();
        weatherDialogButton.init();
        weatherDialogButton.getLabel().setText("pr");
        weatherDialogButton.setVariant(Button.VARIANT_SMALL);
        weatherDialogButton.onAction.add(weatherDialogButtonListener);
        panel.addChild(weatherDialogButton);

        Button airplaneButton = new Button();
        airplaneButton.init();
        airplaneButton.getLabel().setText("a");
        airplaneButton.setVariant(Button.VARIANT_SMALL);
        airplaneButton.onAction.add(spawnAirplaneListener);
        panel.addChild(airplaneButton);

        Button resetButton = new Button();
        resetButton.init();
        resetButton.getLabel().setText("b");
        resetButton.setVariant(Button.VARIANT_SMALL);
        resetButton.onAction.add(resetButtonListener);
        panel.addChild(resetButton);

        Button quakeButton = new Button();
        quakeButton.init();
        quakeButton.getLabel().setText("q");
        quakeButton.setVariant(Button.VARIANT_SMALL);
        quakeButton.onAction.add(quakeButtonListener);
        panel.addChild(quakeButton);

        Button windButton = new Button();
        windButton.init();
        windButton.getLabel().setText("w");
        windButton.setVariant(Button.VARIANT_SMALL);
        windButton.onAction.add(windButtonListener);
        panel.addChild(windButton);

        Button eButton = new Button();
        eButton.init();
        eButton.getLabel().setText("e");
        eButton.setVariant(Button.VARIANT_SMALL);
        eButton.onAction.add(eventButtonListener);
        panel.addChild(eButton);

        return panel;
    }

    private void pressE() {
        sendKey("e");
    }

    private Unit onStart() {
        // After subscribing, the panel is toggled at once so it matches the current option without
        // waiting for a change event.
        YoModel.options.onChange.add(optionsChangeListener);
        togglePanel();
        return null;
    }

    private Unit onStop() {
        YoModel.options.onChange.remove(optionsChangeListener);
        return null;
    }

    private Unit showWeatherDialogAsync() {
        showWeatherDialog();
        return null;
    }

    private void onWeatherDialogRequest(Event e) {
        // The dialog is built on the main thread, where Android views and dialogs must be created.
        AppContext.get().getMainThread().post(() -> showWeatherDialogAsync());
    }

    private void onWeatherTypeSelected(ListView lv, AdapterView<?> av, View v, int i, long id) {
        // This reads the value of the tapped row: "default", "light", "regular" or "heavy".
        String type = ((SimpleListAdapter.Item)lv.getAdapter().getItem(i)).value;
        MomentWeatherController weatherController = host.getModel().getMomentModel().weatherController;
        Precipitation precipitation = weatherController.getDebugWeather().sky.precipitation;
        // "default" marks precipitation as not provided and leaves mode and intensity as they
        // were. Any other value clears the error and sets the intensity. For example, tapping
        // "heavy" with no mode set gives mode "snow", intensity "heavy" and a null error.
        boolean isDefault = StringUtils.areEqual(type, "default");
        precipitation.error = isDefault ? "notProvided" : null;
        if (!isDefault) {
            if (precipitation.mode == null) {
                precipitation.mode = "snow";
            }
            precipitation.intensity = type;
        }
        // The weather controller is invalidated on the host's thread controller so the changed
        // debug weather is picked up there.
        host.getThreadController().post(new Runnable() {
            public void run() {
                weatherController.invalidate();
            }
        });
    }

    public void showWeatherDialog()
    {
        Context applicationContext = host.getContext();
        View layoutView = ((LayoutInflater) applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.simple_list_layout, null);
        final ListView lv = layoutView.findViewById(R.id.list);

        // There are four fixed choices, each using the same string for its label and its value.
        SimpleListAdapter.Item[] items = new SimpleListAdapter.Item[4];
        items[0] = new SimpleListAdapter.Item("default", "default");
        items[1] = new SimpleListAdapter.Item("light", "light");
        items[2] = new SimpleListAdapter.Item("regular", "regular");
        items[3] = new SimpleListAdapter.Item("heavy", "heavy");
        SimpleListAdapter adapter = new SimpleListAdapter(applicationContext, R.layout.simple_list_item, R.id.simple_list_item, items);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener((av, v, i, id) -> onWeatherTypeSelected(lv, av, v, i, id));
        AlertDialog.Builder builder = new AlertDialog.Builder(applicationContext);
        builder.setView(layoutView);
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void onResume() {
        // The cast assumes the activity is a `MainActivity` whenever the mode is 1.
        if (host.mode() == 1) {
            ((MainActivity)host.getActivity()).onKeyEvent.add(this.keyEventListener);
        }
        AppContext.get().getMainThread().invoke(() -> onStart());
    }

    public void onPause() {
        // The `instanceof` and `has` checks let pause run without error even if the key listener
        // was never added.
        if (host.mode() == 1) {
            Activity hostActivity = host.getActivity();
            if (hostActivity instanceof MainActivity) {
                MainActivity activity = (MainActivity)hostActivity;
                if (activity.onKeyEvent.has(keyEventListener)) {
                    activity.onKeyEvent.remove(keyEventListener);
                }
            }
        }
        AppContext.get().getMainThread().invoke(() -> onStop());

        // The sound overlay is stopped and dropped on pause, while the panel itself stays attached
        // to the HUD.
        if (overlay != null) {
            overlay.stop();
            overlay = null;
        }
    }

    /**
     * Starts following the debug option (and, in the main activity, the debug key) for the life of
     * the landscape view; {@link #dispose} stops it.
     */
    public void start() {
        onResume();
    }

    /** Stops following the option and the key; the panel goes with the HUD it is in. */
    public void dispose() {
        onPause();
    }

    /**
     * Returns null until the panel is first shown.
     */
    public LayoutContainer getPanel() {
        return panel;
    }

    private static Unit emptyTask() {
        return null;
    }
}
