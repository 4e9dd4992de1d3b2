/*
 * Hosts the app's two-tab main screen: a "my music" tab whose list opens the library, downloads,
 * folder and favourites screens, and a search tab that pages through web search results and lets
 * each hit be played or queued for download. Setup runs in order: onCreate builds the tabs and
 * queues GUI_Initialize, and Init, reached through handleMessage, wires the views, dialogs and
 * licence check. Search results arrive through the ClientBase listener callbacks and collect in
 * lstSearchResultEntity. They reach the list the adapter shows only when GUI_NotifyData is
 * handled. Playing a hit appends it to the shared ContextApplication song list and either starts
 * MusicService or broadcasts to it, while two HandlerThreads carry the delayed play, toast and
 * download-view tasks.
 */
package my.talrorex.ushv;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import my.talrorex.ushv.Utils.GetMusicData;
import my.talrorex.ushv.Utils.Helper;
import my.talrorex.ushv.Utils.MyLog;
import my.talrorex.ushv.download.DownloadProcess;
import my.talrorex.ushv.entity.SearchResultEntity;
import my.talrorex.ushv.entity.Song;
import my.talrorex.ushv.musicPlay.ReceiverFlag;
import my.talrorex.ushv.search.ClientBase;
import my.talrorex.ushv.search.ProxyManager;
import my.talrorex.ushv.search.XiamiClient;
import my.talrorex.ushv.service.DownloadService;
import my.talrorex.ushv.service.MusicService;
import my.talrorex.ushv.viewAdapter.DownloadProcessAdapter;
import my.talrorex.ushv.viewAdapter.PurpleAdapter;
import my.talrorex.ushv.viewAdapter.PurpleEntry;
import my.talrorex.ushv.viewAdapter.SearchResultAdapter;
import my.talrorex.ushv.viewAdapter.SeparatedListAdapter;

/**
 * Also serves as the Handler callback for both background handlers made in onCreate, so every
 * GUI_* code lands in handleMessage whichever handler sent it.
 */
public class Activity_TabHost extends MinPlayActivityBase implements ClientBase.APISearchListener 
{
	private ListView mHomeListView;
    private ArrayAdapter<String> adapter;
    private PurpleAdapter mBrowseJamendoPurpleAdapter;
    private PurpleAdapter mMyLibraryPurpleAdapter;
    /**
     * Message codes switched on in handleMessage; GUI_LoadingDlg is instead the dialog id that
     * onCreateDialog answers.
     */
    static final int GUI_LoadingDlg =1;
    static final int GUI_NotifyData = 2;
    static final int GUI_LoadingData = 3;
    static final int GUI_RemoveLoadingData = 4;
    static final int GUI_PlaySearchMusic = 5;
    static final int GUI_Initialize = 6;
    static final int GUI_UpdateDLView = 7;
    static final int GUI_AlertMenu =8;
    /**
     * Preferences file and key that record the licence answer: "Y" after accept, "N" after
     * decline, and no value before the dialog was ever answered.
     */
    public static final String SETTING_INFOS = "SETTINGInfos";
    public static final String SETTING_INFO_ACCED = "ISAccepted";
    private static final String TEST_DEVICE_ID = "INSERT_YOUR_TEST_DEVICE_ID_HERE";
    static int searchTimes = 0;
    public static int musicindex = -1;
    /**
     * Context menu item ids; onContextItemSelected acts only on CONTEXT_DOWNLOAD and passes every
     * other id to the base class.
     */
    protected static final int CONTEXT_PLAY = 2;
    protected static final int CONTEXT_DOWNLOAD = 1;

    ImageButton btnShowDownload;
    Button btnSearch;
    EditText txtKeyWord;
    ListView lstViewSearchResult;
    SearchResultAdapter mAdapter;
	final String[] arrayOper_sys = {"Minimize" , "Exit"};

    String mKeyWord;
    ImageView imgDown;
    LinearLayout loadingLayout;
    View linearMoreView;
    Button btnMore;
    ProgressBar progressBar;
    TextView text_folder_music;
    /**
     * Raw results gathered by the search callbacks, growing page after page until a new search
     * clears it; the adapter never holds this list.
     */
    ArrayList<SearchResultEntity> lstSearchResultEntity;

    /**
     * Copy of lstSearchResultEntity that the adapter shows and that play, download and state
     * saving index into; it is refilled only on GUI_NotifyData, so positions stay stable while a
     * page is still arriving.
     */
    ArrayList<SearchResultEntity> lstSearchResultEntityForView;


	Dialog alertOper_sys;
    Dialog alertLicAgreement;
    Dialog alertOper;

    Dialog alertOper_downlaod;
	Dialog alertOper_pause;
    Dialog alertOper_SearchResult;

    View oldview;
    ArrayList<DownloadProcess> arrDownProcess;
    private ListView lstViewDownProcess;
    private DownloadProcessAdapter mDLAdapter;
    
    private int screenWidth;
    private int screenHeight;
    
    private static final String[] m={"A", "B", "C"};
    Handler mPlayHandler;
    Handler mUpdateDLViewHandler;
    private Looper mLooper;
    private Looper mUpdateDLViewLooper;
    /**
     * Counts the retries in ST_OnFinished, from 0 up to 3; static, so it outlives one activity
     * instance and is reset to 0 by each new search.
     */
    static int mSelectedEngine =0;
    static private boolean mIsUpdate =false;
    static private int mTaskSize = 0;

    /**
     * The English menu labels set here are overwritten with string resources in InitOptionMenu
     * once Init runs.
     */
    public Activity_TabHost() {
        nPostDelayedTime = 100;
        arrayOper_download = new String[]{"Download", "Delete", "ReSearch"};
        arrayOper_pause = new String[]{"Pause", "Delete", "ReSearch"};
	}
    /**
     * Each home row carries a PurpleListener that does the navigation; any row whose item is not a
     * PurpleEntry, so the cast fails, is ignored without effect.
     */
    private AdapterView.OnItemClickListener mHomeItemClickListener = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                Adapter adapter = (Adapter) ((AdapterView<?>) parent).getAdapter();
                PurpleEntry entry = (PurpleEntry) adapter.getItem(position);
                PurpleListener listener = entry.getListener();
                if (listener != null)
                    listener.performAction();
            } catch (ClassCastException e) {
            }
        }

    };
    final String[] arrayOper = {"Play" , "Download"};
    /**
     * Delay in milliseconds, 100 from the constructor, before play and toast tasks run on the
     * UpdateDLView thread.
     */
    final int nPostDelayedTime;
    final String[] arrayOper_download ;
    final String[] arrayOper_pause;
    int nDLSelectedOper = 0;
    ViewGroup.LayoutParams mLayoutParams =null;
    ViewGroup.LayoutParams FFlayoutParams =null;
    /**
     * Index of the last visible row, written by the scroll listener and reused as the selection
     * after a new page is requested.
     */
    int lastItem = 0;
    int nMaxPageCount = 0;
    int nMaxResultCount = 0;
    /**
     * Page number of the search, 1 for a fresh search and raised by one for each page loaded on
     * scroll.
     */
    int nCurrentPage =0;
    int nSelectedOper = 0;
    /**
     * True while loadingLayout is attached as a footer, so the add and remove messages each act
     * only once.
     */
    Boolean bHaveFooterView = false;
    /**
     * Set when a page request starts from scrolling and cleared in GUI_NotifyData; while true,
     * scrolling to the bottom asks for no further page.
     */
    Boolean bIsLoadingData = false;
    Boolean bIsChineseChart = false;

    // Drags the touched view with the finger, keeping it inside the screen
    private View.OnTouchListener movingEventListener = new View.OnTouchListener() {
        int lastX;
        int lastY;

        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = (int) event.getRawX();
                lastY = (int) event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Offsets are taken from the raw screen position since the previous event, then
                // each edge is clamped; e.g. screenWidth 720, width 100 and a new left of 650 give
                // right 750, so right becomes 720 and left 620.
                int dx = (int) event.getRawX() - lastX;
                int dy = (int) event.getRawY() - lastY;
                int left = v.getLeft() + dx;
                int top = v.getTop() + dy;
                int right = v.getRight() + dx;
                int bottom = v.getBottom() + dy;
                if (left < 0) {
                    left = 0;
                    right = left + v.getWidth();
                }
                if (right > screenWidth) {
                    right = screenWidth;
                    left = right - v.getWidth();
                }
                if (top < 0) {
                    top = 0;
                    bottom = top + v.getHeight();
                }
                if (bottom > screenHeight) {
                    bottom = screenHeight;
                    top = bottom - v.getHeight();
                }
                // lastX and lastY are reset after the move so the next event measures only its own
                // step.
                v.layout(left, top, right, bottom);
                lastX = (int) event.getRawX();
                lastY = (int) event.getRawY();
                break;
            default:
                break;
            }
            // Returning true consumes the whole gesture, so the dragged view gets no click from
            // it.
            return true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.main_tabhost);
        final TabHost tabHost = (TabHost)findViewById(R.id.main_tabhost);
        tabHost.setup();
        String title = getString(R.string.UI_MySongs);
        TabHost.TabSpec tabSpec;
        //Tab1
        tabSpec = tabHost.newTabSpec("TabMyMusic");
        tabSpec.setIndicator(createTabIndication(tabHost, title,  R.drawable.my_music_self_normal));
        tabSpec.setContent(R.id.tabMyMusic);
        tabHost.addTab(tabSpec);

        //Tab2
        title = getString(R.string.UI_Search);
        tabSpec = tabHost.newTabSpec("TabSearch");
        tabSpec.setIndicator(createTabIndication(tabHost, title,  R.drawable.my_music_box_normal));
        tabSpec.setContent(R.id.tabSearch);
        tabHost.addTab(tabSpec);

        // The first tab is selected before the change listener is set, so its highlight is applied
        // by hand here rather than by onTabChanged.
        tabHost.setCurrentTab(0);
        tabHost.getTabWidget().getChildAt(0).setBackgroundResource(R.drawable.topbar_bg_clicked);
        
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            public void onTabChanged(String tabId) {
                if(tabId.equals("TabMyMusic")){

                    tabHost.getTabWidget().getChildAt(0).setBackgroundResource(R.drawable.topbar_bg_clicked);
                    tabHost.getTabWidget().getChildAt(1).setBackgroundResource(R.drawable.main_top_bar_bg);

                }
                else if(tabId.equals("TabSearch")){
                     tabHost.getTabWidget().getChildAt(0).setBackgroundResource(R.drawable.main_top_bar_bg);
                     tabHost.getTabWidget().getChildAt(1).setBackgroundResource(R.drawable.topbar_bg_clicked);
                }

            }
        });	
        
        SetMiniPlayView();
        // Init runs later from handleMessage, after onCreate has returned, rather than inline
        // here.
        mUiHandler.sendEmptyMessage(GUI_Initialize);


        // Both threads get handlers that use this activity as callback; runnables posted to them
        // run on these threads, not the main one.
        HandlerThread thread = new HandlerThread("SearchResult");
        thread.start();

        mLooper = thread.getLooper();
        mPlayHandler = new Handler(mLooper, this);
        
        HandlerThread updateDLViewThread = new HandlerThread("UpdateDLView");
        updateDLViewThread.start();

        mUpdateDLViewLooper = updateDLViewThread.getLooper();
        mUpdateDLViewHandler = new Handler(mUpdateDLViewLooper, this);

        // Registered for the activity's whole life, not only while it is in front: the library
        // screen's deletions and finished downloads broadcast while another screen is shown, and
        // the shared song and folder lists must follow them.
        registerReceiver(receiverDwonloaded, new IntentFilter(ContextApplication.DOWNLOADED_ACTION),
                ContextApplication.BROADCAST_PERMISSION, null);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {


        // Back queues GUI_AlertMenu so the Minimize/Exit dialog appears; whatever the key, the
        // base class is called with the home key code.
        switch(keyCode){
    case KeyEvent.KEYCODE_BACK:
            mUiHandler.sendEmptyMessage(GUI_AlertMenu);
    }

        return super.onKeyDown(KeyEvent.KEYCODE_HOME, event);
    }
    protected void onRestart() {
    	super.onRestart();
    }
    protected void onDestroy() {
        // The receiver and both handler threads were created in onCreate, so they are released
        // here, once per activity instance.
        unregisterReceiver(receiverDwonloaded);
        mLooper.quit();
        mUpdateDLViewLooper.quit();
        super.onDestroy();
    }
    /**
     * Inflates the tab item layout and sets only its black text; the tabHost and icon arguments
     * are not read.
     */
    public View createTabIndication(TabHost tabHost, String title, int icon){
        LayoutInflater inflater =  LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.activity_main_tabitem, null, false);
        TextView textView = (TextView) view.findViewById(R.id.maintab_text);

        textView.setText(title);
        textView.setTextColor(this.getResources().getColorStateList(android.R.color.black));

        return view;

    }

    public void fillHomeListView() {
    	// Reloads the device's songs and folder list into the shared ContextApplication fields,
    	// the same lists the download receiver refreshes.
    	ContextApplication.allLocalSongs = GetMusicData.GetSongsData(this);
    	ContextApplication.allFolderInfo = GetMusicData.GetForderInfo();

	    mHomeListView = (ListView) findViewById(R.id.HomeListView);

	    mBrowseJamendoPurpleAdapter = new PurpleAdapter(this);
	    mMyLibraryPurpleAdapter = new PurpleAdapter(this);

	    ArrayList<PurpleEntry> libraryListEntry = new ArrayList<PurpleEntry>();

	    libraryListEntry.add(new PurpleEntry(R.drawable.list_library, R.string.UI_library, new PurpleListener() {

		public void performAction() {
			Intent intent = new Intent(Activity_TabHost.this, Activity_LocalTab.class);
	        Activity_TabHost.this.startActivity(intent);
		}

	    }));

	    libraryListEntry.add(new PurpleEntry(R.drawable.list_download, R.string.UI_Downloads, new PurpleListener() {

		public void performAction() {
			Intent intent = new Intent(Activity_TabHost.this, Activity_DownloadTab.class);
			// false here, while the floating download button opens the same screen with true.
			intent.putExtra("IsShowDownloading", false);
	        Activity_TabHost.this.startActivity(intent);
			
		}

	    }));
	    libraryListEntry.add(new PurpleEntry(R.drawable.list_folder, R.string.UI_folder, new PurpleListener() {

		public void performAction() {
			Intent intent = new Intent();
			intent.setClass(Activity_TabHost.this, Activity_Folder.class);
	        Activity_TabHost.this.startActivity(intent);
			
		}

	    }));    
	    libraryListEntry.add(new PurpleEntry(R.drawable.list_love, R.string.UI_MyLove, new PurpleListener() {

		public void performAction() {
			Intent intent = new Intent();
			intent.setClass(Activity_TabHost.this, Activity_MyLove.class);
	        Activity_TabHost.this.startActivity(intent);
			
		}

	    }));

	    mMyLibraryPurpleAdapter.setList(libraryListEntry);
	
	    SeparatedListAdapter listAdapter = new SeparatedListAdapter(this);
	
	    // A single section with an empty header holds the four library rows; the click listener
	    // above skips any row that is not an entry.
	    listAdapter.addSection("", mMyLibraryPurpleAdapter);
	
	    mHomeListView.setAdapter(listAdapter);
	    
	    mHomeListView.setOnItemClickListener(mHomeItemClickListener);
	    // Spinner adapter over the three fixed labels in m, with the standard dropdown layout.
	    adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, m);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {

            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
            switch (item.getItemId()) {
            case CONTEXT_DOWNLOAD:{
            	// menuInfo.position indexes the shown list, so the menu must come from a row of
            	// lstViewSearchResult.
            	SearchResultEntity selEntity = lstSearchResultEntityForView.get(menuInfo.position);
            	Helper.addToDownloadList(this, selEntity);
                break;
            }

            default:
            break;
            }
            return super.onContextItemSelected(item);
    }

    private void InitInsertAD()
    {
        AdRequest adRequest = new AdRequest.Builder().build();
        // The ad is only requested here; showInterstitialAD later shows it if loading has
        // finished, and does nothing otherwise.
        interstitialAd.loadAd(adRequest);
    }
    public void showInterstitialAD()
    {
        if(interstitialAd.isLoaded())
            interstitialAd.show();
    }

    
	private void Init() {

		InitInsertAD();
	
	    fillHomeListView();
		//Get layout Controller
		btnShowDownload = (ImageButton) findViewById(R.id.btnShowDownload);
		
	    // Hidden until the first hit is queued for download from the search dialog.
	    btnShowDownload.setVisibility(android.view.View.GONE);
	
		btnSearch = (Button) findViewById(R.id.search_btn);
		txtKeyWord = (EditText) findViewById(R.id.search_txt);
		
		lstViewSearchResult = (ListView) findViewById(R.id.lstViewSearchResult);
		lstViewSearchResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				// The tapped position is kept in a field because the dialog's own listener reads
				// it later to pick the play or download target.
				nSelectedOper = arg2;
		        SearchResultEntity selEntity = (SearchResultEntity)(mAdapter.getItem(nSelectedOper));
		        
		        if(selEntity != null )
		        {		        
		            alertOper_SearchResult.setTitle(selEntity.getSongname());
		
		            alertOper_SearchResult.show();
		        }
		
			}
		});
	
	
		btnSearch.setOnClickListener(mSearchButtonListener);
		// Both result lists must exist before InitSearchListView, whose scroll listener can reach
		// the search callbacks that fill them.
		lstSearchResultEntity = new ArrayList<SearchResultEntity>();
	
	    lstSearchResultEntityForView = new ArrayList<SearchResultEntity>();
	
		linearMoreView = LayoutInflater.from(this).inflate(R.layout.more_item, lstViewSearchResult, false);
		btnMore =  (Button) linearMoreView.findViewById(R.id.btnMore);
	
	    // A retained adapter from the previous configuration is reused, keeping its rows;
	    // otherwise a new one is made.
	    mAdapter = (SearchResultAdapter)getLastNonConfigurationInstance();
	    // Runs before setAdapter because the footer is added inside it, which older Android
	    // versions allow only before an adapter is set.
	    InitSearchListView();
	    
	    if (mAdapter == null) {
	        mAdapter = new SearchResultAdapter(this);
	        lstViewSearchResult.setAdapter(mAdapter);
	    } else {
	        lstViewSearchResult.setAdapter(mAdapter);
	    }
	    
		alertOper_SearchResult = (Dialog)new AlertDialog.Builder(this)

		.setTitle("Opertion")
		.setItems(arrayOper, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog,
		int which) {
		
		// Item 0 plays the hit after the post delay; item 1 queues it for download, shows the
		// "prepare download" toast and reveals the download button.
		if (which == 0) {
		        threadPlaySearchMusic(nSelectedOper);
		} else if (which == 1) {
        	SearchResultEntity selEntity = (SearchResultEntity)(mAdapter.getItem(nSelectedOper));

        	Helper.addToDownloadList(Activity_TabHost.this, selEntity);
    	    showToast(selEntity.getSongname());
    	    btnShowDownload.setVisibility(android.view.View.VISIBLE);
		}
			}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
			}).create();

		alertOper_sys = (Dialog) new AlertDialog.Builder(this)

		.setTitle("You want?")
		.setItems(arrayOper_sys, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog,
		int which) {
		
		// Minimize leaves the app running: it posts a notification with the current song, or a
		// default one when the index is out of range, and opens the home screen.
		if (which == 0) {
		        if(ContextApplication.songList != null && ContextApplication.mCurrentIndex >=0 && ContextApplication.songList.size() > ContextApplication.mCurrentIndex && ContextApplication.songList.GetSong(ContextApplication.mCurrentIndex) != null )
                {
                    Song song = ContextApplication.songList.GetSong(ContextApplication.mCurrentIndex);
                    Helper.Notification(Activity_TabHost.this, song.getTitle() ,Activity_TabHost.this ,
                            getText(R.string.app_name), song.getTitle() + "-" + song.getArtist());
                }
                else
                {
                    Helper.Notification(Activity_TabHost.this, "Music your life" ,Activity_TabHost.this ,
                            getText(R.string.app_name),"");
                }
		
		        // Go to the home screen instead of closing
		        Intent i = new Intent(Intent.ACTION_MAIN);
		        i.addCategory(Intent.CATEGORY_HOME);
		        startActivity(i);
		
		} else if (which == 1) {
    		 NotificationManager mNotificationManager;        
			 mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			 mNotificationManager.cancelAll();

	     stopService(new Intent(Activity_TabHost.this, MusicService.class));
	     stopService(new Intent(Activity_TabHost.this, DownloadService.class));
	     
	     ContextApplication.quit();
		}
			}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
			}).create();
		
	
	    InitOptionMenu();
    	
	    // Both download folders are created up front so downloads and album images have somewhere
	    // to go.
	    Helper.createDir(Helper.SDDOWNPATH);
	    Helper.createDir(Helper.SDDOWNALBUMIMGPATH);	    
	
	    DisplayMetrics dm = getResources().getDisplayMetrics();
	    screenWidth = dm.widthPixels;
	    // 50 pixels are kept off the bottom of the drag area used by movingEventListener.
	    screenHeight = dm.heightPixels - 50;
		btnShowDownload = (ImageButton) findViewById(R.id.btnShowDownload);
		btnShowDownload.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View arg0) {
				Intent intent = 
	            	new Intent(Activity_TabHost.this,Activity_DownloadTab.class);
				intent.putExtra("IsShowDownloading", true);
				
		        startActivity(intent);
			}

	    });
	    // Anything but "Y", including no stored value, shows the licence dialog again on each
	    // start.
	    if (!"Y".equals(getSharedPreferences(SETTING_INFOS, 0).getString(SETTING_INFO_ACCED, "")))
	        showLicAgreementDialog();
	}

    private void showLicAgreementDialog()
    {
        String strlicTitleString = this.getResources().getString(R.string.UI_lic_Title);
        String strlicContentString = this.getResources().getString(R.string.lic_agreement);
        String strLicOper_AccString = this.getResources().getString(R.string.UI_lic_accept);
        String strLicOper_DeclineString = this.getResources().getString(R.string.UI_lic_decline);
        alertLicAgreement = (Dialog) new AlertDialog.Builder(this)
                        .setMessage(strlicContentString)
                        .setTitle(strlicTitleString)
                        .setIcon(R.drawable.icon)
                        .setPositiveButton(strLicOper_AccString, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                SharedPreferences settings = Activity_TabHost.this.getSharedPreferences(SETTING_INFOS, 0);
                                
                                // commit writes synchronously, so the answer is stored before the
                                // dialog closes.
                                settings.edit().putString(SETTING_INFO_ACCED, "Y").commit();
                        }
                        })
                        .setNegativeButton(strLicOper_DeclineString , new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                SharedPreferences settings = Activity_TabHost.this.getSharedPreferences(SETTING_INFOS, 0);
                                settings.edit().putString(SETTING_INFO_ACCED, "N").commit();
                                // Declining ends the whole process at once rather than finishing
                                // the activity.
                                System.exit(0);
                        }
                        })
                        .create();
        
        // Back on the licence dialog also ends the process, so it can't be dismissed without an
        // answer; the first press only, as key repeats are ignored.
        alertLicAgreement.setOnKeyListener(new DialogInterface.OnKeyListener() {  
            @Override  
            public boolean onKey(DialogInterface dialog, int keyCode,  
                    KeyEvent event) {  
                if (keyCode == KeyEvent.KEYCODE_BACK  
                        && event.getRepeatCount() == 0) {  
                     System.exit(0);
                }  
                return false;  
            }  
        });
        
        alertLicAgreement.show();
    }
    @Override
    protected void onPause() {
        try
        {
            // Same guard as Minimize: the notification is posted only when the shared index points
            // at a real song; any exception while reading it is swallowed so pausing always goes
            // on.
            if(ContextApplication.songList != null && ContextApplication.mCurrentIndex >=0 && ContextApplication.songList.size() > ContextApplication.mCurrentIndex && ContextApplication.songList.GetSong(ContextApplication.mCurrentIndex) != null )
            {
                Song song = ContextApplication.songList.GetSong(ContextApplication.mCurrentIndex);
                Helper.Notification(this, song.getTitle(), this, this.getText(R.string.app_name), song.getTitle() + "-" + song.getArtist());
            }
        }
        catch(Exception e)
        {

        }
	    super.onPause();	    
    }
    /**
     * Refreshes the shared song and folder lists whenever the downloaded broadcast arrives;
     * failures are dropped and the old lists stay.
     */
    BroadcastReceiver receiverDwonloaded=new BroadcastReceiver() { 
        @Override 
        public void onReceive(Context context, Intent intent) { 
            try
            {
            	ContextApplication.allLocalSongs = GetMusicData.GetSongsData(Activity_TabHost.this);
            	ContextApplication.allFolderInfo = GetMusicData.GetForderInfo();
            } 
            catch(Exception e) 
            {
                
            }
        } 
    }; 
    /**
     * Localized labels for the download and paused menus, written into the arrays the constructor
     * filled in English.
     */
    private void InitOptionMenu()
    {
        String optionDownload =  this.getResources().getString(R.string.MenuDownLoad);
        String optionDeleteString =  this.getResources().getString(R.string.MenuDelDown);
        String optionPauseString =  this.getResources().getString(R.string.MenuPaushDown);
        String optionContineString =  this.getResources().getString(R.string.MenuContinueDown);
        String optionResearchString =  this.getResources().getString(R.string.MenuResearch);
        
       	arrayOper_download[0] = optionDownload;
       	arrayOper_download[1] = optionDeleteString;
       	arrayOper_download[2] = optionResearchString;
       	
        arrayOper_pause[0] = optionPauseString;
        arrayOper_pause[1] = optionDeleteString;
        arrayOper_pause[2] = optionResearchString;
    }
    /**
     * Called for messages from mUiHandler and from both background handlers, since all use this
     * activity as callback; it always returns false.
     */
    public boolean handleMessage(Message msg) {
    	switch (msg.what) {
    	case GUI_AlertMenu:
    		alertOper_sys.show();
    		break;
    	case GUI_RemoveLoadingData:
    		// Footer add and remove go through bHaveFooterView, so repeated or out-of-order
    		// messages never add loadingLayout twice or remove it when absent.
    		if(bHaveFooterView )
    			lstViewSearchResult.removeFooterView(loadingLayout);
    		bHaveFooterView = false;
    		break;
    	case GUI_LoadingData:
    		if(!bHaveFooterView)
    			lstViewSearchResult.addFooterView(loadingLayout);
    		bHaveFooterView = true;
    		break;
        case GUI_NotifyData:
        	    // The shown list is rebuilt as a full copy of the raw results, so a later page
        	    // keeps earlier rows in their old positions.
        	    lstSearchResultEntityForView.clear();
        	    lstSearchResultEntityForView.addAll(lstSearchResultEntity);
        	    mAdapter.setList(lstSearchResultEntityForView);

        	    bIsLoadingData = false;
				// The interstitial is tried only after a search that found something.
				if(lstSearchResultEntity.size() > 0)
                showInterstitialAD();
            break;
        case GUI_PlaySearchMusic:{
			int nPos  = msg.arg1;
			playSearchResultMusic(nPos);
			break;
			
		}
        case GUI_Initialize:{
        	// Runs once, from the message queued in onCreate.
        	Init();
        	break;

		}
        case GUI_UpdateDLView:{
			mDLAdapter.setList(arrDownProcess);
			lstViewDownProcess.setAdapter(mDLAdapter);         
			mDLAdapter.notifyDataSetChanged();
			break;

		}
       default:
           break;
        }
		return false;

    }
    
    private void InitSearchListView() {
	    if(mLayoutParams == null)
        	mLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	    if (FFlayoutParams == null)
        	FFlayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
	
	    LinearLayout layout = new LinearLayout(this);
	    layout.setOrientation(LinearLayout.HORIZONTAL);
	    if(progressBar==null)
	        progressBar = new ProgressBar(this);
	    layout.addView(progressBar, mLayoutParams);
	
	    TextView textView = new TextView(this);
	    textView.setText(R.string.loading);
	    textView.setGravity(Gravity.CENTER_VERTICAL);
	    layout.addView(textView, FFlayoutParams);
	    layout.setGravity(Gravity.CENTER);
	
	    loadingLayout = new LinearLayout(this);
	    loadingLayout.addView(layout, mLayoutParams);
	    loadingLayout.setGravity(Gravity.CENTER);
	
	    // Added here only so the list is set up with a footer before its adapter; the queued
	    // GUI_RemoveLoadingData takes it off again until a search shows it.
	    lstViewSearchResult.addFooterView(loadingLayout);
	    bHaveFooterView = true;
	    mUiHandler.sendEmptyMessage(GUI_RemoveLoadingData);
	
	    lstViewSearchResult.setOnScrollListener(new AbsListView.OnScrollListener() {
	
	    public void onScroll(AbsListView view, int firstVisibleItem,
	    int visibleItemCount, int totalItemCount) {
	    try{
	    // E.g. first 10, visible 8 and total 18 give lastItem 17 and first plus visible equal to
	    // total, so the bottom is reached and the next page is asked for.
	    lastItem = firstVisibleItem + visibleItemCount - 1;
	    // Reached the bottom of the list: load the next page
	    if (mAdapter.getCount() >= visibleItemCount) {
	    if ( firstVisibleItem + visibleItemCount == totalItemCount && lastItem >= 0 && !bIsLoadingData) {
	    mUiHandler.sendEmptyMessage(GUI_LoadingData);
	    LoadListViewData();
	    // Selection is set before bIsLoadingData, but the flag is still raised in the same call,
	    // so later scroll events in the load are ignored.
	    lstViewSearchResult.setSelection(lastItem);
	    bIsLoadingData = true;
	    }
	    }
	
	    } catch (Exception e) {
	    MyLog.d("InitFavoriteListView_onScroll", "SmartReader:"
	    + "Exception:" + e.getMessage());
	    }
	    }
	
	    public void onScrollStateChanged(AbsListView view,
	    int scrollState) {
	    }
	    });
	
	    lstViewSearchResult.setOnTouchListener(new View.OnTouchListener() {
	    // Returns false so the list still scrolls and handles taps itself.
	    public boolean onTouch(View v, MotionEvent event) {
	        return false;
	    }});
    }
    private void LoadListViewData() {
	    // Pages are 1-based: a search starts at 1, so the first scroll load asks for page 2.
	    nCurrentPage++;
	    SearchTaskExe();
	
    }
    protected void onRestoreInstanceState(Bundle savedInstanceState){
    	
        // The saved list replaces the field, but the adapter only takes it when it is still empty,
        // so a retained adapter keeps its own rows.
        lstSearchResultEntityForView = savedInstanceState.getParcelableArrayList("searchResult");
        if (lstSearchResultEntityForView != null) {
            if (mAdapter != null) {
                if (mAdapter.getCount() == 0) {
            		    mAdapter.setList(lstSearchResultEntityForView);
                }
            }
        }

        mKeyWord = savedInstanceState.getString("keyWord");
        txtKeyWord = (EditText) findViewById(R.id.search_txt);
        if (txtKeyWord != null) {
            txtKeyWord.setText(mKeyWord);
        }

        // getInt gives 0 when a key is missing, so the page counters then restart from zero.
        nCurrentPage = savedInstanceState.getInt("nCurrentPage");
        nMaxPageCount = savedInstanceState.getInt("nMaxPageCount");
        nMaxResultCount = savedInstanceState.getInt("nMaxResultCount");
        
    }
    protected void onSaveInstanceState(Bundle outState) {
    	
        // The shown list, not the raw one, is saved, together with the keyword and page counters
        // read back in onRestoreInstanceState.
        outState.putParcelableArrayList("searchResult", lstSearchResultEntityForView);
        outState.putString("keyWord", mKeyWord);
        outState.putInt("nCurrentPage", nCurrentPage);
        outState.putInt("nMaxPageCount", nMaxPageCount);
        outState.putInt("nMaxResultCount", nMaxResultCount);
        
    
    }
	@Override
	public Dialog onCreateDialog(int id) {
	
		Dialog dialog;
		
		switch (id) {
		case GUI_LoadingDlg:
		// Indeterminate and cancellable, as the length of the wait isn't known.
		dialog = new ProgressDialog(this);
		((ProgressDialog)dialog).setTitle("A moment please...");
		((ProgressDialog)dialog).setMessage("Receiving data...");
		((ProgressDialog)dialog).setIndeterminate(true);
		((ProgressDialog)dialog).setCancelable(true);
		break;
		
		default:
			dialog = null;
		break;
		}
		return dialog;
	}

	private View.OnClickListener mSearchButtonListener = new View.OnClickListener() {

		public void onClick(View v) {
		    SearchAction();
		}

	};
	private void SearchAction()
	{

		lstViewSearchResult.setVisibility(android.view.View.VISIBLE);
		// The footer appears even for an empty keyword, though no search is started then.
		mUiHandler.sendEmptyMessage(GUI_LoadingData);
		lstSearchResultEntityForView.clear();
		lstSearchResultEntity.clear();
		// Both lists and the adapter are emptied first so a new keyword never mixes with earlier
		// pages.
		mAdapter.removeAll();
		mKeyWord = txtKeyWord.getText().toString().trim();
		if (!mKeyWord.equals("")) {
			nCurrentPage = 1;
		    // A new search restarts the retry count read by ST_OnFinished.
		    mSelectedEngine = 0;
		    SearchTaskExe();
		}
	}
    private void SearchTaskExe()
    {
		// A new client per request, called with the current keyword and page; this activity
		// receives its callbacks.
		XiamiClient xiami = new XiamiClient();
		xiami.searchTracksFromWebAPI(mKeyWord, nCurrentPage, this);
    }

    private Boolean isChineseChart(String strKeyWord)
    {
    	Boolean bReturn = false;
    	String str = strKeyWord;
    	// True when at least one character falls in the Unicode range U+4E00 to U+9FA5; an empty
    	// string gives false.
    	String   regEx = "[\\u4e00-\\u9fa5]+";   
    	Pattern   p = Pattern.compile(regEx);
    	Matcher   m = p.matcher(str);   
    	bReturn  = m.find();
    	
    	return bReturn;
    }
    public void ST_OnBegin() {
        if(mAdapter!=null)
        {
            mAdapter.mIsFinished = false;
        }
    }
    public void ST_OnFinished(boolean bError) {
        if(!bError)
        {
            if(mAdapter!=null)
            {
                // An empty result raises mSelectedEngine by one and runs the search again with the
                // same keyword and page, up to three retries; once it is 3 the "not found" toast
                // is shown and no further request is made.
                if(lstSearchResultEntity.size()==0)
                {
                    // Nothing found: try the next search engine
                    if(mSelectedEngine == 0 )
                    {
                        mSelectedEngine = 1;
                        SearchTaskExe();

                    }
                    else if(mSelectedEngine == 1)
                    {
                        mSelectedEngine = 2;
                        SearchTaskExe();
                    }
                    else if(mSelectedEngine == 2)
                    {
                        mSelectedEngine = 3;
                        SearchTaskExe();
                    }
                    else if(mSelectedEngine >= 3)
                    {
                        Toast.makeText(Activity_TabHost.this, getResources().getString(R.string.notfound), Toast.LENGTH_LONG).show();

                    }
                }
                else
                {
                    // Data is published before the footer is removed, both through the message
                    // queue, so the list updates in that order.
                    mUiHandler.sendEmptyMessage(GUI_NotifyData);
                    mUiHandler.sendEmptyMessage(GUI_RemoveLoadingData);
                    mAdapter.mIsFinished = true;
                }

            }

        }
        else
        {
            // On a network error the footer goes and the error toast is shown; there is no retry.
            mUiHandler.sendEmptyMessage(GUI_RemoveLoadingData);
            mAdapter.mIsFinished = true;
            Toast.makeText(this, getResources().getString(R.string.err_net), Toast.LENGTH_LONG).show();
        }
    }

    public void ST_OnRingtoneReady(SearchResultEntity rt)
    {
        if(lstSearchResultEntity != null)
            lstSearchResultEntity.add(rt);
        // The page and result totals come from the latest entity, so each one overwrites the
        // previous values.
        nMaxPageCount = rt.getMaxpageCount();
        nMaxResultCount = rt.getMaxResultCound();

    }

    /**
     * Shared by threadPlaySearchMusic; both branches play mIndex, and -1 plays nothing because
     * playSearchResultMusic rejects negative positions.
     */
    public class PlayWebMusicTask implements Runnable {
         int mIndex;

        public PlayWebMusicTask( ){
             mIndex  = -1;
        }

        public void setIndex(int nIndex){
             mIndex = nIndex;
        }

        public void run() {
            if(mIndex == mPlaySearchIndex){
                playSearchResultMusic(mPlaySearchIndex);
             } else if(mIndex >= 0){
            	 playSearchResultMusic(mIndex);
            }
        }
    }

    /**
     * Runs on the UpdateDLView thread, asks the UI handler to refresh the download list and
     * reposts itself each second while mTaskSize stays above zero.
     */
    public class UpdateListTask implements Runnable {
    	 public UpdateListTask( ){
         }

         public void setIsUpdateList(boolean bIsUpdate){
              mIsUpdate = bIsUpdate;
         }

         public void run() {
             if(mIsUpdate){
                 MyLog.d("hotmusic", "updateDownLoadListView");
                 mIsUpdate = false;
             }
             mUiHandler.sendEmptyMessage(GUI_UpdateDLView);
            	             
             if(mTaskSize > 0){
            	 mUpdateDLViewHandler.postDelayed(this, 1000);
             }               

         }
   }  

    private UpdateListTask mUpdateListViewTask = new UpdateListTask();
    
    int mPlaySearchIndex  = 0;
    private PlayWebMusicTask mPlayWebTask = new PlayWebMusicTask();
    /**
     * Plays after a 100 ms delay on the UpdateDLView thread; as one task object is shared, taps at
     * rows 3 and then 5 within that delay both play row 5.
     */
    public void threadPlaySearchMusic(int nPos) { 
        mPlaySearchIndex = nPos;
        mPlayWebTask.setIndex(mPlaySearchIndex);
        mUpdateDLViewHandler.postDelayed(mPlayWebTask, nPostDelayedTime);

    }

    private void playSearchResultMusic(int nPos) {
    	if(lstSearchResultEntityForView == null)
    		return;
        // Positions outside the shown list, such as a tap on the footer row, are ignored.
        if( nPos < 0 || lstSearchResultEntityForView.size() <= nPos)
            return;
        	
        SearchResultEntity rt = (SearchResultEntity)lstSearchResultEntityForView.get(nPos);

        Toast toast = Toast.makeText(Activity_TabHost.this, 
            	String.format(getResources().getString(R.string.preparePlay), rt.getSongname()),
                Toast.LENGTH_LONG);
	        toast.show();

        Song song = new Song();
        song.setTitle(rt.getSongname());
        String filePath = rt.getDownloadUrl();
        song.setFilePath(filePath);
        song.setArtist(rt.getSinger());
        song.setAlbum(rt.getAlbum());
        // The hit is appended to the shared list and played from its end; e.g. a list of 4 songs
        // grows to 5 and index 4 is played.
        ContextApplication.songList.AddSong(song);
        playMusic(ContextApplication.songList.size() - 1);
    }

    private void playMusic(int nPos) {
        // A running service gets the whole list and position by broadcast; otherwise the service
        // is started with the same data plus the play mode, and the flag is set so later plays use
        // the broadcast.
        if (ContextApplication.mIsServiceStart) {
            // Service already running: hand the new list over by broadcast
            Intent intent = new Intent("ACTIVITY_ACTION");
            intent.putExtra("ServiceReceiverFlag", ReceiverFlag.ServiceReceiverFlag.SRF_PLAY);
            intent.putExtra("songList", ContextApplication.songList);
            intent.putExtra("position", nPos);
            intent.putExtra("listType", ContextApplication.mCurrentListType);
            intent.putExtra("playListId", ContextApplication.mCurrentPlayListId);
            sendBroadcast(intent);
        } else {
            MyLog.d("hotmusic", "PlayClickedMusic start the service");
            Intent startServiceIntent = new Intent(this, MusicService.class);
            startServiceIntent.putExtra("songList", ContextApplication.songList);
            startServiceIntent.putExtra("position", nPos);
            startServiceIntent.putExtra("playMode", ContextApplication.mPlayMode);
            startServiceIntent.putExtra("listType", ContextApplication.mCurrentListType);
            startServiceIntent.putExtra("playListId", ContextApplication.mCurrentPlayListId);
            startService(startServiceIntent);
            ContextApplication.mIsServiceStart = true;
        }
    }

    public class ShowToastTask implements Runnable {
         String mSongName;
        public ShowToastTask( ){
        	mSongName ="";
         }
        public void setSongName(String songname){
        	mSongName = songname;
         }
         public void run() {
    		Toast toast = Toast.makeText(Activity_TabHost.this, 
            	String.format(getResources().getString(R.string.prepareDown), mSongName),
                Toast.LENGTH_SHORT);
	        toast.show();
              
         }
    }

    /**
     * One task object reused for each toast, so the song name is the last one set when it runs.
     */
    private ShowToastTask mShowToastTask = new ShowToastTask();

    public void showToast(String param) {
    	 mShowToastTask.setSongName(param);
    	 mUpdateDLViewHandler.postDelayed(mShowToastTask, nPostDelayedTime);
    }
    
    public void onReady() {
        if(mAdapter!=null)
        {
            mAdapter.mIsFinished = false;
        }
    }

    public void onFailure(int strResID) {
        String strError = "";
    	// Proxies are refreshed on every failure before the message is chosen; an unrecognised
    	// code shows an empty toast.
    	ProxyManager.sharedInstance().updateProxies();
    	
    	if(strResID == ClientBase.Error_NetBusy)
    		strError = getResources().getString(R.string.Err_Net_Busy);
    	else if(strResID == ClientBase.Error_NoMore)
    		strError = getResources().getString(R.string.nomore);
    	else if(strResID == ClientBase.Error_NotFound)
    		strError = getResources().getString(R.string.notfound);

        Toast toast = Toast.makeText(this, strError, 
        		Toast.LENGTH_SHORT);
        toast.show();        
        mUiHandler.sendEmptyMessage(GUI_RemoveLoadingData);
        // Unlike onSuccess this does not clear bIsLoadingData, which only GUI_NotifyData resets.
        mAdapter.mIsFinished = true;
    }

    public void onSuccess(List<SearchResultEntity> paramList,
            boolean paramBoolean) {
        if(lstSearchResultEntity != null)
        {
            // Results are appended, not replaced, so each page adds to earlier ones until the next
            // new search clears the list.
            for(int i=0; i<paramList.size(); i++)
                lstSearchResultEntity.add(paramList.get(i));
            mUiHandler.sendEmptyMessage(GUI_NotifyData);
            mUiHandler.sendEmptyMessage(GUI_RemoveLoadingData);
            mAdapter.mIsFinished = true;
        }    
        
    }
}
