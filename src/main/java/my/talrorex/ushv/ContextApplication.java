/*
 * Holds process-wide state for a music player: the song list, index, list type and play mode that
 * SendPlayMusicBroadcast hands to MusicService, plus a static list of open activities that the
 * add, remove and quit methods manage. onCreate records the singleton, starts a DownloadTask,
 * creates the two download lists, opens the shared DatabaseAdapter and then asks ProxyManager to
 * update proxies. Download requests go through an IDownload; the default inner implementation
 * forwards each request as an intent to DownloadService and reports the lists held here. quit
 * closes the database and finishes activities from newest to oldest before ending the process.
 */
package my.talrorex.ushv;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.List;

import my.talrorex.ushv.Utils.ImageCache;
import my.talrorex.ushv.Utils.MyLog;
import my.talrorex.ushv.db.DatabaseAdapter;
import my.talrorex.ushv.download.DownloadProcess;
import my.talrorex.ushv.download.DownloadTask;
import my.talrorex.ushv.download.IDownload;
import my.talrorex.ushv.entity.ClientParam;
import my.talrorex.ushv.entity.FolderList;
import my.talrorex.ushv.entity.SearchResultEntity;
import my.talrorex.ushv.entity.Song;
import my.talrorex.ushv.entity.SongList;
import my.talrorex.ushv.musicPlay.PlayMode;
import my.talrorex.ushv.musicPlay.ReceiverFlag;
import my.talrorex.ushv.search.ProxyManager;
import my.talrorex.ushv.service.DownloadService;
import my.talrorex.ushv.service.MusicService;

public class ContextApplication extends Application {
	public static ContextApplication getInstance() {
		return mInstance;
	}

	/**
	 * Set only in onCreate, so getInstance returns null until the application object has been
	 * created.
	 */
	private static ContextApplication mInstance;

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned before the rest of setup so any code reached from here onward can already use
		// getInstance.
		mInstance = this;

		/*
		 * start the download task
		 */
		try {
			// The constructor never sets this field, so a task is built on first create; any
			// exception from starting it is caught so the download lists and database are still
			// set up.
			if (mDownloadTask == null) {
				mDownloadTask = new DownloadTask(null);
			}
			mDownloadTask.execute();
		} catch (Exception e) {
		}

		// Both lists start empty; the inner IDownload reads these fields directly, so replacing
		// them through the setters changes what it reports.
		mQueuedDownloads = new ArrayList<DownloadProcess>();
        mCompletedDownloads = new ArrayList<DownloadProcess>();
        
        // dbAdapter is static, so an existing adapter is reused and only reopened when its db
        // handle reports closed.
        if(dbAdapter == null)
    	{
    		dbAdapter = new DatabaseAdapter(this);
    		dbAdapter.open();
    		
    	}
        else if(!dbAdapter.db.isOpen())
        {
        	dbAdapter.open();
        }
        
        ProxyManager.sharedInstance().updateProxies();
	}
	

	/**
	 * manage the activity stack for the whole applications
	 */
	private static ArrayList<Activity> mActivities;

	public static void addActivity(Activity activity) {
		if (mActivities == null) {
			mActivities = new ArrayList<Activity>();
		}
		mActivities.add(activity);
	}

	public static void removeActivity(Activity activity) {
		try {
			if (mActivities != null) {
				// The activity is finished before it leaves the list; the log then shows
				// isFinishing and the remaining count.
				activity.finish();
				mActivities.remove(activity);
				MyLog.d("hotmusic", "activity " + activity.getClass().getName()
						+ " is finishing?=" + activity.isFinishing() + " count:"
						+ mActivities.size());
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Zero before the first addActivity, since the list is created lazily there.
	 */
	public static int GetActivityCount() {
		return mActivities != null ? mActivities.size() : 0;
	}

	/**
	 * Matches on the fully qualified class name from getClass().getName() and returns true at the
	 * first match.
	 */
	public static boolean GetActivity(String activityname) {
		Activity activity;
		String name;
		for (int i = 0; i < mActivities.size(); i++) {
			activity = mActivities.get(i);
			name = activity.getClass().getName();
			if (name.equals(activityname)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Walks backwards so removing index i does not shift entries not yet visited; every activity
	 * of the named class is finished and removed.
	 */
	public static void RemoveActivity(String activityname) {
		Activity activity;
		String name;
		int count = mActivities.size();
		for (int i = count - 1; i >= 0; i--) {
			activity = mActivities.get(i);
			name = activity.getClass().getName();
			if (name.equals(activityname)) {
				activity.finish();
				mActivities.remove(i);
			}
		}
	}

	public static void quit() {
		dbAdapter.close();
		if (mActivities != null) {
			Activity activity;
			// With three entries the loop visits 2, 1, 0 and stops when i reaches -1; with an
			// empty list the first --i gives -1, so the body never runs.
			int i = mActivities.size();
			while (--i != -1) {
				activity = mActivities.get(i);
				activity.finish();
				mActivities.remove(i);
			}
		}
		// Runs after the database is closed and all tracked activities are finished, ending the
		// process.
		System.exit(0);
	}

	public static String TAG = "hotmusic";

	public static final String ACTIVITY_ACTION = "ACTIVITY_ACTION";
	public static final String SERVICE_ACTION = "SERVICE_ACTION";
	public static final String UPDATEDOWNLIST_ACTION = "UPDATEDOWNLIST_ACTION";
	public static final String SHOW_HIDE_CTRLVIEW = "SHOW_HIDE_CTRLVIEW";
	public static final String AUTOCLOSEALARM_ACTION = "AUTOCLOSEALARM_ACTION";
	public static final String LOADALBUMIMG_ACTION = "LOADALBUMIMG_ACTION";
	public static final String LOADPLAYINFO_ACTION = "LOADPLAYINFO_ACTION";
	/** Held by this app alone (signature level): the receivers take broadcasts only from it. */
	public static final String BROADCAST_PERMISSION = "my.talrorex.ushv.permission.BROADCAST";
	public static Boolean IsChinese = false;

	/**
	 * Index into songList, sent to the service as "position".
	 */
	public static int mCurrentIndex = 0;
	public static SongList songList = new SongList();
	public static FolderList allFolderInfo = new FolderList();
	static List<Song> allLocalSongs = new ArrayList<Song>();
	public static int mCurrentPlayListId = 0;

	public static final String LASTPLAYED_LIST = "LastPlayedList";
	public static final String LASTPLAYED_SONG = "LastPlayedSong";
	public static final String LASTPLAYED_LISTTYPE = "LastPlayedListType";
	public static int mCurrentListType = 0;
	/**
	 * Sent to MusicService only when the service is first started, not in the later play
	 * broadcasts.
	 */
	public static int mPlayMode = PlayMode.PM_ORDER;

	/**
	 * Set by SendPlayMusicBroadcast after it starts MusicService; while true, later plays go out
	 * as broadcasts instead of new service starts.
	 */
	public static boolean mIsServiceStart = false;

	public static int scanSongsCount = 0;
	public static int addSongsCount = 0;
	public static String sdCardPath = null;
	public static int mSleepTimer = -1;
	/**
	 * dialog or something like it
	 */
	public Dialog mScanningDialog;
	public Dialog mExitHintsDlg;

	/**
	 * some controls
	 */
	public static GestureDetector mGestureDetector;
	public static ViewFlipper container;
	public static ImageView imageFavorite;
	public static ClientParam mClientParam;
	// a seekbar for seeking
	public SeekBar seekBar;

	/**
	 * while scanning songs,use the dialog for hints
	 */
	public static final int SHOWSCANRESULT = 3;
	/**
	 * These values, 3 to 15, and ADDSONGS and SELECTSCANFOLDER, 1 and 2, are all distinct, so each
	 * can serve as its own id.
	 */
	public static final int SCANNINGDLG = 4;
	public static final int NOSDCARDDLG = 5;
	public static final int CREATEPLAYLIST = 6;
	public static final int RENAMEPLAYLIST = 7;
	public static final int DELETEPLAYLIST = 8;
	public static final int ADDSONGSTOPLAYLIST = 9;
	public static final int DELETESONGS = 10;
	public static final int SHOWPLAYINGQUEUE = 11;
	public static final int SETTINGSDLG = 12;
	public static final int EDITMP3TAG = 13;
	public static final int SLEEPTIMERSETTING = 14;
	public static final int EXITHINTS = 15;

	/**
	 * scan local music for device; and the select folder view for scanning
	 * music;
	 */
	public static final int ADDSONGS = 1;
	public static final int SELECTSCANFOLDER = 2;

	/**
	 * the playing state of the music app
	 */
	public static int mPlayState;
	public static int SeletedIndexForOper = -1;
	public static Boolean IsEdited;
	public static String EditAlbumString;
	public static String EditSongTitleString;
	public static String EditArtistString;
	public static Context contextDlg;
	public static DatabaseAdapter dbAdapter;
	public static final String IMUSIC_INFOS = "hotmusic_Infos";
	public static final String DOWNLOADED_ACTION = "DOWNLOADED";
	ImageCache mImageCache;

	/**
	 * Stays null until set or until getDownloadInterface creates the intent-based default.
	 */
	private IDownload mDownloadInterface;
	private ArrayList<DownloadProcess> mQueuedDownloads;
	private ArrayList<DownloadProcess> mCompletedDownloads;
	public void setDownloadInterface(IDownload downloadInterface) {
        mDownloadInterface = downloadInterface;
    }

	public IDownload getDownloadInterface() {
		if (mDownloadInterface == null) {
			mDownloadInterface = new IntentDownloadInterface();
		}

		return mDownloadInterface;
	}

	public void setQueuedDownloads(ArrayList<DownloadProcess> queuedDownloads) {
        mQueuedDownloads = queuedDownloads;
    }

    public ArrayList<DownloadProcess> getQueuedDownloads() {
        return mQueuedDownloads;
    }

    public void setCompletedDownloads(
            ArrayList<DownloadProcess> completedDownloads) {
        mCompletedDownloads = completedDownloads;
    }

    public ArrayList<DownloadProcess> getCompletedDownloads() {
        return mCompletedDownloads;
    }

    /**
     * Reads "download_format" from the default shared preferences and returns "mp3" when the key
     * is unset.
     */
    public String getDownloadFormat() {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		return preferences.getString("download_format", "mp3");
	}

	public String getStreamEncoding() {
		return "mp3";
	}

	/**
	 * As an inner class it reads the outer list fields on every call rather than keeping its own
	 * copies of the references.
	 */
	private class IntentDownloadInterface implements IDownload {

		public void addToDownloadQueue(SearchResultEntity trackInfo) {
			Intent intent = new Intent(ContextApplication.this,
					DownloadService.class);
			intent.setAction("add_to_download");
			intent.putExtra("searchResult_Entity", trackInfo);
			// DownloadService receives the "add_to_download" action with the track under
			// "searchResult_Entity"; the queue lists here are not changed by this method itself.
			startService(intent);
		}

		public ArrayList<DownloadProcess> getAllDownloads() {
			// A new list is built on each call, so adding to or removing from the result leaves
			// the held lists unchanged, though the DownloadProcess objects are shared.
			ArrayList<DownloadProcess> allDownloads = new ArrayList<DownloadProcess>();

			// all downloads should include completed downloads first, then
			// queued downloads
			allDownloads.addAll(mCompletedDownloads);
			allDownloads.addAll(mQueuedDownloads);
			return allDownloads;
		}

		public ArrayList<DownloadProcess> getCompletedDownloads() {
			return mCompletedDownloads;
		}

		public ArrayList<DownloadProcess> getQueuedDownloads() {
			return mQueuedDownloads;
		}
	}

	public void SendPlayMusicBroadcast(Context context) {
		try {
			Intent servicIntent, intentLoadplayinfo;
			// The first call starts MusicService with the list, position, play mode, list type and
			// playlist id; later calls broadcast ACTIVITY_ACTION with SRF_PLAY and the same data
			// minus the play mode.
			if (mIsServiceStart) {
				servicIntent = new Intent(ContextApplication.ACTIVITY_ACTION);
				servicIntent.putExtra("ServiceReceiverFlag", ReceiverFlag.ServiceReceiverFlag.SRF_PLAY);
				servicIntent.putExtra("songList", songList);
				servicIntent.putExtra("position", mCurrentIndex);
				servicIntent.putExtra("listType", mCurrentListType);
				servicIntent
						.putExtra("playListId", mCurrentPlayListId);
				sendBroadcast(servicIntent);
			} else {
				servicIntent = new Intent(context, MusicService.class);
				servicIntent.putExtra("songList", songList);
				servicIntent.putExtra("position", mCurrentIndex);
				servicIntent.putExtra("playMode", mPlayMode);
				servicIntent.putExtra("listType", mCurrentListType);
				servicIntent
						.putExtra("playListId", mCurrentPlayListId);
				startService(servicIntent);
				mIsServiceStart = true;
			}

			// Sent on both paths so receivers reload the play info whether the service was just
			// started or already running.
			intentLoadplayinfo = new Intent(ContextApplication.LOADPLAYINFO_ACTION);
			intentLoadplayinfo.putExtra("ReceiverFlag", ReceiverFlag.MainReceiverFlag.MRF_LOADPLAYINFO);
			sendBroadcast(intentLoadplayinfo);
		} catch (Exception e) {
			// Any failure while building or sending the intents is only logged, so the caller is
			// not interrupted.
			MyLog.d(
					"hotmusic",
					"ActivityMain_SendPlayMusicBroadcast_Exception:"
							+ e.getMessage());
		}
	}

	/**
	 * Runs before onCreate, so the image cache exists before any activity can call getImageCache.
	 */
	public ContextApplication() {
		selectFolderView = null;
		mImageCache = new ImageCache();
	}

	String selectPath;
	View selectFolderView = null;
	/**
	 * Started from onCreate; execute is called on it there and nowhere else in this class.
	 */
	DownloadTask mDownloadTask;

	public ImageCache getImageCache() {
		return mImageCache;
	}
}
