package yo.lib.mp.model.landscape;

import core.Dispatcher;
import rs.lib.mp.RsError;
import rs.lib.mp.task.Task;
import yo.lib.mp.model.landscape.api.common.LandscapeWebClient;

/**
 * Loads the landscape showcase from the landscape server: its categories of remote landscapes,
 * each of which it puts in the landscape infos ("remote:" and its short id) with what the server
 * tells of it. Also the app version that introduced the showcase, and the one the app was installed
 * at.
 */
public class LoadShowcaseTask extends Task {
    /**
     * -1 means not known. Nothing in this task sets either.
     */
    public static int ourShowcaseIntroductionVersionCode = -1;
    public static int ourInstallVersionCode = -1;

    private ServerShowcase showcase;

    /** The showcase, once loaded. */
    public ServerShowcase getShowcase() {
        return showcase;
    }

    @Override
    protected void doStart() {
        // The web call runs on the dispatcher's thread. The result, and every change to the
        // collection, goes back to the task's own thread.
        Dispatcher.getThread().post(() -> {
            ServerShowcase result = new LandscapeWebClient().getShowcase();
            getThreadController().post(() -> {
                // If the task finished meanwhile, the showcase is dropped and the collection is
                // left untouched.
                if (isFinished()) return;
                if (result == null) {
                    errorFinish(new RsError("error", "Showcase not loaded"));
                    return;
                }
                for (ServerShowcase.Category category : result.getCategories()) {
                    for (ServerLandscapeInfo server : category.getLandscapes()) {
                        // An existing info keeps what it has and takes the server's info. A new
                        // one is created under the remote id.
                        LandscapeInfo info = LandscapeInfoCollection.getOrNull(LandscapeInfo.remoteId(server.getId()));
                        if (info == null) info = new LandscapeInfo(LandscapeInfo.remoteId(server.getId()));
                        info.setServerInfo(server);
                        LandscapeInfoCollection.put(info);
                    }
                }
                // Set only after every landscape is in the collection, so whoever reads it on done
                // finds their infos.
                showcase = result;
                done();
            });
        });
    }
}
