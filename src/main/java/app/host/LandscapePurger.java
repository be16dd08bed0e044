/*
 * Deletes cached remote landscape directories that nothing refers to, and also deletes app data
 * files when a remote flag allows it. onPurgeTime compares now with the next scheduled time in
 * GeneralSettings, moves that time one day ahead and queues a composite task on FileTaskQueue.
 * createPurgeTask builds the composite. createUnusedLandscapesTask collects the short ids of
 * landscapes still in use and picks the unused directories while building, then deletes them when
 * the task runs.
 */
package app.host;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import app.remoteconfig.RemoteConfigSettings;

import core.ErrorReporter;

import rs.lib.mp.file.FileUtil;

import core.Logger;

import rs.lib.mp.file.FileTaskQueue;
import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.task.Task;

import time.TimeUtils;

import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.appdata.PurgeAppdataFilesTask;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.LandscapeInfoCollection;
import yo.lib.mp.model.landscape.LandscapeServer;
import yo.lib.mp.model.landscape.RandomLandscapeController;
import yo.lib.mp.model.location.LocationId;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.ServerLocationInfo;
import yo.lib.mp.model.options.GeneralSettings;

public class LandscapePurger {
	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86400000.
	 */
	private static long purgeIntervalMs = 86400000L;

	private Task createPurgeTask() {
		CompositeTask mainTask = new CompositeTask();
		RemoteConfigSettings remoteConfig = YoHost.getInstance().getRemoteConfigSettings();
		if (remoteConfig.getBoolean("purge_appdata")) {
			mainTask.add(new PurgeAppdataFilesTask());
		}

		Set<String> locationIds = LocationInfoCollection.cloneCollectedIds();
		Task unusedLandscapesTask = this.createUnusedLandscapesTask(locationIds);

		// No landscape step is added when the cache directory is missing or cannot be listed. With
		// purge_appdata also off, the composite holds no tasks.
		if (unusedLandscapesTask != null) {
			mainTask.add(unusedLandscapesTask);
		}
		return mainTask;
	}

	/**
	 * Remove remote landscapes that are not used by any collected location.
	 */
	private Task createUnusedLandscapesTask(Set<String> locationIds) {
		File dir = new File(LandscapeServer.getCachePath());
		if (!dir.exists()) return null;

		Set<String> usedShortIds = new HashSet<>();

		for (String locationId: locationIds) {
			LocationInfo locationInfo = LocationInfoCollection.get(locationId);
			ServerLocationInfo serverInfo = locationInfo.getServerInfo();
			// When a district's city is not in the collection, the district is reported and
			// skipped. Its landscape is then not marked as used, so its directory can be removed.
			if (serverInfo.isDistrict()) {
				String cityId = LocationId.normalizeId(serverInfo.getCityId());
				LocationInfo cityInfo = LocationInfoCollection.getOrNull(cityId);

				if (cityInfo == null)  {
					ErrorReporter.setKey("locationId", locationId);
					ErrorReporter.setKey("cityId", cityId);
					ErrorReporter.report(new IllegalStateException("cityInfo missing"));
					continue;
				}

			}
			String landscapeId = locationInfo.findLandscapeId();

			// Unset and non-remote ids are not recorded. Only short ids parsed from remote ids are
			// compared with directory names.
			if (landscapeId == null || !LandscapeInfo.isRemote(landscapeId)) continue;
			String shortId = LandscapeServer.parseShortId(landscapeId);
			usedShortIds.add(shortId);
		}

		// keep the default landscape
		String defLandscapeId = "com.yowindow.village";
		if (LandscapeInfo.isRemote(defLandscapeId)) usedShortIds.add(LandscapeServer.parseShortId(defLandscapeId));

		// The geolocation landscape and the random controller's current and next landscapes are
		// also kept, so a landscape in use or coming up next is not deleted.
		String landscapeId = YoHost.getInstance().getModel().getLocationManager().getGeoLocationInfo().getLandscape();
		if (landscapeId != null && LandscapeInfo.isRemote(landscapeId)) usedShortIds.add(LandscapeServer.parseShortId(landscapeId));

		// keep current and next random landscapes
		RandomLandscapeController rlc = YoModel.INSTANCE.getLandscapeManager().getRandomController();
		String currentId = rlc.getCurrentId();
		if (LandscapeInfo.isRemote(currentId)) usedShortIds.add(LandscapeServer.parseShortId(currentId));
		String nextId = rlc.getNextId();
		if (nextId != null && LandscapeInfo.isRemote(nextId)) usedShortIds.add(LandscapeServer.parseShortId(nextId));

		// The filter runs here, so the set of directories to delete is fixed when the task is
		// built, not when it runs.
		File[] unused = dir.listFiles((dir1, name) -> isUnusedLandscapeDir(usedShortIds, dir1, name));
		if (unused == null) return null;

		if (unused.length > 0) Logger.info("createPurgeUnusedServerPhotoLandscapesTask: total to remove " + unused.length);
		return new Task() {
			@Override
			public void doRun() {
				for (File dir: unused) {
					Logger.info("createPurgeUnusedServerPhotoLandscapesTask: removing " + dir.getAbsolutePath());
					FileUtil.delete(dir);
				}
			}
		};
	}

	/**
	 * A directory counts as unused when its name is not among the used short ids. Plain files are
	 * never selected.
	 */
	private static boolean isUnusedLandscapeDir (Set usedShortIds, File dir, String name) {
		File d = new File(dir, name);
		if(!d.isDirectory()) return false;

		// if landscape is used by at least one location, it must be kept
		if (usedShortIds.contains(name)) return false;

		String remoteLandscape = LandscapeServer.resolvePhotoLandscapeUrl(name);
		LandscapeInfo info = LandscapeInfoCollection.getOrNull(remoteLandscape);
		return true;
	}

	/**
	 * Starts the purge when the scheduled purge time is unset or has passed.
	 */
	public void onPurgeTime() {
		Logger.info("onPurgeTime()");
		long next = GeneralSettings.getNextFilesPurgeGmt();
		long gmt = TimeUtils.now();
		// The next time is stored before the task is built, so if building throws, the next try
		// still waits a day. For example, at now = T the next purge is set to T + 86400000.
		if(TimeUtils.isUnset(next) || gmt > next) {
			GeneralSettings.setNextFilesPurgeGmt(gmt + purgeIntervalMs);
			Task task = this.createPurgeTask();
			FileTaskQueue.INSTANCE.enqueue(task);
		}
	}
}
