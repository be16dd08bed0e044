/*
 * Background task that reads every row of the options database's file entity table and keeps the
 * results as landscape entities.
 */
package yo.lib.mp.model.appdata;

import java.util.ArrayList;
import java.util.List;

import app.storage.LandscapeEntity;

import rs.lib.mp.task.Task;

import yo.lib.mp.model.database.MpOptionsDatabaseAccess;

public final class LoadAppdataFileEntities extends Task {
    private final List<LandscapeEntity> entities = new ArrayList<>();

    public LoadAppdataFileEntities() {
    }

    @Override
    public void doRun() {
        // Rows are appended to the task's own list, so callers read getEntities once the task has
        // run.
        for (LandscapeEntity e : MpOptionsDatabaseAccess.getDb().getFileEntityQueries().selectAll().executeAsList()) {
            getEntities().add(e);
        }
    }

    public final List<LandscapeEntity> getEntities() {
        return this.entities;
    }
}
