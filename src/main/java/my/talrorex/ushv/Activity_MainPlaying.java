/*
 * Drives the now-playing screen of a music player that talks to MusicService only through
 * broadcasts. Button, seek-bar and queue handlers change the playback state held in static fields
 * of ContextApplication (song list, current index, play mode, play state). They then broadcast
 * ACTIVITY_ACTION intents carrying a ServiceReceiverFlag, or start MusicService directly when it
 * is not yet running. The service answers with SERVICE_ACTION broadcasts, which the receiver
 * registered in onResume turns into title, favourite, duration, progress and album-art updates
 * through LoadPlayInfo. InitView runs from a GUI_Initialize message posted in onCreate, and album
 * art loaded in the background returns through the same Handler as GUI_LoadAlbumImg.
 */
package my.talrorex.ushv;

import android.app.Activity;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

import my.talrorex.ushv.Utils.CommonInfo;
import my.talrorex.ushv.Utils.Helper;
import my.talrorex.ushv.Utils.MusicUtils;
import my.talrorex.ushv.Utils.MyLog;
import my.talrorex.ushv.entity.ClientParam;
import my.talrorex.ushv.entity.Song;
import my.talrorex.ushv.entity.SongList;
import my.talrorex.ushv.lrc.LrcRead;
import my.talrorex.ushv.lrc.LyricContent;
import my.talrorex.ushv.lrc.LyricView;
import my.talrorex.ushv.lrc.havelrc;
import my.talrorex.ushv.lrc.noLrc;
import my.talrorex.ushv.musicPlay.PlayMode;
import my.talrorex.ushv.musicPlay.PlayState;
import my.talrorex.ushv.musicPlay.ReceiverFlag;
import my.talrorex.ushv.search.LoadAlbumImgThread;
import my.talrorex.ushv.service.MusicService;
import my.talrorex.ushv.viewAdapter.PlayingQueueAdapter;

/**
 * Implements Handler.Callback so that mUiHandler routes both the deferred view setup and
 * background album-image results into handleMessage on the main thread.
 */
public class Activity_MainPlaying extends Activity implements
		Handler.Callback {
	ViewPager viewPager;
	LocalActivityManager manager;
	Button  main_playing_button2;
	ImageButton btnPlayMode;
	ImageButton buttonPre;
	ImageButton button2;
	ImageButton buttonNext;
	TextView title;
	int pesition;
	int mode = 3;
	ImageView backimageView;
	public ImageView imageFavorite;
	ImageView imgAlbum;
	ImageView imgViewShowQueue;

	TextView time1;
	TextView time2;
	TextView nolrc;
	int play_state;
	int currentPosition;
	int duration;
	AudioManager audioManager;
	boolean isdroadcast = false;
	private LrcRead mLrcRead;
	private int index = 0;
	/**
	 * Last playback position in milliseconds reported by the service; only the ARF_UPDATE_SEEKBAR
	 * case of the receiver writes it.
	 */
	private int CurrentTime = 0;
	private int CountTime = 0;
	private List<LyricContent> LyricList = new ArrayList<LyricContent>();
	private LyricView mLyricView;
	/**
	 * Message codes read by handleMessage; a GUI_LoadAlbumImg message is expected to carry a
	 * Bitmap in obj and a media id in arg2, as LoadAlbumImg reads them.
	 */
	static final int GUI_LoadAlbumImg = 0x08;
	/**
	 * Item ids for the options menu built in onCreateOptionsMenu and matched in
	 * onOptionsItemSelected.
	 */
	private static final int ITEMExit = 2;
	private static final int ITEMRate = 3;
	static final int GUI_Initialize = 0x06;
	public Handler mUiHandler;
	/**
	 * Media id of the song currently shown. It is -1 until LoadPlayInfo first runs. Album images
	 * and seek-bar positions are applied only when their song's media id equals this value, so
	 * results for a song the user has already skipped past are dropped.
	 */
	public long loadPlayRowId = -1;
	/**
	 * Ad placement sizes in dp; canFit converts such a width to pixels for the current screen.
	 */
	private final static int MED_BANNER_WIDTH = 480;
	private final static int MED_BANNER_HEIGHT = 60;
	private static final int IAB_LEADERBOARD_WIDTH = 728;
	private static final int IAB_LEADERBOARD_HEIGHT = 90;
	private static final int BANNER_AD_WIDTH = 320;
	private static final int BANNER_AD_HEIGHT = 50;
	/**
	 * Becomes true on the first successful LoadPlayInfo and is never reset in this class; the
	 * receiver uses it to force that first load.
	 */
	public boolean isLoadPlayinfo = false;
	public static boolean isShowCtrlView = true;
	public AdView adView;  
	private static final String MY_AD_UNIT_ID = "YOUR_AD_UNIT_ID" ; 
	 /**
	  * Placement size used for the ad banner, starting at the standard 320 by 50 dp banner.
	  */
	 int placementWidth = BANNER_AD_WIDTH;
     int placementHeight = BANNER_AD_HEIGHT;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_playing);
		mUiHandler = new Handler(this);
		// The LocalActivityManager must receive dispatchCreate before InitView calls getView,
		// which starts the embedded pager activities through it.
		manager = new LocalActivityManager(this, true);
		manager.dispatchCreate(savedInstanceState);
		// Posting GUI_Initialize instead of calling InitView directly defers all view binding
		// until after onCreate has returned.
		mUiHandler.sendEmptyMessage(GUI_Initialize);
		
		// Registers this activity with ContextApplication; onDestroy removes it again with
		// removeActivity.
		ContextApplication.addActivity(this);
		
		// Create an ad.
        adView = new AdView(this);
        // The banner is built in code and placed into the adLayout container of main_playing. Its
        // pause, resume and destroy calls are tied to this activity's own lifecycle methods below.
        adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        adView.setAdSize(AdSize.BANNER);
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.adLayout);

        // Add the adView to it
        layout.addView(adView);

        // Initiate a generic request to load it with an ad.
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
	}

	/**
	 * Converts an ad width in dp to pixels for the screen density and compares it with the screen
	 * width. At density 2.0, for example, 728 dp becomes 1456 px, so a 1080 px wide screen cannot
	 * fit a leaderboard but can fit the 320 dp banner (640 px).
	 */
	protected boolean canFit(int adWidth) {
	    int adWidthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
	            adWidth, getResources().getDisplayMetrics());
	    DisplayMetrics metrics = getResources().getDisplayMetrics();
	    return metrics.widthPixels >= adWidthPx;
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		// GUI_Initialize binds the views once; GUI_LoadAlbumImg applies an image returned by the
		// album loader thread.
		switch (msg.what) {
		case GUI_Initialize:
			InitView();
			break;
		case GUI_LoadAlbumImg:
			LoadAlbumImg(msg);
			break;
		default:
			break;
		}
		
		// Returning false lets the Handler's own handleMessage run as well; for a plain new
		// Handler(this) that does nothing.
		return false;
	}
	
	/**
	 * Shows a loaded album bitmap only if msg.arg2 equals loadPlayRowId, the song now on screen; a
	 * late result for another song is only logged. In both cases it then broadcasts
	 * LOADALBUMIMG_ACTION with MRF_LOADALBUMIMG. This activity's own receiver also listens for
	 * that action, but with no ActivityReceiverFlag the intent reaches the default case there.
	 */
	public void LoadAlbumImg(Message msg)
	{
		if (ContextApplication.songList!=null && ContextApplication.songList.GetSong(ContextApplication.mCurrentIndex)!=null)
		{
			MyLog.d("hotmusic", String.format("LoadAlbumImgThread songList.GetSong(mCurrentIndex) Song Name:%s loadPlayRowId:%d", ContextApplication.songList.GetSong(ContextApplication.mCurrentIndex).getTitle(),loadPlayRowId));
		}
		if (loadPlayRowId == msg.arg2)
		{
			Bitmap bp = (Bitmap)msg.obj;
			// Removes the albumdefault background that LoadPlayInfo set while no image was
			// available.
			imgAlbum.setBackgroundDrawable(null);
			imgAlbum.setImageBitmap(bp);
		}
		else if (ContextApplication.songList!=null && ContextApplication.songList.GetSong(ContextApplication.mCurrentIndex)!=null)
		{
			MyLog.d("hotmusic", String.format("msg.arg2:%d  mCurrentIndex:%d  getRowId():%d", msg.arg2,ContextApplication.mCurrentIndex,ContextApplication.songList.GetSong(ContextApplication.mCurrentIndex).getMediaID()));
		}
		
		Intent intentLoadPlayInfo = new Intent("LOADALBUMIMG_ACTION");
		intentLoadPlayInfo.putExtra("ReceiverFlag", ReceiverFlag.MainReceiverFlag.MRF_LOADALBUMIMG);
		sendBroadcast(intentLoadPlayInfo);	
	}
	
	/**
	 * Binds every view and listener, restores the saved play mode and sets up the volume bar. If
	 * the service is already running it first asks for SRF_GETPLAYINFO; the reply arrives in the
	 * receiver as ARF_RETURN_PLAYINFO, which fills the screen through LoadPlayInfo.
	 */
	private void InitView() {
		if (ContextApplication.mIsServiceStart)
		{
			// Ask the running service for the current play state
			Intent intent = new Intent("ACTIVITY_ACTION");
			intent.putExtra("ServiceReceiverFlag", ReceiverFlag.ServiceReceiverFlag.SRF_GETPLAYINFO);
			sendBroadcast(intent);
		}
		
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.adLayout);
		backimageView = (ImageView) findViewById(R.id.main_playing_back);
		title = (TextView) findViewById(R.id.main_playing_title);
		buttonPre = (ImageButton) findViewById(R.id.main_pre);
		button2 = (ImageButton) findViewById(R.id.mian_playing_button);
		buttonNext = (ImageButton) findViewById(R.id.main_next);
		imgAlbum = (ImageView) findViewById(R.id.imgAlbumPlaying);
		main_playing_button2 = (Button) findViewById(R.id.main_playing_button2);
		imgViewShowQueue = (ImageView) findViewById(R.id.imgViewShowQueue);
		imgViewShowQueue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(ContextApplication.SHOWPLAYINGQUEUE);
			}
		});
		
		
		seekBar =(SeekBar)findViewById(R.id.seekBar);     
		// Progress is in milliseconds, because LoadPlayInfo sets the maximum to the song duration.
		// Only user drags are forwarded: setProgress calls from the receiver also fire
		// onProgressChanged, but with fromUser false, so they are not echoed back to the service.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		   
		   public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			   if (fromUser)
			   {
				    Intent intent = new Intent("ACTIVITY_ACTION");
					intent.putExtra("ServiceReceiverFlag", ReceiverFlag.ServiceReceiverFlag.SRF_SEEKBAR_PROGRESS_CHANGED);
					intent.putExtra("progress", progress);
					sendBroadcast(intent);   
			   }
		   }

		   public void onStartTrackingTouch(SeekBar seekBar) {
		   
		   }

		   public void onStopTrackingTouch(SeekBar seekBar) { 
		
		   }
		});

		seekBar2 =(SeekBar)findViewById(R.id.sound_seekBar);
		time1 = (TextView) findViewById(R.id.time1);
		time2 = (TextView) findViewById(R.id.time2);					
		viewPager = (ViewPager) findViewById(R.id.viewpage);
		// Two pages, each the decor view of a child activity (noLrc and havelrc) started inside
		// the LocalActivityManager under the ids A and B; page 0 is shown first.
		ArrayList<View> viewlist = new ArrayList<View>();
		Intent intent1 = new Intent(this, noLrc.class);
		viewlist.add(getView("A", intent1));
		Intent intent2 = new Intent(this, havelrc.class);
		viewlist.add(getView("B", intent2));
		viewPager.setAdapter(new MyPagerAdapter(viewlist));
		viewPager.setCurrentItem(0);
		title.setMovementMethod(ScrollingMovementMethod.getInstance());
		backimageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				finish();
			}

		});

		// In ordered modes this steps back and wraps from the first song to the last, e.g. with 5
		// songs index 0 becomes 4. In random mode it picks a random index other than the current
		// one. Playback itself is left to SendPlayMusicBroadcast, which is called after
		// mCurrentIndex has been updated.
		buttonPre.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try
				{
					MyLog.d("hotmusic", "ActivityMain_btnPre_onClick");
					if (ContextApplication.songList!=null && ContextApplication.songList.size()!=0)
					{
						if (ContextApplication.mPlayMode!=PlayMode.PM_RANDOM)
						{
							ContextApplication.mCurrentIndex--;
							if (ContextApplication.mCurrentIndex<0)
							{
								ContextApplication.mCurrentIndex = ContextApplication.songList.size() - 1;
							}
						}
						else
						{
							ContextApplication.mCurrentIndex = GetRandomPlayIndex(ContextApplication.mCurrentIndex);
						}
						
						// The bounds check also guards against GetRandomPlayIndex returning -1,
						// which this branch cannot reach because the list is known to be
						// non-empty.
						if (ContextApplication.songList.size()>ContextApplication.mCurrentIndex && ContextApplication.songList.GetSong(ContextApplication.mCurrentIndex)!=null)
						{
							ContextApplication.getInstance().SendPlayMusicBroadcast(Activity_MainPlaying.this);	
						}
					}
				}
				catch(Exception ex)
				{
					MyLog.d("hotmusic", "ActivityMain_btnPre_onClick_Exception:"+ex.getMessage());
				}
				
			}
		});
		// In ordered modes this steps forward and wraps from the last song to the first, e.g.
		// index 4 of 5 songs becomes 0; in random mode it picks another random index.
		buttonNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try
				{
					MyLog.d("hotmusic", "ActivityMain_btnNext_onClick");
					if (ContextApplication.songList!=null && ContextApplication.songList.size()>0)
					{
						if (ContextApplication.mPlayMode!=PlayMode.PM_RANDOM)
						{
							ContextApplication.mCurrentIndex++;
							if (ContextApplication.mCurrentIndex>=ContextApplication.songList.size())
							{
								ContextApplication.mCurrentIndex = 0;
							}
						}
						else
						{
							ContextApplication.mCurrentIndex = GetRandomPlayIndex(ContextApplication.mCurrentIndex);
						}
						
						if (ContextApplication.songList.GetSong(ContextApplication.mCurrentIndex)!=null)
						{
							ContextApplication.getInstance().SendPlayMusicBroadcast(Activity_MainPlaying.this);	
						}
					}
				}
				catch(Exception ex)
				{
					MyLog.d("hotmusic", "ActivityMain_btnNext_onClick_Exception:"+ex.getMessage());
				}
			}
		});

		// Picks one of three requests: pause when playing, continue when paused, and a full play
		// request carrying list, index, list type and playlist id in any other state. If the
		// service has not been started yet, it starts MusicService with the same data plus the
		// play mode and sets mIsServiceStart itself.
		main_playing_button2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try
				{
					
					if (ContextApplication.songList!=null && ContextApplication.songList.size()!=0)
					{
						// A negative index, e.g. -1 when nothing has been chosen yet, falls back
						// to the first song.
						if (ContextApplication.mCurrentIndex<0)
						{
							ContextApplication.mCurrentIndex = 0;
						}
						if (ContextApplication.songList.size()>ContextApplication.mCurrentIndex && ContextApplication.songList.GetSong(ContextApplication.mCurrentIndex)!=null)
						{
							if (ContextApplication.mIsServiceStart)
							{
								MyLog.d("hotmusic", "btnPlay_onClick mIsServiceStart:"+ContextApplication.mIsServiceStart);
								Intent intent = new Intent("ACTIVITY_ACTION");
								MyLog.d("hotmusic", "btnPlay_onClick_mPlayState:"+ContextApplication.mPlayState);
								if (ContextApplication.mPlayState == PlayState.PS_PLAYING)
								{
									// The button image changes at once, before the service
									// confirms; LoadPlayInfo sets it again from mPlayState the
									// next time it runs.
									main_playing_button2.setBackgroundResource(R.drawable.mini_play_button_pressed);
									intent.putExtra("ServiceReceiverFlag", ReceiverFlag.ServiceReceiverFlag.SRF_PAUSE);
								}
								else if (ContextApplication.mPlayState == PlayState.PS_PAUSE)
								{
									main_playing_button2.setBackgroundResource(R.drawable.mini_pause_button);
									intent.putExtra("ServiceReceiverFlag", ReceiverFlag.ServiceReceiverFlag.SRF_CONTINUE_PLAY);
								}
								else
								{
									intent.putExtra("ServiceReceiverFlag", ReceiverFlag.ServiceReceiverFlag.SRF_PLAY);
									intent.putExtra("songList", ContextApplication.songList);
									intent.putExtra("position", ContextApplication.mCurrentIndex);
									intent.putExtra("listType", ContextApplication.mCurrentListType);
									intent.putExtra("playListId", ContextApplication.mCurrentPlayListId);
									MyLog.d("hotmusic", "btnPlay_onClick_mCurrentIndex:"+ContextApplication.mCurrentIndex+" mPlayState:"+ContextApplication.mPlayState);
								}
								sendBroadcast(intent);
							}
							else
							{
								MyLog.d("hotmusic", "btnPlay_onClick start the service");
								//start the service
								Intent startServiceIntent = new Intent(Activity_MainPlaying.this,MusicService.class);
								startServiceIntent.putExtra("songList", ContextApplication.songList);
								startServiceIntent.putExtra("position", ContextApplication.mCurrentIndex);
								startServiceIntent.putExtra("playMode", ContextApplication.mPlayMode);
								startServiceIntent.putExtra("listType", ContextApplication.mCurrentListType);
								startServiceIntent.putExtra("playListId", ContextApplication.mCurrentPlayListId);
								startService(startServiceIntent);
								ContextApplication.mIsServiceStart = true;
							}
						}							
					}
				}
				catch(Exception ex)
				{
					MyLog.d("hotmusic", "ActivityPlayMusic_btnPlay_onClick_Exception:"+ex.getMessage());
				}	
			}

		});
		// Toggles the current song's favourite flag between 0 and 1 and saves it with updateSong;
		// the list entry and the icon are updated only when updateSong reports success.
		imageFavorite = (ImageView) findViewById(R.id.imageViewFavorite);
		imageFavorite.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				try
				{
					if (ContextApplication.songList!=null  && ContextApplication.mCurrentIndex>=0 && ContextApplication.songList.size()>ContextApplication.mCurrentIndex && ContextApplication.songList.GetSong(ContextApplication.mCurrentIndex)!=null)
					{
						if (ContextApplication.dbAdapter!=null)
						{
							
							Song song = ContextApplication.songList.GetSong(ContextApplication.mCurrentIndex);
							if (song.getIsFavorite() > 0)
							{
								song.setIsFavorite(0);
							}
							else {
								song.setIsFavorite(1);
							}				
							boolean bResult = ContextApplication.dbAdapter.updateSong(song);
							if (bResult)
							{
								ContextApplication.songList.set(ContextApplication.mCurrentIndex, song);
								if (song.getIsFavorite() > 0)
								{
									((ImageView)view).setImageResource(R.drawable.mylove_check);
								}
								else
								{
									((ImageView)view).setImageResource(R.drawable.mylove_normal);
								}
							}						
						}
					}
				}
				catch(Exception ex)
				{
					MyLog.d("hotmusic", "SongListAdapter_imageFavorite_onClick_Exception:"+ex.getMessage());
				}				
			}
		});
		btnPlayMode = (ImageButton)findViewById(R.id.btnPlayMode);
		// Cycles the mode by incrementing it and wrapping from above PM_RANDOM back to
		// PM_SINGLE_LOOP, so the order follows the numeric values in PlayMode. The service is told
		// first; if that step throws, the handler returns before saving. The mode is then stored
		// in the ClientParam row: updated when a row id above 0 exists, otherwise inserted, and
		// the new id is kept so the next change updates that row instead of inserting again.
		btnPlayMode.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try
				{
					ContextApplication.mPlayMode++;
					if (ContextApplication.mPlayMode>PlayMode.PM_RANDOM)
					{
						ContextApplication.mPlayMode = PlayMode.PM_SINGLE_LOOP;
					}
					btnPlayMode.setBackgroundResource(CommonInfo.GetPlayModeImage(ContextApplication.mPlayMode));
					Intent intent = new Intent("ACTIVITY_ACTION");
					intent.putExtra("ServiceReceiverFlag", ReceiverFlag.ServiceReceiverFlag.SRF_PLAYMODE_CHANGED);
					intent.putExtra("playMode", ContextApplication.mPlayMode);
					sendBroadcast(intent);
				}
				catch(Exception ex)
				{
					MyLog.d("hotmusic", "ActivityPlayMusic_btnPlayMode_onClick_Exception:"+ex.getMessage());
					return;
				}
				
				try
				{
					// Creates the settings object on demand so the mode can be saved even when no
					// settings were ever loaded.
					if (ContextApplication.mClientParam==null)
					{
						MyLog.d("hotmusic", "ActivityMain_btnPlayMode_onClick_mClientParam == null:");
						ContextApplication.mClientParam = new ClientParam();
					}
					
					ContextApplication.mClientParam.setPlayMode(ContextApplication.mPlayMode);
					MyLog.d("hotmusic", "ActivityMain_btnPlayMode_onClick_mClientParam.getRowId():"+ContextApplication.mClientParam.getRowId());
					if (ContextApplication.mClientParam.getRowId()>0)
					{					
						ContextApplication.dbAdapter.updateClientParam(ContextApplication.mClientParam);
					}
					else
					{
						long rowId = ContextApplication.dbAdapter.addClientParam(ContextApplication.mClientParam);
						ContextApplication.mClientParam.setRowId(rowId);
					}
					
				}
				catch (Exception ex)
				{
					
				}
			}
		});
		
		// Saved settings are read before the mode icon is chosen. With no saved row, a new
		// ClientParam is kept and the order-mode icon is shown, while mPlayMode itself is left
		// unchanged.
		GetClientParam();
		if (ContextApplication.mClientParam!=null)
		{
			ContextApplication.mPlayMode = ContextApplication.mClientParam.getPlayMode();
			MyLog.d("hotmusic", "ActivityMain_initView_mPlayMode:"+ContextApplication.mPlayMode);
			btnPlayMode.setBackgroundResource(CommonInfo.GetPlayModeImage(ContextApplication.mPlayMode));
		}
		else
		{
			ContextApplication.mClientParam = new ClientParam();
			btnPlayMode.setBackgroundResource(R.drawable.mode_order);
		}
		voiceCtrl();
	}
	
	@Override
	public Dialog onCreateDialog(int id)
	{
		MyLog.d("hotmusic", "ActivityMain_onCreateDialog_id:"+id);
		Dialog dialog = null;
		switch(id)
		{
			case ContextApplication.SHOWPLAYINGQUEUE:
				dialog = buildPlayingQueueDialog(this);
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	
	@Override
	public void onPrepareDialog(int id,Dialog dialog) {
		MyLog.d("hotmusic", "ActivityMain_onPrepareDialog_id:"+id);
		switch(id)
		{
			case ContextApplication.SHOWPLAYINGQUEUE:
				// Refills the adapter from the current list each time the queue opens, because the
				// dialog itself is built only once. Here the title also shows the count, e.g. 12
				// songs gives the playingList text followed by (12), while the first build shows
				// the text alone.
				if (dialog!=null && dialog.findViewById(R.id.listViewPlayingQueue)!=null)
				{
					MyLog.d("hotmusic", "onPrepareDialog_dialog.findViewById(R.id.listViewPlayingQueue)!=null:");
					ListView listView = (ListView)dialog.findViewById(R.id.listViewPlayingQueue);
					TextView txtTitle = (TextView)dialog.findViewById(R.id.txtTitle);
					PlayingQueueAdapter adapter = (PlayingQueueAdapter)listView.getAdapter();
					if (adapter!=null)
					{
						adapter.Clear();
						if (ContextApplication.songList!=null && ContextApplication.songList.size()>0)
						{
							for (int i=0;i<ContextApplication.songList.size();i++)
							{
								adapter.add(ContextApplication.songList.GetSong(i));
							}
							txtTitle.setText(new StringBuilder().append(getString(R.string.playingList)).append("(").append(ContextApplication.songList.size()).append(")").toString());
						}
						else
						{
							txtTitle.setText(R.string.playingList);
						}
						adapter.setCurrentIndex(ContextApplication.mCurrentIndex);
						
						// Setting the adapter again redraws the list, and setSelection scrolls it
						// to the current song.
						listView.setAdapter(adapter);
						listView.setSelection(ContextApplication.mCurrentIndex);
					}
				}
			     break;
			 default:
			     break;
		}
		super.onPrepareDialog(id, dialog);
	}
	
	private Dialog showPlayingQueueDialog;
	/**
	 * Inflates the queue layout, fills a PlayingQueueAdapter with every song, marks the current
	 * index and sends row taps to PlayClickedMusic. The window is centred and set to half the
	 * screen height, e.g. 960 px on a 1920 px tall display. The dialog is also kept in
	 * showPlayingQueueDialog.
	 */
	private Dialog buildPlayingQueueDialog(Context context)
	{
		MyLog.d("hotmusic", "buildPlayingQueueDialog");
		View createPlayingQueueView = LayoutInflater.from(this).inflate(R.layout.playing_queue, null);
		TextView txtTitle = (TextView)createPlayingQueueView.findViewById(R.id.txtTitle);
		ListView listView = (ListView)createPlayingQueueView.findViewById(R.id.listViewPlayingQueue);
		PlayingQueueAdapter adapter = new PlayingQueueAdapter(context);
		if (ContextApplication.songList!=null && ContextApplication.songList.size()>0)
		{
			for (int i=0;i<ContextApplication.songList.size();i++)
			{
				adapter.add(ContextApplication.songList.GetSong(i));
			}
			txtTitle.setText(getString(R.string.playingList));
		}
		else
		{
			txtTitle.setText(R.string.playingList);
		}
		adapter.setCurrentIndex(ContextApplication.mCurrentIndex);
		listView.setAdapter(adapter);
		listView.setSelection(ContextApplication.mCurrentIndex);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            	PlayClickedMusic(position,v);
            }
        });
		showPlayingQueueDialog = new Dialog(context, R.style.dialog);
		showPlayingQueueDialog.setContentView(createPlayingQueueView);
		Window window = showPlayingQueueDialog.getWindow(); 
        WindowManager.LayoutParams params = window.getAttributes(); 
        int height = getWindowManager().getDefaultDisplay().getHeight();
        params.height = height/2; 
        params.gravity = Gravity.CENTER;
        window.setAttributes(params); 			
		return showPlayingQueueDialog;
	}
	
	/**
	 * Closes the queue and, only if a different row was tapped, makes that row current and asks
	 * for playback; tapping the playing song just closes the dialog.
	 */
	private void PlayClickedMusic(int position,View v)
	{	
		dismissDialog(ContextApplication.SHOWPLAYINGQUEUE);
		
		if (position != ContextApplication.mCurrentIndex)
		{
			ContextApplication.mCurrentIndex = position;
			
			if (ContextApplication.songList!=null && ContextApplication.mCurrentIndex>=0 && ContextApplication.songList.size()>ContextApplication.mCurrentIndex && ContextApplication.songList.GetSong(ContextApplication.mCurrentIndex)!=null)
			{
				ContextApplication.getInstance().SendPlayMusicBroadcast(this);		
			}
		}
	}
	
	/**
	 * Loads saved settings from the database into a new ContextApplication.mClientParam. The loop
	 * overwrites the same object for each row, so with several rows the last row wins. With a null
	 * cursor or zero rows, mClientParam keeps its previous value; exceptions, such as a column
	 * missing for getColumnIndexOrThrow, are logged and swallowed.
	 */
	private void GetClientParam()
	{
		try
		{
			Cursor cursor = ContextApplication.dbAdapter.getClientParam();
			if (cursor!=null)
			{
				cursor.moveToFirst();
				MyLog.d("hotmusic", "ActivityMain_GetClientParam_cursor.getCount():"+cursor.getCount());
				if (cursor.getCount()>0)
				{
					ContextApplication.mClientParam = new ClientParam();
					for (int i=0;i<cursor.getCount();i++)
					{
						ContextApplication.mClientParam.setIsAutoDownloadAlbum(cursor.getInt(cursor.getColumnIndexOrThrow("IsAutoDownloadAlbum")));
						ContextApplication.mClientParam.setIsAutoDownloadLyric(cursor.getInt(cursor.getColumnIndexOrThrow("IsAutoDownloadLyric")));
						ContextApplication.mClientParam.setPlayMode(cursor.getInt(cursor.getColumnIndexOrThrow("PlayMode")));
						ContextApplication.mClientParam.setRowId(cursor.getLong(cursor.getColumnIndexOrThrow("ClientParamId")));
						ContextApplication.mClientParam.setLyricFontSize(cursor.getInt(cursor.getColumnIndexOrThrow("LyricFontSize")));
						MyLog.d("hotmusic", "ActivityMain_GetClientParam_RowId:"+ContextApplication.mClientParam.getRowId()+";PlayMode:"+ContextApplication.mClientParam.getPlayMode());
						cursor.moveToNext();
					}				
				}
				cursor.close();
			}
		}
		catch(Exception ex)
		{
			MyLog.d("hotmusic", "ActivityMain_GetClientParam_Exception:"+ex.getMessage());
		}
	}

	private Random mRandom = null;
	/**
	 * Returns -1 for a null or empty list, 0 for a single song, and otherwise a uniformly drawn
	 * index different from currentPlayIndex, drawing again by recursion until it differs. With 3
	 * songs and current index 1, for example, a draw of 1 is rejected and a later draw of 0 or 2
	 * is returned. Any exception yields 0.
	 */
	private int GetRandomPlayIndex(int currentPlayIndex)
	{
		int nRet = 0;
		try
		{
			if (ContextApplication.songList!=null && ContextApplication.songList.size()>0)
			{
				if (ContextApplication.songList.size() == 1)
				{
					nRet = 0;
				}
				else
				{
					// The generator is created once and reused for later draws.
					if (null == mRandom)
					{
						mRandom = new Random();
					}
					nRet = mRandom.nextInt(ContextApplication.songList.size());
					if (nRet == currentPlayIndex)
					{
						nRet = GetRandomPlayIndex(currentPlayIndex);
					}	
				}						
			}
			else
			{
				nRet = -1;
			}									
		}
		catch(Exception ex)
		{
			MyLog.d("hotmusic", "MusicPlayer_RandomPlay_Exception:"+ex.getMessage());
			nRet = 0;
		}
		
		return nRet;
	}
	/**
	 * Refreshes everything tied to the current song: favourite icon, title, play button image,
	 * duration label, seek-bar range and album art. Setting loadPlayRowId here is what lets later
	 * album-image messages and seek updates be matched to this song. It reads the duration field,
	 * so callers must store the latest duration from the broadcast before calling it.
	 */
	private void LoadPlayInfo()
	{
		if (ContextApplication.songList != null && ContextApplication.mCurrentIndex>=0 && ContextApplication.songList.size() > ContextApplication.mCurrentIndex && ContextApplication.songList.GetSong(ContextApplication.mCurrentIndex)!=null)
		{
			Song song = ContextApplication.songList.GetSong(ContextApplication.mCurrentIndex);
			if (song.getIsFavorite()>0)
			{
				imageFavorite.setImageResource(R.drawable.mylove_check);
			}
			else
			{
				imageFavorite.setImageResource(R.drawable.mylove_normal);
			}
			
			loadPlayRowId = song.getMediaID();
			title.setText(song.getTitle());
			isLoadPlayinfo = true;
			
			if (ContextApplication.mPlayState == PlayState.PS_PLAYING)
			{
				main_playing_button2.setBackgroundResource(R.drawable.mini_pause_button);				
			}
			else if (ContextApplication.mPlayState == PlayState.PS_PAUSE)
			{
				main_playing_button2.setBackgroundResource(R.drawable.mini_play_button_pressed);
			}
			// The seek bar's range is the duration in milliseconds; an unknown duration gives a
			// range of 0 and a 00:00 label.
			if (duration>0)
			{
				time2.setText(GetFormatTime(duration).toString());
				seekBar.setMax(duration);
			}
			else
			{
				time2.setText(GetFormatTime(0).toString());
				seekBar.setMax(0);
			}
			// Album art is looked up as the album name plus .jpg under Helper.SDDOWNALBUMIMGPATH.
			// A file that exists is decoded at once. Otherwise the default image is shown and a
			// LoadAlbumImgThread is started with mUiHandler; any image it returns is applied by
			// handleMessage's GUI_LoadAlbumImg case.
			String albumImgPath = new StringBuilder().append(Helper.SDDOWNALBUMIMGPATH).append(song.getAlbum()).append(".jpg").toString();
			File fileAlbum = new File(albumImgPath);
			if (fileAlbum.exists())
			{
				imgAlbum.setBackgroundDrawable(null);
				Bitmap bp = MusicUtils.decodeFile(fileAlbum, 300);
				imgAlbum.setImageBitmap(bp);
			}
			else
			{
				imgAlbum.setImageBitmap(null);
				imgAlbum.setBackgroundResource(R.drawable.albumdefault);
				LoadAlbumImgThread loadAlbumImgThread = new LoadAlbumImgThread(mUiHandler);
				loadAlbumImgThread.setSong(song);
				loadAlbumImgThread.setIsAutoDownloadAlbum(true);
				loadAlbumImgThread.start();
			}
		}
		
	}
	

	/**
	 * Formats milliseconds as minutes and seconds by reading them as an instant after the epoch in
	 * UTC, e.g. 185000 gives 03:05. The mm field holds only the minute within the hour, so 3725000
	 * (one hour, two minutes, five seconds) gives 02:05.
	 */
	private static String GetFormatTime(int time) {
		SimpleDateFormat sim = new SimpleDateFormat("mm:ss");
		// format the milliseconds as a duration, independent of the local time zone
		sim.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sim.format(time);
	}

	/**
	 * Starts the activity inside the LocalActivityManager under the given id and returns its
	 * window's decor view for use as a pager page.
	 */
	private View getView(String id, Intent intent) {
		return manager.startActivity(id, intent).getDecorView();
	}

	/**
	 * Maps the second seek bar directly onto STREAM_MUSIC volume steps: its range runs from 0 to
	 * the stream maximum and it starts at the current level. Only user drags change the volume,
	 * and the flags value of 0 means no system volume panel is shown.
	 */
	public void voiceCtrl() {
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int maxVolume = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		seekBar2.setMax(maxVolume);
		int currentVolume = audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		seekBar2.setProgress(currentVolume);
		seekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser) {
					int volume = seekBar.getProgress();
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
							volume, 0);
				}
			}
		});

	}

	@Override
	protected void onPause() {
		if (adView!=null)
		{
			adView.pause();
		}
		super.onPause();
		// The receiver is registered in onResume and removed here, so service updates reach this
		// screen only while it is in the foreground.
		unregisterReceiver(receiver);
	}

	@Override
	protected void onResume() { 
		super.onResume();
		if (adView!=null)
		{
			adView.resume();
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction("SERVICE_ACTION");
		filter.addAction("LOADALBUMIMG_ACTION");
		filter.addAction("SHOW_HIDE_CTRLVIEW");
		// Only senders that hold ContextApplication.BROADCAST_PERMISSION can deliver these actions
		// to the receiver.
		registerReceiver(receiver, filter, ContextApplication.BROADCAST_PERMISSION, null);
	}

	@Override
	protected void onDestroy() {
		if (adView!=null)
		{
			adView.destroy();
		}
		ContextApplication.removeActivity(this);
		// Passing isFinishing() tells the LocalActivityManager whether the embedded pager
		// activities are being finished for good.
		manager.dispatchDestroy(isFinishing());
		super.onDestroy();
	}

	/**
	 * Serves a fixed list of prebuilt views. Each view is its own page key, which is why
	 * isViewFromObject compares by identity. Pages are added to and removed from the ViewPager as
	 * it asks, while the list keeps them alive between uses.
	 */
	public class MyPagerAdapter extends PagerAdapter {
		List<View> list = new ArrayList<View>();

		public MyPagerAdapter(ArrayList<View> list) {
			this.list = list;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			ViewPager pViewPager = ((ViewPager) container);
			pViewPager.removeView(list.get(position));
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			ViewPager pViewPager = ((ViewPager) container);
			pViewPager.addView(list.get(position));
			return list.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {

		}

		@Override
		public Parcelable saveState() {
			// No adapter state is saved, so restoreState has nothing to read.
			return null;
		}

		@Override
		public void startUpdate(View container) {

		}

	}

	public SeekBar seekBar;
	public SeekBar seekBar2;

	/**
	 * Handles SERVICE_ACTION updates from the service, choosing a case by ActivityReceiverFlag;
	 * each case first takes the service's currentIndex as the current song. Exceptions, including
	 * those from intents without extras, are only logged.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {

			try {
				// LOADALBUMIMG_ACTION carries no play state or flag, and changes nothing here
				ContextApplication.mPlayState = intent.getExtras().getInt("playState", ContextApplication.mPlayState);
				int receiverFlag = intent.getExtras().getInt("ActivityReceiverFlag", -1);
				switch(receiverFlag)
				{
					case ReceiverFlag.ActivityReceiverFlag.ARF_IS_PLAYING:
						ContextApplication.mCurrentIndex = intent.getExtras().getInt("currentIndex");
						MyLog.d("hotmusic", String.format("ActivityReceiverFlag.ARF_IS_PLAYING mCurrentIndex:%d", ContextApplication.mCurrentIndex));
						duration = intent.getExtras().getInt("duration");
						if (ContextApplication.songList!=null && ContextApplication.songList.GetSong(ContextApplication.mCurrentIndex)!=null)
						{
							// LoadPlayInfo runs again when nothing has been loaded yet, when the
							// service is playing a different media id than the one shown, or when
							// the media id is 0, so songs without an id are always reloaded.
							if (!isLoadPlayinfo || (isLoadPlayinfo && loadPlayRowId!=ContextApplication.songList.GetSong(ContextApplication.mCurrentIndex).getMediaID()) || (isLoadPlayinfo && ContextApplication.songList.GetSong(ContextApplication.mCurrentIndex).getMediaID()==0))
							{
								LoadPlayInfo();
							}	
						}
						
						MyLog.d("hotmusic", "ActivityPlayMusic_ActivityOnReceive IS_PLAYING CurrentIndex:"+ContextApplication.mCurrentIndex);
						break;
					// Periodic progress tick. The position is applied only when the shown song's
					// media id matches the song the service reports, so a tick for another song
					// never moves the bar of the song on screen.
					case ReceiverFlag.ActivityReceiverFlag.ARF_UPDATE_SEEKBAR:
						ContextApplication.mCurrentIndex = intent.getExtras().getInt("currentIndex");
						if (ContextApplication.songList!=null && ContextApplication.songList.GetSong(ContextApplication.mCurrentIndex)!=null)
						{
							if (!isLoadPlayinfo)
							{
								LoadPlayInfo();
							}	
							if (loadPlayRowId == ContextApplication.songList.GetSong(ContextApplication.mCurrentIndex).getMediaID())
							{
								int currentPosition1 = intent.getExtras().getInt("currentPosition");
								time1.setText(GetFormatTime(currentPosition1).toString());
								seekBar.setProgress(currentPosition1);
								CurrentTime = currentPosition1;
							}
						}
						
						break;
					// Reply to the SRF_GETPLAYINFO request sent from InitView; it replaces the
					// shared song list with the service's copy before deciding whether the screen
					// must reload.
					case ReceiverFlag.ActivityReceiverFlag.ARF_RETURN_PLAYINFO:
						ContextApplication.mCurrentIndex = intent.getExtras().getInt("currentIndex");
						ContextApplication.songList = (SongList) intent.getExtras().getSerializable("songList");
						duration = intent.getExtras().getInt("duration");
						if (ContextApplication.songList!=null && ContextApplication.songList.GetSong(ContextApplication.mCurrentIndex)!=null)
						{
							if (!isLoadPlayinfo || (isLoadPlayinfo && loadPlayRowId!=ContextApplication.songList.GetSong(ContextApplication.mCurrentIndex).getMediaID()) || (isLoadPlayinfo && ContextApplication.songList.GetSong(ContextApplication.mCurrentIndex).getMediaID()==0))
							{
								LoadPlayInfo();
							}	
						}
						
						
						break;
					default:
						break;
				}
				
								
			} catch (Exception ex) {
				MyLog.d("hotmusic", "ActivityPlayMusic_ActivityOnReceive_Exception:"+ex.getMessage());
			}
		}

	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The menu is cleared and rebuilt on each call, so it always holds exactly the rate and
		// exit items.
		menu.clear();
		menu.add(0, ITEMRate, 0, getResources().getString(R.string.MenuRate)).setIcon(R.drawable.menu_rate);
		menu.add(0, ITEMExit, 1, getResources().getString(R.string.MenuExit)).setIcon(R.drawable.menu_exit);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Exit hands over to ContextApplication.quit; rate opens the store page through
		// launchMarket.
		switch (item.getItemId()) {
		case ITEMExit:
			ContextApplication.quit();
			break;
		case ITEMRate:			
			launchMarket() ;
		    break;
		}
		return super.onOptionsItemSelected(item);
	}


	private  void launchMarket() {
	    Uri uri = Uri.parse("market://details?id="+this.getPackageName());
	    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
	    try {
	        startActivity(goToMarket); 
	    } catch (ActivityNotFoundException e) {
	        Toast.makeText(this, "Could not connect the Play", Toast.LENGTH_LONG).show();
	    }
	}

}
