/*
 * Activity that shows the lyrics of the song the playback service is playing and keeps the
 * highlighted line in step with playback. A runtime receiver takes the service's "SERVICE_ACTION"
 * broadcasts and writes the shared ContextApplication fields. When the playing song differs from
 * the one whose lyrics were requested, LoadPlayInfo starts a LoadLRCThread, which reports back
 * through mSearchLRCHandler to handleMessage, and that passes the sentences to LyricCtrl. Progress
 * broadcasts then look up the sentence that contains the playback position and highlight it, while
 * loadPlayRowId makes both results and progress for any other song be ignored.
 */
package my.talrorex.ushv.lrc;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import my.talrorex.ushv.ContextApplication;
import my.talrorex.ushv.MinPlayActivityBase;
import my.talrorex.ushv.R;
import my.talrorex.ushv.Utils.MyLog;
import my.talrorex.ushv.entity.Song;
import my.talrorex.ushv.entity.SongList;
import my.talrorex.ushv.musicPlay.ReceiverFlag;
import my.talrorex.ushv.search.LoadLRCThread;

public class havelrc extends Activity implements Handler.Callback {

	int current, duration, pesition;
	TextView nolrc;
	private LyricCtrl mLyricCtrl;
	
	private int index = 0;
	private int CurrentTime = 0;
	private int CountTime = 0;
	/**
	 * Holds the fitted list returned by LyricCtrl.setSentences, so indices from
	 * getNowSentenceIndex match the lines the control draws.
	 */
	public List<Sentence> listSentences;
	Handler mSearchLRCHandler;
	/**
	 * Per instance, like loadPlayRowId: a new page loads the playing song's lyrics afresh.
	 */
	public boolean isLoadPlayinfo = false;
	/**
	 * Media ID of the song whose lyrics were last requested, -1 before any request; it is set
	 * before the loader thread starts.
	 */
	public long loadPlayRowId = -1;
	private List<LyricContent> LyricList = new ArrayList<LyricContent>();

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lrcview2);
		// Built on the main thread, so loader results reach handleMessage on the UI thread, where
		// views can be touched.
		mSearchLRCHandler = new Handler(this);
		mLyricCtrl = (LyricCtrl) findViewById(R.id.lyricCtrl);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int W = dm.widthPixels;
		int H = dm.heightPixels;
		// Scales a 25 px font at 480 px screen width; a 1080 px wide screen gives (int)(1080 /
		// 480.0 * 25) = 56.
		int fontsize = (int) (W / 480.0 * 25);
		mLyricCtrl.setLyricCtrlTextSize(fontsize);
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction("SERVICE_ACTION");
		// From Android 13 a runtime receiver must be declared exported or not;
		// RECEIVER_NOT_EXPORTED restricts it to broadcasts from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, mFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			// Only senders holding the app's signature permission reach it.
			registerReceiver(receiver, mFilter, ContextApplication.BROADCAST_PERMISSION, null);
		}
	}


	@Override
	public boolean handleMessage(Message msg) {
		// The message type travels in arg1, not in what; other values are ignored but still
		// reported as handled.
		switch (msg.arg1) {
		case MinPlayActivityBase.GUI_LoadLRC: // 歌词加载完成
			Lyric lyricInfo = (Lyric) msg.obj;
			loadPlayLrc(lyricInfo);
			// Only songs with a positive media ID get their lyric file path saved to the database.
			if (lyricInfo.song != null && lyricInfo.song.getMediaID() > 0) {
				lyricInfo.song.setLyricPath(lyricInfo.lyricFilePath);
				ContextApplication.dbAdapter.updateSong(lyricInfo.song);
			}

			break;

		}
		return true;
	}

	// 加载歌词
	private void loadPlayLrc(Lyric lrcInfo) {
		// Drops results for any song other than the one last requested, such as a slow lookup that
		// finishes after the track changed.
		if (loadPlayRowId != lrcInfo.song.getMediaID())
			return;
		// 为sentences赋值
		listSentences = lrcInfo.GetSentences();
		TextView txtLyricState = (TextView) findViewById(R.id.nolrctextview);
		// Shows the no-lyrics text unless loading finished with at least one sentence.
		if (lrcInfo.isFinished && listSentences.size() > 0) {
			txtLyricState.setText("");
			txtLyricState.setVisibility(TextView.GONE);

			listSentences = mLyricCtrl.setSentences(listSentences);
			// Starts with the first line highlighted until the next progress broadcast.
			mLyricCtrl.SetIndex(0);
		} else {
			txtLyricState.setText(getString(R.string.UI_NoLRC));
			txtLyricState.setVisibility(TextView.VISIBLE);
		}

	}

	
	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate.
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	

	private void LoadPlayInfo() {
		// A request needs a song list and a current index that points at a song in it; otherwise
		// nothing is requested.
		if (ContextApplication.songList == null
				|| ContextApplication.mCurrentIndex < 0
				|| ContextApplication.songList.size() <= ContextApplication.mCurrentIndex
				|| ContextApplication.songList.GetSong(ContextApplication.mCurrentIndex) == null)
			return;
		Song song = ContextApplication.songList
				.GetSong(ContextApplication.mCurrentIndex);
		// Recorded before the thread starts, so loadPlayLrc can match the result against it.
		loadPlayRowId = song.getMediaID();
		isLoadPlayinfo = true;
		// Old lyrics are cleared at once, so the previous song's lines are not highlighted while
		// the new ones load.
		if (listSentences != null)
			listSentences.clear();
		if (mLyricCtrl != null)
			mLyricCtrl.clearSentences();

		LoadLRCThread logSearch = new LoadLRCThread(mSearchLRCHandler);
		logSearch.setSong(song);
		logSearch.setIsAutoDownloadLyric(true);
		logSearch.start();
		// CountTime takes the duration from the latest play-info broadcast.
		CountTime = duration;
	}

	// 获得当前歌词的行号，找不到时返回-1
	private int getNowSentenceIndex(long time) {
		// A linear scan returns the first sentence whose isInTime accepts the position, or -1 when
		// none does, for example in a gap between lines.
		int index = -1;
		for (int i = 0; i < listSentences.size(); i++) {
			if (listSentences.get(i).isInTime(time)) {
				index = i;
				break;
			}
		}
		return index;
	}

	// 接收service发送的广播，以接收歌曲信息
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			try {
				// getExtras() is null for a broadcast without extras; the resulting exception is
				// caught and logged at the end.
				ContextApplication.mPlayState = intent
						.getExtras().getInt("playState");
				// 接收不同服务发送的广播的状态信息
				int receiverFlag = intent
						.getExtras().getInt("ActivityReceiverFlag");

				switch (receiverFlag) {
				case ReceiverFlag.ActivityReceiverFlag.ARF_IS_PLAYING: // 正在播放

					ContextApplication.mCurrentIndex = intent.getExtras().getInt("currentIndex");
					MyLog.d("hotmusic",String.format("ActivityReceiverFlag.ARF_IS_PLAYING mCurrentIndex:%d",ContextApplication.mCurrentIndex));								
					duration = intent.getExtras().getInt("duration");
					// Requests lyrics when none were requested yet, when the playing song's ID
					// differs from loadPlayRowId, or when that ID is 0. For example, a loaded ID
					// of 42 with song 42 playing does nothing, song 57 playing triggers a reload,
					// and an ID of 0 reloads on every such broadcast.
					if (ContextApplication.songList != null
							&& 
							ContextApplication.songList.GetSong(ContextApplication.mCurrentIndex) != null
							&& (!isLoadPlayinfo
									|| (isLoadPlayinfo && loadPlayRowId != ContextApplication.songList.GetSong(
											ContextApplication.mCurrentIndex)
											.getMediaID()) || (isLoadPlayinfo && ContextApplication.songList.GetSong(
											ContextApplication.mCurrentIndex)
											.getMediaID() == 0)

							))
						LoadPlayInfo();

					MyLog.d("hotmusic",
							"ActivityPlayMusic_ActivityOnReceive IS_PLAYING CurrentIndex:"
									+ ContextApplication.mCurrentIndex);
					break;
				case ReceiverFlag.ActivityReceiverFlag.ARF_UPDATE_SEEKBAR: // 更新播放进度

					ContextApplication.mCurrentIndex = intent.getExtras().getInt("currentIndex");

					// Uses return, not break, so it leaves onReceive entirely.
					if (ContextApplication.songList == null
							|| 
							ContextApplication.songList.GetSong(ContextApplication.mCurrentIndex) == null)
						return;
					// A progress update that arrives before any play info still triggers the lyric
					// request.
					if (!isLoadPlayinfo) {
						LoadPlayInfo();
					}
					// Ignores positions that belong to a song other than the one whose lyrics were
					// requested.
					if (loadPlayRowId != ContextApplication.songList
							.GetSong(ContextApplication.mCurrentIndex)
							.getMediaID())
						return;
					int currentPosition = intent.getExtras().getInt(
							"currentPosition");
					CurrentTime = currentPosition;
					if (listSentences != null && listSentences.size() > 0) {
						// May pass -1, which leaves the control blank until a line matches.
						mLyricCtrl.SetIndex(getNowSentenceIndex(currentPosition));
						mLyricCtrl.invalidate();

					}
					break;

				case ReceiverFlag.ActivityReceiverFlag.ARF_RETURN_PLAYINFO:
					// 传送过来的songList和mCurrentIndex进行修改----
					ContextApplication.mCurrentIndex = intent.getExtras().getInt(
							"currentIndex");
					// Replaces the shared song list with the list deserialized from the intent.
					ContextApplication.songList = (SongList) intent.getExtras()
							.getSerializable("songList");

					duration = intent.getExtras().getInt("duration");
					// Applies the same reload rule as the playing case, checked after the song
					// list has been replaced.
					if (ContextApplication.songList != null
							&& 
							ContextApplication.songList.GetSong(ContextApplication.mCurrentIndex) != null
							&& (!isLoadPlayinfo
									|| (isLoadPlayinfo && loadPlayRowId != ContextApplication.songList.GetSong(
											ContextApplication.mCurrentIndex)
											.getMediaID()) || (isLoadPlayinfo && ContextApplication.songList.GetSong(
											ContextApplication.mCurrentIndex)
											.getMediaID() == 0)))
							LoadPlayInfo();
					break;

				default:
					break;
				}
			} catch (Exception ex) {
				MyLog.d("hotmusic", "ActivityPlayMusic_ActivityOnReceive_Exception:"
						+ ex.getMessage());
			}
		}

	};

	
}
