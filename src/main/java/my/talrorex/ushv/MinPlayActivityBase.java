/*
 * Base activity that gives subclass screens a shared mini-player bar, a banner ad and an options
 * menu, all driven by playback state kept in static fields of ContextApplication. Subclasses call
 * SetMiniPlayView after setting their layout; it binds the bar's views, wires its clicks and loads
 * the banner. The bar talks to MusicService by broadcasts. onCreate registers a receiver and asks
 * for the current play info, and the receiver calls LoadPlayInfo when the shown song changes. A
 * background album-image thread answers through mUiHandler into LoadAlbumImg, and onDestroy
 * releases the receiver that onCreate registered.
 */
package my.talrorex.ushv;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;

import my.talrorex.ushv.Utils.Helper;
import my.talrorex.ushv.Utils.MusicUtils;
import my.talrorex.ushv.Utils.MyLog;
import my.talrorex.ushv.entity.Song;
import my.talrorex.ushv.entity.SongList;
import my.talrorex.ushv.musicPlay.PlayState;
import my.talrorex.ushv.musicPlay.ReceiverFlag;
import my.talrorex.ushv.search.LoadAlbumImgThread;
import my.talrorex.ushv.service.DownloadService;
import my.talrorex.ushv.service.MusicService;

public class MinPlayActivityBase extends Activity implements Handler.Callback
{
	public Button playButton;// 播放暂停按钮
	
	public TextView song_nameView;// 歌曲名字文本
	
	public TextView song_num;
	
	public TextView singer_nameView;// 歌手文本
	
	public View viewminiplay;
	
	public View mini_play_btn; 
	
	public ImageView mini_play_image; // 专辑图片
	
	public AdView adView;  // AD
	
	RelativeLayout adLayout;
	
	public final static String AD_UNIT_ID_BANNER = "ca-app-pub-0000000000000000/0000000000";

	public final static String AD_UNIT_ID_INSERT = "ca-app-pub-0000000000000000/1111111111";
	
 	public InterstitialAd interstitialAd;  
	
	public Handler mUiHandler;
	
    private static final int IAB_LEADERBOARD_WIDTH = 728;

    private static final int IAB_LEADERBOARD_HEIGHT = 90;

    private static final int BANNER_AD_WIDTH = 320;

    private static final int BANNER_AD_HEIGHT = 50;

    private static final int MED_BANNER_WIDTH = 480;
    
    private static final int MED_BANNER_HEIGHT = 60;

    int placementWidth = BANNER_AD_WIDTH;

    int placementHeight = BANNER_AD_HEIGHT;
	
	/**
	 * Media ID of the song last drawn by LoadPlayInfo, -1 until then; the receiver compares it
	 * with the current song's ID to decide whether the bar must be redrawn.
	 */
	public long loadSongId = -1;
	
	/**
	 * Static, so every screen built on this class shares it, while loadSongId is per instance; one
	 * screen setting it true does not stop another from redrawing as long as that screen's
	 * loadSongId differs.
	 */
	public static boolean isLoadPlayinfo=false; //判断将要加载的播放信息，如果同上一次一样，则加载时无须设置。
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ContextApplication.addActivity(this);
		mUiHandler = new Handler(this);
		
		// 注册接收器
		IntentFilter filter = new IntentFilter();
		filter.addAction("SERVICE_ACTION");
		filter.addAction("LOADALBUMIMG_ACTION");
		// Only senders holding ContextApplication.BROADCAST_PERMISSION reach this receiver; the
		// registration is undone in onDestroy.
		registerReceiver(receiver, filter, ContextApplication.BROADCAST_PERMISSION, null);
		// When the service is already running, it is asked for the current list and index; the
		// answer comes back as ARF_RETURN_PLAYINFO, so the bar fills without waiting for a track
		// change.
		if (ContextApplication.mIsServiceStart) {
			Intent intentStartflag = new Intent("ACTIVITY_ACTION");
			intentStartflag.putExtra("ServiceReceiverFlag", ReceiverFlag.ServiceReceiverFlag.SRF_GETPLAYINFO);
			sendBroadcast(intentStartflag);// 发送广播
		}
		//AD
		interstitialAd = new InterstitialAd(this);
	    interstitialAd.setAdUnitId(AD_UNIT_ID_INSERT);
	}
	private static final int ITEMRate = 3;
	private static final int ITEMExit = 2;
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
    	super.onCreateOptionsMenu(menu);
    	menu.clear();
    	menu.add(Menu.NONE, ITEMRate, 0,this.getResources().getString(R.string.MenuRate)).setIcon(R.drawable.menu_rate);
    	menu.add(Menu.NONE, ITEMExit, 1,this.getResources().getString(R.string.MenuExit)).setIcon(R.drawable.menu_exit);
    	return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Both cases then reach the superclass call below, so the return value comes from Activity
    	// rather than a fixed true.
    	switch(item.getItemId()){
		// Exit clears all of this app's notifications and stops the music and download services
		// before handing shutdown to ContextApplication.quit.
		case ITEMExit:
		{
	    	NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancelAll();

	    	stopService(new Intent(MinPlayActivityBase.this, MusicService.class));// 关闭service

	    	stopService(new Intent(MinPlayActivityBase.this, DownloadService.class));// 关闭service
	    	ContextApplication.quit();
		}
		break;
        case ITEMRate:
            launchMarket();
          break;
    	}
    	return super.onOptionsItemSelected(item);
    }
    private void launchMarket() {

        // The market scheme opens this app's store page by package name; with no handler
        // installed, startActivity throws ActivityNotFoundException and a toast is shown instead.
        Uri uri = Uri.parse("market://details?id=" + getPackageName());

        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

        try {

            startActivity(goToMarket);

        } catch (ActivityNotFoundException e) {

            Toast.makeText(this, "Could not connect the Play", Toast.LENGTH_LONG).show();
        }
    }
	/**
	 * Must run after the subclass sets a layout holding these IDs; if mini_play_btn, mini_image,
	 * click_to_playing or adLayout is missing, findViewById gives null and the listener or addView
	 * calls below throw.
	 */
	public void SetMiniPlayView() {
		playButton = (Button) findViewById(R.id.play_or_pause);
		song_nameView = (TextView) findViewById(R.id.song_name);
		singer_nameView = (TextView) findViewById(R.id.singer_name);
		viewminiplay = (View) findViewById(R.id.click_to_playing);
		mini_play_image = (ImageView) findViewById(R.id.mini_image);

		mini_play_btn = (View) findViewById(R.id.mini_play_btn);
		mini_play_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any failure in this handler is logged and swallowed, so a tap never crashes the
				// screen.
				try {
					// With a missing or empty list the tap does nothing; a negative index is reset
					// to the first song.
					if (ContextApplication.songList != null&& ContextApplication.songList.size() != 0) {
						if (ContextApplication.mCurrentIndex < 0) {
							ContextApplication.mCurrentIndex = 0;
						}

						// An index past the end, e.g. 5 in a three-song list, also makes the tap
						// do nothing.
						if (ContextApplication.songList.size() > ContextApplication.mCurrentIndex&& ContextApplication.songList.GetSong(ContextApplication.mCurrentIndex) != null) {
							// 判断Service是否启动
							if (ContextApplication.mIsServiceStart) {
								MyLog.d("hotmusic","btnPlay_onClick mIsServiceStart:"+ ContextApplication.mIsServiceStart);
								// A running service gets one broadcast whose flag follows the last
								// known state: playing sends pause, paused sends continue, and any
								// other state sends a full play request with list, index, list
								// type and playlist ID.
								Intent intent = new Intent("ACTIVITY_ACTION");
								MyLog.d("hotmusic","btnPlay_onClick_mPlayState:"+ ContextApplication.mPlayState);
								// 如果为播放状态
								if (ContextApplication.mPlayState==PlayState.PS_PLAYING) {
									// The image is switched before the service answers;
									// LoadPlayInfo, the other place that sets it, runs only when
									// the shown song changes.
									playButton.setBackgroundResource(R.drawable.mini_play_button);
									intent.putExtra("ServiceReceiverFlag",ReceiverFlag.ServiceReceiverFlag.SRF_PAUSE);
								}
								// 如果为暂停状态
								else if (ContextApplication.mPlayState==PlayState.PS_PAUSE) {
									playButton.setBackgroundResource(R.drawable.mini_pause_button_pressed);
									intent.putExtra("ServiceReceiverFlag",ReceiverFlag.ServiceReceiverFlag.SRF_CONTINUE_PLAY);
								} else {
									intent.putExtra("ServiceReceiverFlag", ReceiverFlag.ServiceReceiverFlag.SRF_PLAY);
									intent.putExtra("songList", ContextApplication.songList);
									intent.putExtra("position", ContextApplication.mCurrentIndex);
									intent.putExtra("listType",ContextApplication.mCurrentListType);
									intent.putExtra("playListId",ContextApplication.mCurrentPlayListId);
									MyLog.d("hotmusic","btnPlay_onClick_mCurrentIndex:"+ ContextApplication.mCurrentIndex+ " mPlayState:"+ ContextApplication.mPlayState);
								}
								sendBroadcast(intent);// 发送广播
							} else {
								// Without a running service, the tap starts MusicService with
								// list, index, play mode, list type and playlist ID in the start
								// intent; the flag is set at once, so a second tap takes the
								// broadcast route.
								MyLog.d("hotmusic","btnPlay_onClick start the service");

								// 点击播放按钮，首先启动播放服务
								Intent startServiceIntent = new Intent(MinPlayActivityBase.this,
										MusicService.class);

								startServiceIntent.putExtra("songList",ContextApplication.songList);
								startServiceIntent.putExtra("position",ContextApplication.mCurrentIndex);
								startServiceIntent.putExtra("playMode",ContextApplication.mPlayMode);
								startServiceIntent.putExtra("listType",ContextApplication.mCurrentListType);
								startServiceIntent.putExtra("playListId",ContextApplication.mCurrentPlayListId);
								startService(startServiceIntent);// 启动服务
								
								ContextApplication.mIsServiceStart = true;
							}
						}
					}
				} catch (Exception ecp) {
					MyLog.d("hotmusic","ActivityPlayMusic_btnPlay_onClick_Exception:"+ ecp.getMessage());
				}
			}

		});
		mini_play_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
    			Intent intent = new Intent(MinPlayActivityBase.this, Activity_MainPlaying.class);
    			startActivity(intent);
            }
        });
		viewminiplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
    			Intent intent = new Intent(MinPlayActivityBase.this, Activity_MainPlaying.class);
    			startActivity(intent);
            }
        });
		//AD
		adView = new AdView(this);
		adView.setAdUnitId(AD_UNIT_ID_BANNER);
		adView.setAdSize(AdSize.BANNER);
	    RelativeLayout layout = (RelativeLayout)findViewById(R.id.adLayout);
	    layout.addView(adView);
	    AdRequest adRequest = new AdRequest.Builder()
	    .build();
	    adView.loadAd(adRequest);
	}

	/**
	 * Redraws the bar for the song at mCurrentIndex and records its ID; it does nothing when the
	 * index is out of range or the slot is empty.
	 */
	private void LoadPlayInfo() {
		if(ContextApplication.songList!=null){
			if(ContextApplication.mCurrentIndex>=0 && ContextApplication.songList.size()>ContextApplication.mCurrentIndex && ContextApplication.songList.GetSong(ContextApplication.mCurrentIndex)!=null){
				Song song=ContextApplication.songList.GetSong(ContextApplication.mCurrentIndex);
				loadSongId = song.getMediaID();
				song_nameView.setText(song.getTitle());
				singer_nameView.setText(song.getArtist());
				isLoadPlayinfo = true;
				
				// Playing shows the pause image and paused shows the play image; any other state
				// leaves the button as it was.
				if (ContextApplication.mPlayState == PlayState.PS_PLAYING) {
					playButton.setBackgroundResource(R.drawable.mini_pause_button_pressed);
				}else if(ContextApplication.mPlayState == PlayState.PS_PAUSE){
					playButton.setBackgroundResource(R.drawable.mini_play_button);
				}
				//显示图片
				File fileAlbum = new File(Helper.SDDOWNALBUMIMGPATH+song.getAlbum()+ ".jpg");
		        if (fileAlbum.exists()) {
					
			        mini_play_image.setBackgroundDrawable(null);
			        Bitmap bp = MusicUtils.decodeFile(fileAlbum,300);
			        mini_play_image.setImageBitmap(bp);
				}else{
					mini_play_image.setImageBitmap(null);
					mini_play_image.setBackgroundResource(R.drawable.albumdefault);
				    LoadAlbumImgThread loadAlbumImgThread = new LoadAlbumImgThread(mUiHandler);
					loadAlbumImgThread.setSong(song);
					loadAlbumImgThread.setIsAutoDownloadAlbum(true);
					loadAlbumImgThread.start();
				}
				// The notification is refreshed with the title and "title-artist" each time the
				// bar is redrawn.
				Helper.Notification(this,song.getTitle(), this,
						this.getText(R.string.app_name), song.getTitle() + "-"+ song.getArtist()); // 更新到通知栏
			}
		}

	}

	/**
	 * ARF_IS_PLAYING carries only the index, while ARF_RETURN_PLAYINFO also carries the whole song
	 * list, which replaces the shared one.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// 获得当前播放状态 (the cover's LOADALBUMIMG_ACTION carries none and changes nothing)
				ContextApplication.mPlayState = intent.getExtras().getInt("playState", ContextApplication.mPlayState);
				// Broadcasts without this flag get -1 and pass through the switch untouched; an
				// intent with no extras at all throws on the line above and is only logged.
				int receiverFlag = intent.getExtras().getInt("ActivityReceiverFlag", -1);
				switch (receiverFlag) {
				case ReceiverFlag.ActivityReceiverFlag.ARF_IS_PLAYING:
					ContextApplication.mCurrentIndex = intent.getExtras().getInt("currentIndex");
					MyLog.d("hotmusic", String.format("ActivityReceiverFlag.ARF_IS_PLAYING mCurrentIndex:%d",ContextApplication.mCurrentIndex));
					if(ContextApplication.songList!=null && ContextApplication.songList.GetSong(ContextApplication.mCurrentIndex)!=null){
						// The bar is redrawn when nothing was loaded yet, when the song ID differs
						// from loadSongId, or when the ID is 0; e.g. with loadSongId 42, current
						// ID 42 skips, 43 redraws and 0 always redraws.
						if(!isLoadPlayinfo||(isLoadPlayinfo&&loadSongId!=ContextApplication.songList.GetSong(ContextApplication.mCurrentIndex).getMediaID())
								||(isLoadPlayinfo&&ContextApplication.songList.GetSong(ContextApplication.mCurrentIndex).getMediaID()==0)
								){
							LoadPlayInfo();
						}
					}
					MyLog.d("hotmusic","ActivityPlayMusic_ActivityOnReceive IS_PLAYING CurrentIndex:"+ ContextApplication.mCurrentIndex);
					break;
				case ReceiverFlag.ActivityReceiverFlag.ARF_RETURN_PLAYINFO:
					ContextApplication.mCurrentIndex = intent.getExtras().getInt("currentIndex");
					// The deserialized list replaces ContextApplication.songList even when it is
					// null, and in that case the bar is left as it was.
					ContextApplication.songList = (SongList) intent.getExtras().getSerializable("songList");
					if (ContextApplication.songList != null && ContextApplication.songList.GetSong(ContextApplication.mCurrentIndex) != null) {
						if(!isLoadPlayinfo||(isLoadPlayinfo&&loadSongId!=ContextApplication.songList.GetSong(ContextApplication.mCurrentIndex).getMediaID())
								||(isLoadPlayinfo&&ContextApplication.songList.GetSong(ContextApplication.mCurrentIndex).getMediaID()==0)
								){
							LoadPlayInfo();
						}
					}
					break;
				}
			} catch (Exception ecp) {
				MyLog.d("hotmusic","ActivityPlayMusic_ActivityOnReceive_Exception:"+ ecp.getMessage());
			}
		}
	};
	
	/**
	 * Applies a fetched image only when msg.arg2 equals loadSongId, so an image that arrives after
	 * the bar has moved to another song is logged and dropped.
	 */
	public void LoadAlbumImg(Message msg) {
		// 更新界面图片
		if(ContextApplication.songList!=null && ContextApplication.songList.GetSong(ContextApplication.mCurrentIndex)!=null){
			MyLog.d("hotmusic",String.format("LoadAlbumImgThread songList.GetSong(mCurrentIndex) Song Name:%s loadPlayRowId:%d"
					,ContextApplication.songList.GetSong(ContextApplication.mCurrentIndex).getTitle(),loadSongId));
		}
		
		if (loadSongId == msg.arg2) {
			Bitmap bp = (Bitmap) msg.obj;
	        mini_play_image.setBackgroundDrawable(null);
	        mini_play_image.setImageBitmap(bp);
		} else {
			if(ContextApplication.songList!=null && ContextApplication.songList.GetSong(ContextApplication.mCurrentIndex)!=null){
				MyLog.d("hotmusic",String.format("msg.arg2:%d  mCurrentIndex:%d  getRowId():%d",msg.arg2,ContextApplication.mCurrentIndex,ContextApplication.songList.GetSong(ContextApplication.mCurrentIndex).getMediaID()));
			}
		}
	
		// Either way a LOADALBUMIMG_ACTION broadcast goes out; this class's own receiver also
		// matches it but finds no ActivityReceiverFlag and ignores it.
		Intent intentLoadPlayInfo = new Intent("LOADALBUMIMG_ACTION");
		intentLoadPlayInfo.putExtra("ReceiverFlag", ReceiverFlag.MainReceiverFlag.MRF_LOADALBUMIMG);
		sendBroadcast(intentLoadPlayInfo);
	}
	
	protected void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}
	protected void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
	}
	protected void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		
		unregisterReceiver(receiver);
		// Mirrors addActivity in onCreate.
		ContextApplication.removeActivity(this);
		super.onDestroy();

	}
	public static final int GUI_LoadAlbumImg = 8;
	public static final int GUI_LoadLRC = 9;
	@Override
	public boolean handleMessage(Message msg) {
		// Dispatches on arg1 rather than what, so the album thread's message must carry
		// GUI_LoadAlbumImg in arg1; returning false lets the Handler's own handleMessage run as
		// well.
		switch (msg.arg1) {
			case GUI_LoadAlbumImg:
				LoadAlbumImg(msg);
			break;

		}
		return false;
	}
}
