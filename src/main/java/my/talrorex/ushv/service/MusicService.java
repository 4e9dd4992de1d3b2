/*
 * Plays music in the background and runs all of its player work on one HandlerThread. onCreate
 * posts MSG_Initialize, which registers a call-state listener and a receiver for "ACTIVITY_ACTION"
 * broadcasts. onStart copies list type, playlist id, position, song list and play mode from the
 * intent into fields and into MusicPlayer, then posts MSG_Play. The receiver turns each broadcast
 * into a message whose what is its ServiceReceiverFlag and whose obj is the intent, so start
 * requests and control commands reach handleMessage one at a time, in the order they were posted.
 * Calls pause playback, which resumes once the call ends if music had been playing. onDestroy
 * stops the thread, releases the player and unregisters both listeners.
 */
package my.talrorex.ushv.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import my.talrorex.ushv.ContextApplication;
import my.talrorex.ushv.Utils.MyLog;
import my.talrorex.ushv.entity.SongList;
import my.talrorex.ushv.musicPlay.MusicPlayer;
import my.talrorex.ushv.musicPlay.PlayState;
import my.talrorex.ushv.musicPlay.ReceiverFlag;

public class MusicService extends Service implements Handler.Callback{
	/**
	 * Internal message codes; messages from onCreate and onStart carry no obj, so only the first
	 * switch in handleMessage acts on them.
	 */
	private static final int MSG_Initialize = 100;
	private static final int MSG_Play = 101;
	private MusicPlayer mMusicPlayer;
	private SongList mSongList;
	/**
	 * These mirror the values last passed to MusicPlayer and are updated by start intents and
	 * SRF_PLAY broadcasts.
	 */
	private int mCurrentIndex;
	private int mCurrentPlayListId = 0;
	private int mCurrentListType = 0;
	/**
	 * Set when a ringing or off-hook call finds music playing, and cleared once playback resumes
	 * on idle.
	 */
	private boolean mResumeAfterCall = false;
	
	private Handler mHandler;
	private Looper mLooper;
	private PhoneStateListener mPhoneStateListener;
	MusicServiceReceiver mServiceReceiver;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		mMusicPlayer = new MusicPlayer(this);
		HandlerThread thread = new HandlerThread("PlayMusicService");
		thread.start();
		
		mLooper = thread.getLooper();
		// Because initialization is posted rather than called here, the receiver and call listener
		// are registered some time after onCreate returns.
		mHandler = new Handler(mLooper, this);
		mHandler.sendEmptyMessage(MSG_Initialize);
	}
	
	
	private void Initialize(){
		try {
			MyLog.d("hotmusic","MusicService_onCreate");
			InitListener();
			
			TelephonyManager tmgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			tmgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

			
			mServiceReceiver = new MusicServiceReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("ACTIVITY_ACTION");
			// Only senders holding BROADCAST_PERMISSION can reach the receiver; with no scheduler
			// given, onReceive runs on the main thread and only forwards work to mHandler.
			registerReceiver(mServiceReceiver, filter, ContextApplication.BROADCAST_PERMISSION, null);
			
		} catch (Exception e) {
			// A failure here leaves the service without its call listener or receiver, or both,
			// but playback started through onStart still works.
			MyLog.d("hotmusic","MusicService_onCreate_Exception:" + e.getMessage());
		}		
	}
	
	private void InitListener(){
		mPhoneStateListener = new PhoneStateListener() {
			public void onCallStateChanged(int state, String incomingNumber) {
				MyLog.d("hotmusic","MusicService_onCallStateChanged_state:" + state);
				if (state == TelephonyManager.CALL_STATE_RINGING) {
					// The OR keeps the flag set across the ringing-then-off-hook sequence:
					// playing, then RINGING sets true and pauses; OFFHOOK finds the player paused
					// but keeps true; IDLE resumes once.
					mResumeAfterCall = mMusicPlayer.IsPlaying() || mResumeAfterCall;
					try {
						mMusicPlayer.Pause();
					} catch (Exception e) {
						MyLog.d("hotmusic","MusicService_onCallStateChanged_CALL_STATE_RINGING_Exception:" + e.getMessage());
					}
				} else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
					mResumeAfterCall = mMusicPlayer.IsPlaying() || mResumeAfterCall;
					try {
						mMusicPlayer.Pause();
					} catch (Exception e) {
						MyLog.d("hotmusic","MusicService_onCallStateChanged_CALL_STATE_OFFHOOK_Exception:" + e.getMessage());
					}
				} else if (state == TelephonyManager.CALL_STATE_IDLE) {
					if (mResumeAfterCall) {
						try {
							mMusicPlayer.ContinuePlay();
						} catch (Exception e) {
							MyLog.d("hotmusic","MusicService_onCallStateChanged_CALL_STATE_IDLE_Exception:" + e.getMessage());	
						}
						// Cleared so that a later idle state with no call in between does not
						// resume playback.
						mResumeAfterCall = false;
					}
				}
			}
		};		
	}
	
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		try {
			MyLog.d("hotmusic","MusicService_onStart");
			 // Missing extras default to 0, so an intent with no extras starts at position 0 of a
			 // null list.
			 mCurrentListType = intent.getIntExtra("listType", 0);             

			 mCurrentPlayListId = intent.getIntExtra("playListId", 0); 

			 mCurrentIndex = intent.getIntExtra("position", 0);
			 
	         mSongList = (SongList)intent.getSerializableExtra("songList");

	         int playMode = intent.getIntExtra("playMode", 0);

	         // The player is updated before MSG_Play is posted, so it already holds the new list
	         // and index when the handler plays.
	         mMusicPlayer.setCurrentSong(mCurrentIndex);
	         mMusicPlayer.setPlayMode(playMode);
	         mMusicPlayer.setCurrentListType(mCurrentListType);
	         mMusicPlayer.setCurrentPlayListId(mCurrentPlayListId);
	         mMusicPlayer.setSongList(mSongList);		
	         MyLog.d("hotmusic","MusicService_onStart_mCurrentIndex" + mCurrentIndex);
	         this.mHandler.sendEmptyMessage(MSG_Play);
		} catch (Exception e) {
			MyLog.d("hotmusic","MusicService_onStart_Exception:" + e.getMessage());
		}          
	}
	 
	@Override
	public void onDestroy() {
		
		MyLog.d("hotmusic","MusicService_onDestroy:");
		// Quitting the looper drops pending messages, so no queued play or control command runs
		// after the player is released below.
		mLooper.quit();
		
		mMusicPlayer.Release();
		if (mServiceReceiver != null) // registered by Initialize on the handler thread
			unregisterReceiver(mServiceReceiver);
		TelephonyManager tmgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		tmgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}

	/**
	 * Missing extras make getExtras return null, which throws and is logged; an absent flag reads
	 * as 0.
	 */
	public class MusicServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
			Bundle bundle;
		        bundle = intent.getExtras();
		        int receiveFlag = bundle.getInt("ServiceReceiverFlag");
		        Message msg = new Message();
		        msg.what = receiveFlag;
		        msg.obj = intent;
		        mHandler.sendMessage(msg);     
			} catch (Exception e) {
				MyLog.d("hotmusic","MusicServiceReceiver_onReceive_Exception:" + e.getMessage());
			}
		 
		}
		
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch(msg.what){
		case MSG_Initialize:
			Initialize();
			break;
		case MSG_Play:
			// For example, with 3 songs an index of 3 or -1 is skipped and nothing plays.
			if (mSongList != null && mCurrentIndex >=0 
			&& mSongList.size() > mCurrentIndex && mSongList.GetSong(mCurrentIndex)!= null){
				mMusicPlayer.PlayMusic(mSongList.GetSong(mCurrentIndex));
			}
			break;
		}
		
		// broadcasts forwarded by MusicServiceReceiver carry the intent in obj
		if (msg.obj != null)
		{
			Intent intent = (Intent)msg.obj;
			// Flags not listed here are ignored.
			switch (msg.what) {
            case ReceiverFlag.ServiceReceiverFlag.SRF_PLAY:
                MyLog.d("hotmusic","MusicServiceReceiver_onReceive_SRF_PLAY");          
                // Each extra applies only when present, so a broadcast can change the position
                // alone and keep the current list, type and playlist.
                if (intent.hasExtra("listType")) {
                    mCurrentListType = intent.getIntExtra("listType", 0);
                    mMusicPlayer.setCurrentListType(mCurrentListType);
                }
                
                if (intent.hasExtra("playListId")) {
                    mCurrentPlayListId = intent.getIntExtra("playListId", 0);
                    mMusicPlayer.setCurrentPlayListId(mCurrentPlayListId);
                }
                
                if (intent.hasExtra("songList")) {
                	SongList songList = (SongList)intent.getSerializableExtra("songList");   
                	// A null or empty list is ignored and the previous list stays in use.
                	if (songList != null && songList.size() > 0){
                    	mSongList = songList;
                    	mMusicPlayer.setSongList(mSongList);            
                	}    	     
                }
                
                if (intent.hasExtra("position")) {
                	mCurrentIndex = intent.getIntExtra("position", 0);
                	MyLog.d("hotmusic","MusicServiceReceiver_onReceive1_mCurrentIndex:" + mCurrentIndex);
                	// For example, with 5 songs, position 5 sends ARF_IS_PLAYING with
                	// PS_FILE_NOT_FOUND and returns without playing; returning true marks the
                	// message handled.
                	if (mCurrentIndex<0 || mSongList == null || mCurrentIndex >= mSongList.size()) {
                		// index out of range: report an invalid play state back to the activity
                		Intent sendIntent = new Intent("SERVICE_ACTION");
                		sendIntent.putExtra("ActivityReceiverFlag", ReceiverFlag.ActivityReceiverFlag.ARF_IS_PLAYING);
                		sendIntent.putExtra("currentIndex", mCurrentIndex);
                		sendIntent.putExtra("playState", PlayState.PS_FILE_NOT_FOUND); 
                		sendBroadcast(sendIntent);
                		return true;
                	}
                	
                	mMusicPlayer.setCurrentSong(mCurrentIndex);
                }
                
                if (mSongList == null || mSongList.GetSong(mCurrentIndex) == null) {
                	break; // no list loaded yet, and none sent: nothing to play
                }
                MyLog.d("hotmusic","MusicServiceReceiver_onReceive_2mCurrentIndex:" + mCurrentIndex + ";Song:"
    					+ mSongList.GetSong(mCurrentIndex).getTitle());
                mMusicPlayer.PlayMusic(mSongList.GetSong(mCurrentIndex));
                break;
	        case ReceiverFlag.ServiceReceiverFlag.SRF_NEXT_PLAY:
	        	MyLog.d("hotmusic","MusicServiceReceiver_onReceive_SRF_NEXT_PLAY");
	        	// MusicPlayer chooses the next or previous song from its own list, index and mode;
	        	// mCurrentIndex is not changed here.
	        	mMusicPlayer.NextMusic();
	        
	        	break;   
            case ReceiverFlag.ServiceReceiverFlag.SRF_PREVIOUS_PLAY:
                MyLog.d("hotmusic","MusicServiceReceiver_onReceive_SRF_PREVIOUS_PLAY");
                mMusicPlayer.PreviousMusic();
                break;
            case ReceiverFlag.ServiceReceiverFlag.SRF_PAUSE:
            	MyLog.d("hotmusic","MusicServiceReceiver_onReceive_SRF_PAUSE");
            	mMusicPlayer.Pause();
            	break;  
            case ReceiverFlag.ServiceReceiverFlag.SRF_STOP:
            	MyLog.d("hotmusic","MusicServiceReceiver_onReceive_SRF_STOP");
            	mMusicPlayer.StopMusicPlay();
            	
            	break;
            case ReceiverFlag.ServiceReceiverFlag.SRF_PLAYMODE_CHANGED:
            	MyLog.d("hotmusic","MusicServiceReceiver_onReceive_SRF_PLAYMODE_CHANGED");  
                if (intent.hasExtra("playMode")) {
                    int playmode = intent.getIntExtra("playMode", 0);
                    mMusicPlayer.setPlayMode(playmode);
                }
                              
            	break;
            case ReceiverFlag.ServiceReceiverFlag.SRF_SEEKBAR_PROGRESS_CHANGED:
                // Without a progress extra, the seek request is ignored.
                if (intent.hasExtra("progress")) {
                	MyLog.d("hotmusic","MusicServiceReceiver_onReceive_SRF_SEEKBAR_PROGRESS_CHANGED");
                    int progress = intent.getIntExtra("progress", 0);
                    mMusicPlayer.SetProgress(progress);
                }			
                
                break;
            case ReceiverFlag.ServiceReceiverFlag.SRF_CONTINUE_PLAY:
            	MyLog.d("hotmusic","MusicServiceReceiver_onReceive_SRF_CONTINUE_PLAY");
            	mMusicPlayer.ContinuePlay();
            	break;
            
            case ReceiverFlag.ServiceReceiverFlag.SRF_GETPLAYINFO:
            	MyLog.d("hotmusic","MusicServiceReceiver_onReceive_SRF_GETPLAYINFO");
            	mMusicPlayer.SendPlayInfo();
            	break;
			}
		}
		
		
		// Returning false lets Handler run its own handleMessage, which does nothing on a plain
		// Handler.
		return false;
	}

}
