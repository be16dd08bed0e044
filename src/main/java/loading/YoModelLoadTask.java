package loading;

import app.host.YoHost;
import rs.lib.mp.json.JsonLoadTask;
import rs.lib.mp.task.CompositeTask;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.location.LocationManagerLoadTask;
import yo.lib.mp.model.weather.WeatherManager;

/**
 * Loads the model, one part after another: the options, the saved locations and the weather
 * cache. The files are read on the dispatcher thread; the task finishes on the main thread.
 */
public class YoModelLoadTask extends CompositeTask {
    @Override
    protected void doInit() {
        setName("YoModelLoadTask");
        // SUCCESSIVE runs each part after the one before, so the locations load only after the
        // options.
        add(YoModel.options.loadTask, false, SUCCESSIVE);
        add(new LocationManagerLoadTask(YoHost.getInstance().getModel().getLocationManager()), false, SUCCESSIVE);
        JsonLoadTask cacheTask = new JsonLoadTask(WeatherManager.getCachePath());
        // A missing cache file, as on a first run, is not an error.
        cacheTask.setNoFileOk(true);
        cacheTask.onFinishSignal.add(e -> {
            // The cache is read only on success. A failed read leaves the cache as it was.
            if (cacheTask.isSuccess()) WeatherManager.getCache().readJson(cacheTask.getJson());
        });
        add(cacheTask, true, SUCCESSIVE);
    }
}
