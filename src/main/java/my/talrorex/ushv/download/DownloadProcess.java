/*
 * Tracks one song download, from its search-result entity to the finished file, and links it to
 * progress views, a listener and the app-wide download lists. start runs a DownloadTask, and
 * DownloadHelper.httpDownload calls setTotalSize and setDownloadedSize to turn bytes into a
 * percentage. setmIsError or setmIsComplited then record the outcome on the entity. Completion
 * also registers the file as a Song in the app database and the system media store, moves this
 * object from the queued list to the completed list, and drops its DownloadHelper entry.
 */
package my.talrorex.ushv.download;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

import my.talrorex.ushv.ContextApplication;
import my.talrorex.ushv.Utils.Helper;
import my.talrorex.ushv.entity.SearchResultEntity;
import my.talrorex.ushv.entity.Song;
import my.talrorex.ushv.musicPlay.ReceiverFlag;
import my.talrorex.ushv.viewAdapter.DownloadProcessAdapter;

public class DownloadProcess {

	ProgressBar mProgressBar;
	DownloadProcessAdapter mdlAdapter;
	TextView mTxtProgress;
	private SearchResultEntity mDownloadingEntity;
	private int mProgress, mStartId;
	private String mFormat;
	private DownloadTask mDownloadTask;

	private IDownloadProcess mListener;
	private Boolean mIsError;
	private Boolean mIsComplited;

	private long mTotalSize;
	private long mDownloadedSize;

	public SearchResultEntity getDownloadingEntity() {
		return mDownloadingEntity;
	}

	public void setmDownloadingEntity(SearchResultEntity playlistEntry) {
		this.mDownloadingEntity = playlistEntry;
	}

	public void setDestination(String string) {

	}

	public void setProgressBar(DownloadProcessAdapter dlAdapter,
			ProgressBar progressBar, TextView txtProgress) {
		mdlAdapter = dlAdapter;
		mProgressBar = progressBar;
		mTxtProgress = txtProgress;
	}

	public DownloadProcess(SearchResultEntity downloadingEntity,
			String destination, int startId, String downloadFormat) {
		mDownloadingEntity = downloadingEntity;
		mProgress = 0;
		mStartId = startId;
		mFormat = downloadFormat;
	}

	public void start() {
		// The task is created once and reused. An AsyncTask instance executes only once, so a
		// second start on the same object throws.
		if (mDownloadTask == null) {
			mDownloadTask = new DownloadTask(this);
		}
		mDownloadTask.execute();
	}

	public void pause() {

	}

	public void resume() {

	}

	public void cancel() {

	}

	public void setListener(IDownloadProcess listener) {
		this.mListener = listener;
	}

	public int getProgress() {
		return mProgress;
	}

	public void setProgress(int progress) {
		this.mProgress = progress;
	}

	public void setTotalSize(long totalSize) {
		// A negative length falls back to the search result size: the last character (the unit) is
		// dropped and the number is read as megabytes. For example, "3.5M" gives 3.5 * 1024 * 1024
		// = 3670016 bytes.
		if (totalSize < 0) {
			String searchSize = mDownloadingEntity.getSize();
			String strSearchSize = searchSize.substring(0,
					searchSize.length() - 1);
			mTotalSize = (long) (Float.parseFloat(strSearchSize) * 1024 * 1024);
		} else {
			mTotalSize = totalSize;
		}
	}

	public long getTotalSize() {
		return mTotalSize;
	}

	public void setDownloadedSize(long downloadedSize) {
		this.mDownloadedSize = downloadedSize;
		// Integer percentage: 1835008 of 3670016 bytes gives 50. setTotalSize must have run first,
		// because mTotalSize is the divisor.
		mProgress = (int) (mDownloadedSize * 100 / mTotalSize);
	}

	public long getDownloadedSize() {
		return mDownloadedSize;
	}

	public void notifyDownloadStarted() {
		if (mListener != null) {
			mListener.downloadStarted();
		}
		// The progress is reset after the callback, so the listener still sees the previous value.
		mProgress = 0;
	}

	public void notifyDownloadEnded() {
		if (mListener != null) {
			mListener.downloadEnded(this);
		}
		mProgress = 100;
	}

	public void notifyDownError() {

	}

	public void setStartId(int mStartId) {
		this.mStartId = mStartId;
	}

	public int getStartId() {
		return mStartId;
	}

	public void setFormat(String mFormat) {
		this.mFormat = mFormat;
	}

	public String getFormat() {
		return mFormat;
	}

	/**
	 * Returns null until setmIsError has been called, so unboxing the result can throw.
	 */
	public Boolean ismIsError() {
		return mIsError;
	}

	public void setmIsError(Boolean mIsError) {
		this.mIsError = mIsError;
		// Only true changes the entity status. Passing false leaves the earlier status in place.
		if (this.mIsError) {
			mDownloadingEntity.setStatus(DownloadHelper.Error);
		}
	}

	public Boolean getmIsComplited() {
		return mIsComplited;
	}

	public void setmIsComplited(Boolean mIsComplited) {
		this.mIsComplited = mIsComplited;
		if (this.mIsComplited) {
			mDownloadingEntity.setStatus(DownloadHelper.Completed);
			Song song = new Song();
			song.setTitle(mDownloadingEntity.getSongname());
			// Rebuilds the same path that DownloadHelper.download writes to. If the entity's
			// singer or song name changed after the download started, this path points elsewhere.
			String filePath = Helper.SDDOWNPATH
					+ mDownloadingEntity.getSinger() + "/"
					+ mDownloadingEntity.getSongname() + ".mp3";
			song.setFilePath(filePath);
			song.setArtist(mDownloadingEntity.getSinger());
			// A null or empty album is replaced by the song name.
			if (mDownloadingEntity.getAlbum() == null
					|| mDownloadingEntity.getAlbum().isEmpty()) {
				song.setAlbum(mDownloadingEntity.getSongname());
			} else {
				song.setAlbum(mDownloadingEntity.getAlbum());
			}
			song.setIsDownload(1);
			int mediaID = updateMediaDBInfo(filePath, song.getTitle(),
					song.getArtist(), song.getAlbum());
			song.setMediaID(mediaID);
			ContextApplication.dbAdapter.addSong(song);

			IDownload mIDownlaod = ContextApplication.getInstance()
					.getDownloadInterface();
			// The contains check keeps repeated completion calls from adding this object twice.
			if (!mIDownlaod.getCompletedDownloads().contains(this)) {
				mIDownlaod.getCompletedDownloads().add(this);
			}
			mIDownlaod.getQueuedDownloads().remove(this);
			// Removing the registry entry makes isUIPause report true for this URL from now on.
			DownloadHelper.removeDownload(mDownloadingEntity.getDownloadUrl());

			Intent sendIntent = new Intent("UPDATEDOWNLIST_ACTION");
			sendIntent.putExtra("MainReceiverFlag", ReceiverFlag.MainReceiverFlag.MRF_UPDATEDOWNLIST);
			ContextApplication.getInstance().sendBroadcast(sendIntent);

			Intent sendIntentDownlaoded = new Intent("DOWNLOADED");
			sendIntentDownlaoded.putExtra("MainReceiverFlag", ReceiverFlag.MainReceiverFlag.MRF_UPDATEDOWNLIST);
			ContextApplication.getInstance().sendBroadcast(sendIntentDownlaoded);
		}
	}

	/**
	 * Inserts a media store row for the file and returns its id, or -1 if the insert gives no URI.
	 * The scan broadcast sent after it asks the system to index the file.
	 */
	private int updateMediaDBInfo(String filePath, String title,
			String artist, String album) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Media.TITLE, title);
		values.put(MediaStore.Audio.Media.ARTIST, artist);
		values.put(MediaStore.Audio.Media.ALBUM, album);

		ContentResolver resolver = ContextApplication.getInstance()
				.getContentResolver();
		values.put(MediaStore.Audio.Media.DATA, filePath);
		Uri newUri = resolver.insert(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		if (newUri == null) {
			return -1;
		}
		// 获取新的歌曲的id
		int mediaID = (int) ContentUris.parseId(newUri);
		// 注意：一定要发送一个广播通知系统去扫描媒体文件，否则系统可能找不到添加的歌曲啊~~~
		ContextApplication
				.getInstance()
				.sendBroadcast(
						new Intent(
								Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
								Uri.fromFile(new File(filePath))));
		return mediaID;
	}

}
