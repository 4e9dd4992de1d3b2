/*
 * Shows downloads in two tabs: songs already downloaded, read from the app database, and the live
 * download queue taken from the application's download interface. Work is passed as message codes
 * to handleMessage, which finds the list views, binds the queue adapter or rebuilds the downloaded
 * list. An UpdateListTask runs on the "UpdateDLView" handler thread, reads the queue, asks for a
 * redraw and reposts itself while the queue is non-empty. Tapping a queued entry stores it in
 * mSeletedDLProcess and opens a pause or resume dialog; the dialog actions then pause, resume or
 * delete that entry through DownloadHelper. Tapping a downloaded song copies the shown list into
 * the shared play list and sends a play broadcast.
 */
package my.talrorex.ushv;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import my.talrorex.ushv.Utils.CommonInfo;
import my.talrorex.ushv.Utils.GetMusicData;
import my.talrorex.ushv.Utils.MyLog;
import my.talrorex.ushv.download.DownloadHelper;
import my.talrorex.ushv.download.DownloadInfo;
import my.talrorex.ushv.download.DownloadProcess;
import my.talrorex.ushv.download.IDownload;
import my.talrorex.ushv.entity.SearchResultEntity;
import my.talrorex.ushv.entity.Song;
import my.talrorex.ushv.entity.SongList;
import my.talrorex.ushv.viewAdapter.DownloadProcessAdapter;
import my.talrorex.ushv.viewAdapter.SongListAdapter;

public class Activity_DownloadTab extends MinPlayActivityBase {
    protected static final int CONTEXT_DOWNLOAD = 1;
    protected static final int CONTEXT_PLAY = 2;
    
    int lastItem = 0;
    Dialog alertOper;
    final String[] arrayOper = { "Play", "Download" };

    int nSelectedOper = 0;
    Handler mPlayHandler;
    Boolean bIsLoadingData = false;
    Handler mUpdateDLViewHandler;
    
    private ListView lstViewDownloaded;
    private ListView lstViewDownProcess;
    
    private DownloadProcessAdapter mDLAdapter = null;
    private IDownload mIDownlaod;
    ArrayList<DownloadProcess> arrDownProcess;

    /**
     * Delay in milliseconds for posting the refresh and toast tasks; the refresh loop reposts
     * itself at twice this, so a queue with items is redrawn every 1000 ms.
     */
    final int nPostDelayedTime = 500;
    /**
     * Message codes for handleMessage; only GUI_Initialize, GUI_UpdateDLView and GUI_LoadDowned do
     * any work there.
     */
    final static int GUI_LoadingDlg = 1;
    final static int GUI_NotifyData = 2;
    final static int GUI_LoadingData = 3;
    final static int GUI_RemoveLoadingData = 4;
    final static int GUI_PlaySearchMusic = 5;
    final static int GUI_Initialize = 6;
    final static int GUI_UpdateDLView = 7;
    final static int GUI_LoadDowned = 15;
    

    /**
     * Item order matters: index 0 calls DownOrPause and index 1 deletes, for both the paused and
     * the running dialog.
     */
    final String[] arrayOper_download = { "Download", "Delete" };
    final String[] arrayOper_pause = { "Pause", "Delete" };

    Dialog alertOper_downlaod;
    Dialog alertOper_pause;
    int nDLSelectedOper = 0;
    
    SongList showSongList;
    
    private Looper mLooper;
    private Looper mUpdateDLViewLooper;
    private SongListAdapter songListAdapter;
    ImageView backview;
    /**
     * Defaults to true, so the Downloading tab opens unless the starting intent passes false.
     */
    Boolean isShowDownloading = true;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  
        requestWindowFeature(Window.FEATURE_NO_TITLE);  
        setContentView(R.layout.download_tabhost);
        
        backview =(ImageView) findViewById(R.id.backToMain);
        backview.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        // Final because the tab listener below reads it to swap the tab backgrounds.
        final TabHost tabHost = (TabHost) findViewById(R.id.down_tabhost);
        tabHost.setup();
        // 1st Tab
        String strTitle = getString(R.string.UI_Downloaded);
        TabHost.TabSpec tabSpec1 = tabHost.newTabSpec("Tab1");
        tabSpec1.setIndicator(createTabIndication(tabHost, strTitle,
        		R.drawable.my_music_self_normal));
        tabSpec1.setContent(R.id.lstViewDownloaded);
        tabHost.addTab(tabSpec1);
        // 2nd Tab
        strTitle = getString(R.string.UI_Downloading);
        TabHost.TabSpec tabSpec2 = tabHost.newTabSpec("Tab2");
        tabSpec2.setIndicator(createTabIndication(tabHost, strTitle, 
        		R.drawable.my_music_libry_normal));
        tabSpec2.setContent(R.id.lstViewDownProcess);
        tabHost.addTab(tabSpec2);
        // Tab 0 starts highlighted; the listener swaps the two backgrounds whenever the tab
        // changes.
        tabHost.getTabWidget().getChildAt(0).setBackgroundResource(R.drawable.topbar_bg_clicked);
        tabHost.getTabWidget().getChildAt(1).setBackgroundResource(R.drawable.main_top_bar_bg);
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
        {
        	@Override
			public void onTabChanged(String tabId) 
        	{
	        	// Leaving the queue tab cancels the pending refresh, which ends its repost loop,
	        	// and then rebuilds the downloaded list.
	        	if(tabId.equals("Tab1"))
	        	{
	        		tabHost.getTabWidget().getChildAt(0).setBackgroundResource(R.drawable.topbar_bg_clicked);
	        		tabHost.getTabWidget().getChildAt(1).setBackgroundResource(R.drawable.main_top_bar_bg);
	        		mUpdateDLViewHandler.removeCallbacks(mUpdateListViewTask);
			    	mUiHandler.sendEmptyMessage(GUI_LoadDowned);
	        	}
	        	else if(tabId.equals("Tab2"))
	            {
	        		tabHost.getTabWidget().getChildAt(0).setBackgroundResource(R.drawable.main_top_bar_bg);
	        		tabHost.getTabWidget().getChildAt(1).setBackgroundResource(R.drawable.topbar_bg_clicked);
	        		// Setting the flag makes the next run fetch the queue again instead of only
	        		// redrawing the list it already holds.
	        		mUpdateListViewTask.setIsUpdateList(true);
			    	mUpdateDLViewHandler.postDelayed(mUpdateListViewTask, nPostDelayedTime);
	            }		        	
        	}});
        
    	// Sent in this order so InitDLListView finds lstViewDownloaded before setLstViewDownloaded
    	// binds an adapter to it; the handler processes the two messages in the order they were
    	// sent.
    	mUiHandler.sendEmptyMessage(GUI_Initialize);
    	mUiHandler.sendEmptyMessage(GUI_LoadDowned);
    	
    	// Both handler threads route their messages to this activity's handleMessage; onDestroy
    	// quits their loopers.
    	HandlerThread thread = new HandlerThread("SearchResult");
		thread.start();
		mLooper = thread.getLooper();
		mPlayHandler = new Handler(mLooper, this);
    	
		HandlerThread updateDLViewThread = new HandlerThread("UpdateDLView");
		updateDLViewThread.start();
    	mUpdateDLViewLooper = updateDLViewThread.getLooper();
		mUpdateDLViewHandler = new Handler(mUpdateDLViewLooper, this);
        SetMiniPlayView();
        
        Intent startintent = this.getIntent();
        if(startintent != null)
        {
        	isShowDownloading = startintent.getBooleanExtra("IsShowDownloading", true);
        }
        // Selecting the tab comes after mUpdateDLViewHandler exists, because choosing Tab2 fires
        // the listener, which posts to that handler.
        if(isShowDownloading)
        {
    		tabHost.setCurrentTab(1);
        }
        else
        {
        	tabHost.setCurrentTab(0);
        }
    } 
    
    /**
     * Builds a tab header from the tab-item layout: the icon goes in as the button background and
     * the title is drawn in black.
     */
    public View createTabIndication(TabHost tabHost, String title,
            int icon) {
        View view = LayoutInflater.from(this).inflate(
                R.layout.activity_main_tabitem, null, false);
        ImageButton imageView = (ImageButton) view
                .findViewById(R.id.maintab_icon);
        TextView textView = (TextView) view.findViewById(R.id.maintab_text);

        imageView.setBackgroundResource(icon);
        textView.setText(title);
        textView.setTextColor(getResources().getColorStateList(
                android.R.color.black));
        return view;
    }
    
    /**
     * Returns false for every code; as a Handler.Callback this means the Handler's own
     * handleMessage also runs after this one.
     */
    public boolean handleMessage(Message msg) {
    	
        switch (msg.what) {
        case GUI_PlaySearchMusic:
            break;
        case GUI_LoadingData:
            break;
        case GUI_NotifyData:
            break;
        case GUI_RemoveLoadingData:
            break;
        case GUI_Initialize:
        	InitDLListView();
        	break;
        case GUI_UpdateDLView:
        	// Rebinds the adapter to the latest arrDownProcess, so each redraw reflects whatever
        	// list the refresh task last fetched.
        	mDLAdapter.setList(arrDownProcess);
        	lstViewDownProcess.setAdapter(mDLAdapter);
        	mDLAdapter.notifyDataSetChanged();
        	break;
        case GUI_LoadDowned:
        	setLstViewDownloaded();
        	break;
        default:

            break;
        }

        return false;
    }
    
    public class ShowToastTask implements Runnable
    {
    	/**
    	 * Read when the task runs, not when it is posted, because one shared instance is used.
    	 */
    	String mSongName = "";
    	public void setSongName(String songname)
    	{
    		mSongName = songname;
    	}
    	@Override
    	public void run() 
    	{
    		Toast toast = Toast.makeText(Activity_DownloadTab.this, String.format(getResources().getString(R.string.prepareDown), mSongName), Toast.LENGTH_SHORT);
    		toast.show();
    	}
    }
    
    private UpdateListTask mUpdateListViewTask = new UpdateListTask();
    private ShowToastTask mShowToastTask = new ShowToastTask();
    /**
     * Formats the song name into the prepareDown text and shows it as a short toast about 500 ms
     * later.
     */
    public void showToast(String songName)
    {
    	mShowToastTask.setSongName(songName);
    	mUpdateDLViewHandler.postDelayed(mShowToastTask, nPostDelayedTime);
    }
    
    /**
     * Static, so the flag and the last queue size are shared by every instance of this activity.
     */
    private static boolean mIsUpdate = true;
    private static int mTaskSize = 0;
    public class UpdateListTask implements Runnable
    {
    	public void setIsUpdateList(boolean bIsUpdate)
    	{
    		mIsUpdate = bIsUpdate;
    	}
    	
    	/**
    	 * Fetches the queue only while mIsUpdate is set, then clears it; later runs just ask for a
    	 * redraw of the same list. Example: Tab2 chosen with 3 queued items, so the first run
    	 * fetches 3 and sets mTaskSize to 3, and then it runs every 1000 ms until a fetch finds an
    	 * empty queue.
    	 */
    	public void run() 
    	{
    		if(mIsUpdate)
    		{
    			MyLog.d("hotmusic", "updateDownLoadListView");
    			updateDownLoadListView();
    			mIsUpdate = false;
    		}
	    	mUiHandler.sendEmptyMessage(GUI_UpdateDLView);
	    	if(mTaskSize > 0 )
	        {
        		mUpdateDLViewHandler.postDelayed(this, nPostDelayedTime *2);
	        }
    	}
    }
    /**
     * Exceptions here are only logged, so on failure the views, adapter and dialogs may stay
     * unset.
     */
    private void InitDLListView()
    {
    	try
    	{
    		lstViewDownProcess = (ListView)findViewById(R.id.lstViewDownProcess);
    		lstViewDownloaded = (ListView)findViewById(R.id.lstViewDownloaded);
    		mIDownlaod = ContextApplication.getInstance().getDownloadInterface();
    		// Reuses an adapter kept across a configuration change if the previous instance
    		// returned one; otherwise it creates a new one.
    		mDLAdapter = (DownloadProcessAdapter) getLastNonConfigurationInstance(); 
    		if (mDLAdapter == null)
    		{
    			mDLAdapter = new DownloadProcessAdapter(Activity_DownloadTab.this);   
    			lstViewDownProcess.setAdapter(mDLAdapter);   
    		}
    		else
    		{
    			lstViewDownProcess.setAdapter(mDLAdapter);
    		}
    		// Shown for paused downloads. Delete takes mSeletedDLProcess, the entry that was
    		// clicked, even when the list has been refreshed since.
    		alertOper_downlaod = new AlertDialog.Builder(Activity_DownloadTab.this)
	        .setTitle("Action")
	        .setItems(arrayOper_download, new DialogInterface.OnClickListener() 
	    	{
			    public void onClick(DialogInterface dialog, int which)
			    {
			    	if(which == 0)
			    	{
			    		DownOrPause();
			    	}
			    	else if(which == 1)
			    	{
			    		OnDeleteDLProcess(mSeletedDLProcess);
			    		
			    	}
			    	else if(which == 2)
			    	{
			    		ReSearch(mSeletedDLProcess);
			    	}
			    }
	    	})
	    	.setNegativeButton("Cancel",  new DialogInterface.OnClickListener() 
	    	{
	        	public void onClick(DialogInterface dialog, int which) {
			    }
	        })
	        .create();
    		
    		alertOper_pause = new AlertDialog.Builder(Activity_DownloadTab.this)
	        .setTitle("Action")
	        .setItems(arrayOper_pause, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) 
			    {
			    	if(which == 0)
			    	{
			    		DownOrPause();
			    	}
			    	else if(which == 1)
			    	{
			    		OnDeleteDLProcess(mSeletedDLProcess);
			    	}
			    	else if(which == 2)
			    	{
			    		ReSearch(mSeletedDLProcess);
			    	}
			    }
	    	})
	    	.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
	    	{
	    		public void onClick(DialogInterface dialog, int which) 
	    		{
	    		}
	    	})
	    	.create();
    		
    		lstViewDownProcess.setOnItemClickListener(new ListView.OnItemClickListener()
    		{
    			@Override
    			public void onItemClick(AdapterView<?> parent, View view,
    					int position, long id) 
    			{
    				MyLog.d("hotmusic", "onItemClick");
    				// Guards against taps before the first fetch and against a position beyond the
    				// current list.
    				if(arrDownProcess != null && arrDownProcess.size() > 0)
    				{
	    				nSelectedOper = position;
	    				if(arrDownProcess.size() > nSelectedOper)
	    				{
	    					mSeletedDLProcess = arrDownProcess.get(nSelectedOper);
	    					if(mSeletedDLProcess == null)
	    					{
	    						return;
	    					}
	    					else
	    					{
	    						String songName = mSeletedDLProcess.getDownloadingEntity().getSongname();
	    						DownloadInfo dlInfo = DownloadHelper.getDownloadInfo(mSeletedDLProcess.getDownloadingEntity().getDownloadUrl());
	    						// Picks the dialog from the stored pause flag: a paused entry
	    						// offers Download and Delete, a running one offers Pause and
	    						// Delete. If DownloadHelper has no info for the URL, no dialog
	    						// opens.
	    						if(null != dlInfo)
	    	    				{
		    						if(dlInfo.mIsPause)
		    						{
		    							alertOper_downlaod.setTitle(songName);
		    							alertOper_downlaod.show();
		    						}
		    						else
		    						{
		    							alertOper_pause.setTitle(songName);
		    							alertOper_pause.show();
		    						}
	    	    				}
	    					}
	    				}
    				}
    			}});
    		
    		lstViewDownloaded.setOnItemClickListener(new ListView.OnItemClickListener()
    		{
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) 
				{
					nSelectedOper = position;
					playDownloadMusic(nSelectedOper);
				}
				
			});
    	}
    	catch(Exception e)
    	{
    		MyLog.d("hotmusic", "Activity_onCreate_Exception:"+ e.getMessage());
    	}
    }
    
    private DownloadProcess mSeletedDLProcess = null;
    
    /**
     * Rebuilds the whole downloaded list with a new adapter on each call. The database query
     * result also feeds playDownloadMusic through showSongList.
     */
    private void setLstViewDownloaded()
    {
    	showSongList = CommonInfo.GetSongListFromDb(ContextApplication.dbAdapter
    			, 3, -1);
    	
    	songListAdapter = new SongListAdapter(this, ContextApplication.dbAdapter);
    	if(null != showSongList)
    	{
    		for (int i = 0; i < showSongList.size(); i++)
    		{
    			songListAdapter.add(showSongList.GetSong(i));
    		}    		
    	}
    	lstViewDownloaded.setAdapter(songListAdapter);
    }
    
    private void ReSearch(DownloadProcess dlProcess)
    {
    	
    }
    
    /**
     * Returns 0 and leaves arrDownProcess and mTaskSize as they were when no download interface is
     * available. Otherwise it stores the queue and its size, which decides whether UpdateListTask
     * keeps rescheduling.
     */
    private int updateDownLoadListView()
    {
    	int nSize = 0;
    	if(mIDownlaod == null )
    	{
    		return nSize;
    	}
    	else
    	{
    		arrDownProcess = mIDownlaod.getQueuedDownloads();
    		mTaskSize = arrDownProcess.size();
	    	if(mTaskSize <= 0 )
	    	{
	    		MyLog.d("hotmusic", "updateDownLoadListView:arrDownProcess.size()<=0");
	    	}
	    	else
	    	{
	    		MyLog.d("hotmusic", "updateDownLoadListView:arrDownProcess.size()>0");
	    	}
	
	    	arrDownProcess = mIDownlaod.getQueuedDownloads();
	    	nSize = mTaskSize;
    	}
    	return nSize;
    }
    
    /**
     * Called when a download finishes: it queues a fresh read of the queue, reloads the shared
     * local song and folder data, and then asks for a media scan so the new file can be indexed.
     */
    public void OnDLCompleted(SearchResultEntity result)
    {
    	mUpdateListViewTask.setIsUpdateList(true);
    	mUpdateDLViewHandler.postDelayed(mUpdateListViewTask, nPostDelayedTime);
		ContextApplication.allLocalSongs = GetMusicData.GetSongsData(this);
    	ContextApplication.allFolderInfo = GetMusicData.GetForderInfo();
    	scanSdCard();
    }  
    
    private void scanSdCard()
    {
     	IntentFilter intentfilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
     	intentfilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
     	intentfilter.addDataScheme("file");
     	// Asks the media scanner to scan the card; the system alone may send ACTION_MEDIA_MOUNTED
     	this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse
     			("file://" + Environment.getExternalStorageDirectory().getAbsolutePath())));
    }
    
    /**
     * Counts audio rows in the media store when a scan starts and again when it finishes, and
     * reports the difference. The STARTED broadcast must reach the same receiver instance before
     * FINISHED, because count1 and ad are set there.
     */
    public class ScanSdReceiver extends BroadcastReceiver
    {
    	private AlertDialog.Builder builder = null;
    	private AlertDialog ad = null;
    	//在此初始化定义成员变量 count1 count2
    	private int count1;
    	private int count2;
    	private int count;
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action))
			{	
				
				//查询共有音频
				Cursor cursor1 = context.getContentResolver()
						.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,new String[]
					{ "title", "duration", "artist","_id","_display_name"}, null, null, null);
				count1 = cursor1.getCount();
				System.out.println(  "count:" + count);
		        builder = new AlertDialog.Builder(context);
		        builder.setMessage("\ufffd\ufffd\ufffd\ufffd\u0268\ufffd\ufffd\u6d22\ufffd\ufffd...");
		        ad = builder.create();
		        ad.show();
			}
			else if(Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action))
			{
				
				//查询共有音频
				Cursor cursor2 = context.getContentResolver()
						.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,new String[]
					{ "title", "duration", "artist","_id","_display_name"}, null, null, null);
				count2 = cursor2.getCount();
				// Example: 120 audio rows at start and 123 at finish give a count of 3.
				count = count2 - count1;
				ad.cancel();
				if(count >= 0 )
				{
					Toast.makeText(context, "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd" + count +"\ufffd\u05f8\ufffd\ufffd\ufffd", Toast.LENGTH_LONG).show();
				}
				else
				{
					Toast.makeText(context, "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd" + count +"\ufffd\u05f8\ufffd\ufffd\ufffd", Toast.LENGTH_LONG).show();
				}
				
			}
		}
    }

    /**
     * Toggles the selected entry: it resumes a paused download or pauses a running one, then flips
     * the stored mIsPause to match. A missing entry is only logged, and any exception is dropped
     * without a message.
     */
    private void DownOrPause()
    {
		String url;
		try {
			url = mSeletedDLProcess.getDownloadingEntity().getDownloadUrl();
			DownloadInfo dlInfo = DownloadHelper.getDownloadInfo(url);
			if(dlInfo == null)
			{
				MyLog.d(String.format("url:%s dlInfo=null", url), "QQ");
			}
			else if(dlInfo.mIsPause)
			{
				OnResumeDLProcess(mSeletedDLProcess);
				dlInfo.mIsPause = false;
			}
			else
			{
				OnPauseDLProcess(mSeletedDLProcess);
				dlInfo.mIsPause = true;
			}
		} catch (Exception e) {
		}

		
    }
    
    private void OnPauseDLProcess(DownloadProcess dlProcess)
    {
    	
    	// A null completion flag counts as not completed, so the download is still paused.
    	Boolean isComplited = dlProcess.getmIsComplited();
    	if(isComplited == null || isComplited == false)
    	{
    		DownloadHelper.pauseDownload((dlProcess.getDownloadingEntity().getDownloadUrl()));
    	}

    }
    
    /**
     * Resumes by starting the download again through DownloadHelper with the entry's URL, singer
     * and song name.
     */
    private void OnResumeDLProcess(DownloadProcess dlProcess)
    {
		Boolean isComplited = dlProcess.getmIsComplited();
    	if(isComplited == null || isComplited == false)
    	{
    		SearchResultEntity resultEntity = dlProcess.getDownloadingEntity();
    		DownloadHelper.download(dlProcess, resultEntity.getDownloadUrl(),
					resultEntity.getSinger(), resultEntity.getSongname());
    	}

    }
    /**
     * Completed entries are left alone. Otherwise the download is deleted and paused by URL, the
     * first queue entry with the same URL is removed from the application's queue, and a fresh
     * list read is scheduled. Example: queue [A, B, C] and deleting B removes index 1, leaving [A,
     * C].
     */
    private void OnDeleteDLProcess(DownloadProcess dlProcess)
    {
    	Boolean isComplited = dlProcess.getmIsComplited();
    	if(isComplited == null || isComplited == false)
    	{
    		DownloadHelper.deleteDownLoad((dlProcess.getDownloadingEntity().getDownloadUrl()));
    		DownloadHelper.pauseDownload((dlProcess.getDownloadingEntity().getDownloadUrl()));
    		ArrayList<DownloadProcess> lstDLProcess = ContextApplication.getInstance().getQueuedDownloads();
    		int nIndex = 0;
    		for (; nIndex < lstDLProcess.size (); nIndex++)
    		{
    			Boolean bEquals = lstDLProcess.get(nIndex).getDownloadingEntity().getDownloadUrl()
        				.equals(dlProcess.getDownloadingEntity().getDownloadUrl());
        		if(bEquals)
        		{
        			break;
        		}
    		}
    		lstDLProcess.remove(nIndex);
    		mUpdateListViewTask.setIsUpdateList(true);
    		mUpdateDLViewHandler.postDelayed(mUpdateListViewTask, nPostDelayedTime);
    	}
    	else return;
    }
    
    @Override
    protected void onPause() 
    {
	    super.onPause();
	    MyLog.d("hotmusic", "SearchResultActivity_onPause");
		// Cancels the pending refresh, which ends its repost loop while the activity is in the
		// background.
		mUpdateDLViewHandler.removeCallbacks(mUpdateListViewTask);
    }
    
    /**
     * Replaces the shared play list with the songs shown in the Downloaded tab, so nPos matches
     * the tapped row. Playback starts only if nPos is within that list.
     */
    private void playDownloadMusic(int nPos) 
    {
    	ContextApplication.songList.clear();
    	for (int i = 0; i < showSongList.size(); i++)
    	{
    		Song song = showSongList.GetSong(i);
			ContextApplication.songList.AddSong(song);
    	}
    	if (ContextApplication.songList.size() > nPos)
    	{
    		playMusic(nPos);
    	}
	}
    
	/**
	 * Playback is requested by broadcast, with the chosen position stored in
	 * ContextApplication.mCurrentIndex.
	 */
	private void playMusic(int nPos)
	{
		ContextApplication.mCurrentIndex = nPos;
		ContextApplication.getInstance().SendPlayMusicBroadcast(this);
    }
	
	@Override
	protected void onDestroy() {
		// Drops the pending refresh so it does not run after the activity is gone, and ends the
		// two handler threads that onCreate started.
		mUpdateDLViewHandler.removeCallbacks(mUpdateListViewTask);
		mLooper.quit();
		mUpdateDLViewLooper.quit();
		
		super.onDestroy();
	}
}
