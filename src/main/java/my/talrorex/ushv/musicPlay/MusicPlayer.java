/*
 * Plays the songs of a SongList by index through one Android MediaPlayer, and reports each change
 * to the screens as a "SERVICE_ACTION" broadcast whose ActivityReceiverFlag extra says what
 * happened. Callers set the list, index, mode, list type and playlist id through the setters, then
 * call PlayMusic or the navigation methods. A background thread broadcasts the position once a
 * second while playing. A HandlerThread runs track completion and the skip after a failed track,
 * so mCurrentIndex and mPlayState are touched from several threads. Release stops both threads and
 * frees the player, and must be the last call.
 */
package my.talrorex.ushv.musicPlay;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Random;

import my.talrorex.ushv.R;
import my.talrorex.ushv.Utils.MyLog;
import my.talrorex.ushv.entity.Song;
import my.talrorex.ushv.entity.SongList;

public class MusicPlayer implements Handler.Callback {

	private MediaPlayer mMediaPlayer;
	private Context mContext;
	private int mCurrentIndex;// 从0开始
	/**
	 * Holds a PlayMode value. It starts at 0, which matches no case in MusicCompletion, so a
	 * finished track starts nothing until setPlayMode is called.
	 */
	private int mPlayMode;
	/**
	 * Holds a PlayState value. Every broadcast carries it, and the progress thread reads it to
	 * decide whether to report.
	 */
	private int mPlayState;
	private SongList mSongList;
	private Random mRandom;// 随机对象
	/**
	 * This and mCurrentListType are only stored and echoed back by SendPlayInfo; playback never
	 * reads them.
	 */
	private int mCurrentPlayListId = 0;
	private int mCurrentListType = 0;
	private Thread mUpdateProgressThread;
	private Handler mHandler;
	private Looper mLooper;
	/**
	 * Message codes for handleMessage, which runs them on the HandlerThread's looper.
	 */
	private final static int MSG_PLAYNEXT = 1;
	private final static int MSG_MusicCompletion = 2;

	public MusicPlayer(Context context) {
		mContext = context;
		mRandom = new Random();
		mMediaPlayer = new MediaPlayer();

		mUpdateProgressThread = new Thread(new Runnable() {

			@Override
			public void run() {
				// The loop ends when Release interrupts it. Any other exception is only logged, and
				// polling resumes on the next pass.
				while (true) {
					try {
						// Only the playing state is reported, so pausing, stopping or an error
						// halts the seek bar updates without stopping the thread.
						if (mPlayState == PlayState.PS_PLAYING) {
							int currentPosition = mMediaPlayer.getCurrentPosition();
							Intent sendIntent = new Intent("SERVICE_ACTION");
							sendIntent.putExtra("ActivityReceiverFlag",
									ReceiverFlag.ActivityReceiverFlag.ARF_UPDATE_SEEKBAR);
							sendIntent.putExtra("playState", mPlayState);
							sendIntent.putExtra("currentIndex", mCurrentIndex);
							sendIntent.putExtra("currentPosition", currentPosition);
							mContext.sendBroadcast(sendIntent);
						}

						Thread.sleep(1000);
					} catch (InterruptedException e) {
						MyLog.d("hotmusic", "PlayMusic_InterruptedException:" + e.getMessage());
						return;
					} catch (Exception e) {
						MyLog.d("hotmusic", "PlayMusic_Exception:" + e.getMessage());
					}
				}
			}
		});
		mUpdateProgressThread.start();

		// Completion and play-next work is handed to this thread, so PlayMusic's blocking prepare
		// and its one-second error sleep run here and not in the MediaPlayer callback.
		HandlerThread thread = new HandlerThread("EXMusicPlayer");
		thread.start();
		mLooper = thread.getLooper();
		mHandler = new Handler(mLooper, this);

		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				// With looping on in single-loop mode, MediaPlayer does not call this, so the
				// track repeats without passing through MusicCompletion.
				mHandler.sendEmptyMessage(MSG_MusicCompletion);
			}
		});
	}

	/**
	 * Sends a full snapshot, including the whole song list, for a screen that needs to rebuild its
	 * view. The other broadcasts carry only the fields that changed.
	 */
	public void SendPlayInfo() {
		Intent sendIntent = new Intent("SERVICE_ACTION");
		sendIntent.putExtra("ActivityReceiverFlag",
				ReceiverFlag.ActivityReceiverFlag.ARF_RETURN_PLAYINFO);
		sendIntent.putExtra("playState", mPlayState);
		sendIntent.putExtra("currentIndex", mCurrentIndex);
		sendIntent.putExtra("duration", mMediaPlayer.getDuration());
		sendIntent.putExtra("songList", mSongList);
		sendIntent.putExtra("listType", mCurrentListType);
		sendIntent.putExtra("playListId", mCurrentPlayListId);
		mContext.sendBroadcast(sendIntent);
	}

	/**
	 * Looping is applied at once, so switching in or out of single-loop mode affects the track
	 * already playing.
	 */
	public void setPlayMode(int playMode) {
		MyLog.d("hotmusic", "MusicPlayer_setPlayMode:" + playMode);
		mPlayMode = playMode;
		if (playMode == PlayMode.PM_SINGLE_LOOP) {
			mMediaPlayer.setLooping(true);
		} else {
			mMediaPlayer.setLooping(false);
		}
	}

	public void setSongList(SongList songList) {
		mSongList = songList;
	}

	/**
	 * Only moves the index; it does not play. PlayMusic uses the index in its broadcasts and does
	 * not change it, so callers set it before playing.
	 */
	public void setCurrentSong(int currentSong) {
		mCurrentIndex = currentSong;
	}

	public void setCurrentListType(int listType) {
		mCurrentListType = listType;
	}
	
	public void setCurrentPlayListId(int playlistId){
		mCurrentPlayListId = playlistId;
	}

	/**
	 * 播放指定音乐
	 */
	public void PlayMusic(final Song song) {
		try {
			MyLog.d("hotmusic", "MusicPlayer_PlayMusic:" + song.getTitle() + ";CurrentIndex:" + mCurrentIndex
							+ ";mUpdateProgressThread.state: " + mUpdateProgressThread.getState().toString());
			// reset() returns the player to the idle state so setDataSource is accepted whatever
			// was playing before. Nothing plays until start() below succeeds.
			mPlayState = PlayState.PS_STOP;
			mMediaPlayer.reset();
			// 路径以 http: 或 https: 开头的即为在线地址
			if (!song.getFilePath().toLowerCase().startsWith("http")) {
				File file = new File(song.getFilePath());
				if (file != null) {
					FileInputStream fis = new FileInputStream(file);
					if (fis != null) {
						// the player keeps its own copy of the descriptor
						try {
							mMediaPlayer.setDataSource(fis.getFD());
						} finally {
							fis.close();
						}
					}
				}
			} else {
				mMediaPlayer.setDataSource(song.getFilePath());
			}
			// prepare() is synchronous, so a remote source blocks the calling thread until enough
			// has loaded.
			mMediaPlayer.prepare();
			mMediaPlayer.start();
			mPlayState = PlayState.PS_PLAYING;
			Intent sendIntent = new Intent("SERVICE_ACTION");
			sendIntent.putExtra("ActivityReceiverFlag",
					ReceiverFlag.ActivityReceiverFlag.ARF_IS_PLAYING);
			sendIntent.putExtra("currentIndex", mCurrentIndex);
			sendIntent.putExtra("playState", mPlayState);
			sendIntent.putExtra("duration", mMediaPlayer.getDuration());
			mContext.sendBroadcast(sendIntent);

		} catch (FileNotFoundException e) {
			// A failed online source only shows a toast: no state broadcast is sent and no skip is
			// made, so the state stays PS_STOP.
			if (song.getFilePath().toLowerCase().startsWith("http")) {// 如果是在线播放
				Toast toast = Toast.makeText(mContext, R.string.Err_Down_Play,
						Toast.LENGTH_LONG);
				toast.show();
			}else {
				MyLog.d("hotmusic", "MusicPlayer_PlayMusic_FileNotFoundException:" + e.getMessage()
						+  e.getStackTrace());
				mPlayState = PlayState.PS_FILE_NOT_FOUND;
				Intent sendIntent = new Intent("SERVICE_ACTION");
				sendIntent.putExtra("ActivityReceiverFlag",
						ReceiverFlag.ActivityReceiverFlag.ARF_IS_PLAYING);
				sendIntent.putExtra("currentIndex", mCurrentIndex);
				sendIntent.putExtra("playState", mPlayState);
				mContext.sendBroadcast(sendIntent);

				// A skip is posted only when another song exists. With one song the same failing
				// file would be retried forever.
				if (mSongList.size() > 1) {
					mHandler.sendEmptyMessage(MSG_PLAYNEXT);
				}
			}
		} catch (Exception e) {
			if (song.getFilePath().toLowerCase().startsWith("http")) {// 如果是在线播放
				Toast toast = Toast.makeText(mContext, R.string.Err_Down_Play,
						Toast.LENGTH_LONG);
				toast.show();
			}else {
				MyLog.d("hotmusic", "MusicPlayer_PlayMusic_Exception:" + e.getMessage() + e.getStackTrace());
				mPlayState = PlayState.PS_ERROR_UNKNOWN;
				Intent sendIntent = new Intent("SERVICE_ACTION");
				sendIntent.putExtra("ActivityReceiverFlag",
						ReceiverFlag.ActivityReceiverFlag.ARF_IS_PLAYING);
				sendIntent.putExtra("currentIndex", mCurrentIndex);
				sendIntent.putExtra("playState", mPlayState);
				mContext.sendBroadcast(sendIntent);

				// The sleep blocks whichever thread called PlayMusic, so when the handler thread
				// skips past several broken files in a row, each one costs at least a second.
				try {
					Thread.sleep(1000);// 避免过与频繁递归播放下一首
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}

				if (mSongList.size() > 1) {
					mHandler.sendEmptyMessage(MSG_PLAYNEXT);
				}
			}
		}
	}

	/**
	 * 从当前进度继续播放
	 */
	public void ContinuePlay() {
		try {
			mMediaPlayer.start();
			mPlayState = PlayState.PS_PLAYING;
			Intent sendIntent = new Intent("SERVICE_ACTION");
			sendIntent.putExtra("ActivityReceiverFlag", ReceiverFlag.ActivityReceiverFlag.ARF_IS_PLAYING);
			sendIntent.putExtra("currentIndex", mCurrentIndex);
			sendIntent.putExtra("playState", mPlayState);
			sendIntent.putExtra("duration", mMediaPlayer.getDuration());
			mContext.sendBroadcast(sendIntent);
		} catch (Exception e) {
			MyLog.d("hotmusic", "MusicPlayer_ContinuePlay_Exception:" + e.getMessage());
		}
	}

	/**
	 * Runs on the handler thread after each track ends, and chooses the next action from
	 * mPlayMode.
	 */
	private void MusicCompletion() {
		// 一首歌曲播放完成后的动作需要根据播放模式做调整（单曲循环1，顺序播放2，列表循环3，随机播放4）
		try {
			switch (mPlayMode) {
			case PlayMode.PM_SINGLE_LOOP:
				if (mSongList != null && mSongList.GetSong(mCurrentIndex) != null) {
					PlayMusic(mSongList.GetSong(mCurrentIndex));
				}
				break;
			case PlayMode.PM_ORDER:
				// In order mode a list of 5 finishing index 4 stops and broadcasts
				// ARF_IS_PLAY_FINISHED, while finishing index 2 moves on to index 3.
				if (mCurrentIndex == mSongList.size() - 1) {
					mMediaPlayer.stop();
					mPlayState = PlayState.PS_PLAYLIST_FINISHED;
					Intent sendIntent = new Intent("SERVICE_ACTION");
					sendIntent.putExtra("ActivityReceiverFlag", ReceiverFlag.ActivityReceiverFlag.ARF_IS_PLAY_FINISHED);
					sendIntent.putExtra("playState", mPlayState);
					mContext.sendBroadcast(sendIntent);
				} else {
					NextMusic();
				}
				break;
			case PlayMode.PM_LIST_LOOP:
				NextMusic();
				break;
			case PlayMode.PM_RANDOM:
				RandomPlay();
				break;
			}
		} catch (Exception e) {
			MyLog.d("hotmusic", "MusicPlayer_MusicCompletion_Exception:" + e.getMessage());
		}
	}

	/**
	 * Draws again, by recursion, until the index differs from the current one. With n songs that
	 * takes n/(n-1) draws on average, e.g. two draws for two songs. A one-song list replays index
	 * 0 without updating mCurrentIndex.
	 */
	private void RandomPlay() {
		try {
			if (mSongList != null && mSongList.size() > 0) {
				if (mSongList.size() == 1) {
					PlayMusic(mSongList.GetSong(0));
				} else {
					int randomNum = mRandom.nextInt(mSongList.size());
					if (randomNum != mCurrentIndex) {
						mCurrentIndex = randomNum;
						if (mSongList != null && mSongList.GetSong(mCurrentIndex) != null) {
							PlayMusic(mSongList.GetSong(mCurrentIndex));
						}
					} else {
						RandomPlay();
					}
				}
			}
		} catch (Exception e) {
			MyLog.d("hotmusic", "MusicPlayer_RandomPlay_Exception:" + e.getMessage());
		}
	}

	/**
	 * Does nothing and broadcasts nothing unless the player is really playing, so a second call is
	 * harmless.
	 */
	public void Pause() {
		try {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.pause();
				mPlayState = PlayState.PS_PAUSE;
				MyLog.d("hotmusic", "MusicPlayer_pause:mPlayState=" + mPlayState);
				Intent sendIntent = new Intent("SERVICE_ACTION");
				sendIntent.putExtra("ActivityReceiverFlag", ReceiverFlag.ActivityReceiverFlag.ARF_IS_PAUSE);
				sendIntent.putExtra("playState", mPlayState);
				mContext.sendBroadcast(sendIntent);
			}
		} catch (Exception e) {
			MyLog.d("hotmusic", "MusicPlayer_Pause_Exception:" + e.getMessage());
		}
	}

	/**
	 * Wraps past the end, e.g. index 4 of 5 songs becomes 0. In random mode it defers to
	 * RandomPlay, ignoring order.
	 */
	public void NextMusic() {
		if (mSongList != null) {
			if (mPlayMode != PlayMode.PM_RANDOM) {
				mCurrentIndex++;
				if (mCurrentIndex >= mSongList.size()) {
					mCurrentIndex = 0;
				}
				if (mSongList != null && mSongList.GetSong(mCurrentIndex) != null) {
					PlayMusic(mSongList.GetSong(mCurrentIndex));
				}
			} else {
				RandomPlay();
			}
		}
	}

	/**
	 * Wraps before the start, e.g. index 0 of 5 songs becomes 4.
	 */
	public void PreviousMusic() {
		if (mSongList != null) {
			if (mPlayMode != PlayMode.PM_RANDOM) {
				mCurrentIndex--;
				if (mCurrentIndex < 0) {
					mCurrentIndex = mSongList.size() - 1;
				}
				if (mSongList != null && mSongList.GetSong(mCurrentIndex) != null) {
					PlayMusic(mSongList.GetSong(mCurrentIndex));
				}
			} else {
				RandomPlay();
			}
		}
	}

	public void StopMusicPlay() {
		try {
			// Stopping resets the player, so the data source is dropped, and it acts only while
			// playing or paused.
			if (mMediaPlayer.isPlaying() || mPlayState == PlayState.PS_PAUSE) {
				mMediaPlayer.reset();
				mPlayState = PlayState.PS_STOP;
				Intent sendIntent = new Intent("SERVICE_ACTION");
				sendIntent.putExtra("ActivityReceiverFlag", ReceiverFlag.ActivityReceiverFlag.ARF_IS_STOP);
				sendIntent.putExtra("playState", mPlayState);
				mContext.sendBroadcast(sendIntent);
			}
		} catch (Exception e) {
			MyLog.d("hotmusic", "MusicPlayer_StopMusicPlay_Exception:" + e.getMessage());
		}
	}

	/**
	 * The progress is in milliseconds, the same unit the progress thread reports as
	 * currentPosition.
	 */
	public void SetProgress(int progress) {
		mMediaPlayer.seekTo(progress);
	}

	public boolean IsPlaying() {
		return mMediaPlayer != null && mMediaPlayer.isPlaying();
	}

	/**
	 * Interrupting ends the progress loop, and quitting the looper drops any queued completion or
	 * skip messages, so neither can act on the player after it has been released.
	 */
	public void Release() {
		mUpdateProgressThread.interrupt();
		mLooper.quit();
		if (mMediaPlayer != null) {
			// stop() is allowed only on a prepared player: an idle one is released as it is
			if (mMediaPlayer.isPlaying())
				mMediaPlayer.stop();
			mMediaPlayer.release();
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_PLAYNEXT:
			NextMusic();
			break;
		case MSG_MusicCompletion:
			MusicCompletion();
			break;
		}
		// Returning false lets the Handler's own handleMessage run as well; the Handler here is a
		// plain instance, so that adds nothing.
		return false;
	}

}
