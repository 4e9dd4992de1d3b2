/*
 * Queues downloads of search results in lists held by the ContextApplication singleton, so every
 * caller works on the same queued and completed lists. A start intent with the add action carries
 * a parcelable SearchResultEntity to addToDownloadQueue. That method rejects entries whose
 * temporary download URL matches a queued job, then starts a DownloadProcess that saves mp3 files
 * into the external storage music folder. A shared listener moves each finished job from the
 * queued list to the completed list.
 */
package my.talrorex.ushv.service;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;

import java.util.ArrayList;

import my.talrorex.ushv.ContextApplication;
import my.talrorex.ushv.download.DownloadProcess;
import my.talrorex.ushv.download.IDownloadProcess;
import my.talrorex.ushv.entity.SearchResultEntity;

public class DownloadService extends Service {

	public static final String EXTRA_SEARCHRESULT_ENTITY = "searchResult_Entity";
	public static final String ACTION_ADD_TO_DOWNLOAD = "add_to_download";

	/**
	 * One listener serves every job; when a job ends it is removed from the queue, added to the
	 * completed list, and passed to the notification hook.
	 */
	private IDownloadProcess mDownloadJobListener = new IDownloadProcess() {
		public void downloadStarted() {

		};

		public void downloadEnded(DownloadProcess job) {
			getQueuedDownloads().remove(job);
			getCompletedDownloads().add(job);
			displayNotifcation(job);
		}
	};

	public DownloadService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		if (intent != null) {
			// Intents with any other action are ignored.
			if (intent.getAction().equals(ACTION_ADD_TO_DOWNLOAD)) {
				SearchResultEntity entry = intent.getParcelableExtra(EXTRA_SEARCHRESULT_ENTITY);
				// The service's startId becomes the job's id.
				addToDownloadQueue(entry, startId);
			}
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void displayNotifcation(DownloadProcess job) {

	}

	/**
	 * For example, if external storage is at /sdcard, this returns /sdcard/music.
	 */
	public static String getDownloadPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "music";
	}

	public void addToDownloadQueue(SearchResultEntity result, int id) {

		String path = getDownloadPath();

		String format = "mp3";

		// skip entries whose download url is already queued
		boolean contains = false;
		// Only queued jobs are compared: a queued job whose URL is null never matches, and
		// completed jobs are not checked, so an entry that already finished can be queued again.
		for (int i = 0; i < getQueuedDownloads().size(); i++) {
			if (getQueuedDownloads().get(i).getDownloadingEntity().getDownloadUrlTmp() != null
					&& getQueuedDownloads().get(i).getDownloadingEntity().getDownloadUrlTmp()
							.equals(result.getDownloadUrlTmp())) {
				contains = true;
				break;
			}
		}
		if (contains) return; 

		DownloadProcess job = new DownloadProcess(result, path, id, format);
		job.setListener(mDownloadJobListener);

		// The job is queued before it starts, so it is already in the list when its end callback
		// removes it.
		getQueuedDownloads().add(job);
		job.start();

	}

	/**
	 * Each call fetches the list again from the ContextApplication singleton instead of keeping a
	 * reference.
	 */
	public ArrayList<DownloadProcess> getQueuedDownloads() {
		return ContextApplication.getInstance().getQueuedDownloads();
	}

	public ArrayList<DownloadProcess> getCompletedDownloads() {
		return ContextApplication.getInstance().getCompletedDownloads();
	}

}
