/*
 * Lists local music under three tabs: all songs, singers and albums. Each tab change posts a
 * message whose what value picks, in handleMessage, the method that rebuilds that tab's adapter
 * from current data, so a list is reloaded every time its tab is chosen. Tapping a song in the
 * all-songs tab opens an action dialog to play it, remove it from the list, or also delete its
 * file. Tapping a singer or album stores its songs in showSongList and its name in mTitle, then
 * opens a dialog that lists them. Playing replaces ContextApplication.songList with a copy of the
 * songs shown and sets mCurrentIndex before the play broadcast is sent.
 */
package my.talrorex.ushv;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.util.List;
import java.util.Vector;

import my.talrorex.ushv.Utils.GetMusicData;
import my.talrorex.ushv.Utils.MyLog;
import my.talrorex.ushv.entity.AlbumInfo;
import my.talrorex.ushv.entity.SingerInfo;
import my.talrorex.ushv.entity.Song;
import my.talrorex.ushv.entity.SongList;
import my.talrorex.ushv.musicPlay.ReceiverFlag;
import my.talrorex.ushv.viewAdapter.AlbumAdapter;
import my.talrorex.ushv.viewAdapter.PlayingQueueAdapter;
import my.talrorex.ushv.viewAdapter.SingerAdapter;
import my.talrorex.ushv.viewAdapter.SongListAdapter;

/**
 * 本地音乐，使用tab的方式区分全部歌曲、所有的歌手、所有的专辑
 */
public class Activity_LocalTab extends MinPlayActivityBase {
    /**
     * 对话框内部控制相关常量
     */
    static final int DLG_SHOWSONGS = 10;

    /**
     * UI内部控制相关常量
     */
    static final int GUI_LoadAllSongs = 1;
    static final int GUI_LoadSingers = 2;
    static final int GUI_LoadAlbums = 3;

    /**
     * 控件
     */
    ListView listViewAllSongs;
    ListView listViewSingers;
    ListView listViewAlbum;

    /**
     * 相关数据
     */
    // 所有音乐
    SongList allSongList = new SongList();

    // 专辑列表适配器
    private AlbumAdapter albumListAdapter;
    
    // 歌手列表适配器
    private SingerAdapter singerListAdapter;
    
    // 全部歌曲列表适配器
    private SongListAdapter songListAdapter;

    // 从专辑或者歌手中取出的所有歌曲，以供播放使用
    SongList showSongList;
    
    // 弹出对话框内容
    private Dialog showMusicLstDialog;
    /**
     * Title for the songs dialog. It is set together with showSongList just before showDialog, and
     * onPrepareDialog reads it.
     */
    private String mTitle;
    /**
     * Static, so it is shared by every instance of this activity. It holds the row tapped in the
     * all-songs list, which the action dialog's handler reads later. It is -1 until a row is
     * tapped.
     */
    static int MusicSelIndex = -1;
    /**
     * The order is relied on: the dialog handler maps which 0, 1 and 2 to play, remove from the
     * list, and remove from the list plus delete the file.
     */
    final String[] arrayOper_localMusic = { "Play", "Delete From List",
            "Delete From SD Card" };
    /**
     * Built once at the end of onCreate and shown again for each tapped song.
     */
    Dialog alertOper_localMusic;

	ImageView backview;
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.local_music_tab);
        backview = (ImageView) findViewById(R.id.backToMain);
		backview.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Activity_LocalTab.this,
						Activity_TabHost.class);
				startActivity(intent);
			}
		});

        // 初始化控件
        listViewAllSongs = (ListView) findViewById(R.id.lstViewAllSongs);
        listViewSingers = (ListView) findViewById(R.id.lstViewSinger);
        listViewAlbum = (ListView) findViewById(R.id.lstViewAlbum);
        listViewAllSongs.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// The dialog's click handler gets only the chosen action, not the row, so the row
				// is kept here for it to read.
				MusicSelIndex = position;
				alertOper_localMusic.show();
			}
		});
        // 为专辑和歌手列表添加事件监听器
        listViewSingers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                    int position, long arg3) {
                // position indexes the adapter that setSingerListView built last. That adapter is
                // assigned only when the Artist tab has been chosen, which is the only way this
                // list gets rows.
                SingerInfo singerSel = singerListAdapter.getItem(position);
                showSongList = singerSel.getSongList();
                mTitle = singerSel.getSingerName();
                // showDialog creates the dialog once through onCreateDialog and calls
                // onPrepareDialog before every showing. onPrepareDialog refills the dialog from
                // the showSongList and mTitle set just above, so each singer shows its own songs.
                showDialog(DLG_SHOWSONGS);
            }
        });

        listViewAlbum.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                    int position, long arg3) {
                // Same flow as the singer list, driven by the adapter that setAlbumListView built
                // when the Album tab was chosen.
                AlbumInfo albumSel = albumListAdapter.getItem(position);
                showSongList = albumSel.getSongList();
                mTitle = albumSel.getAlbumName();
                showDialog(DLG_SHOWSONGS);
            }

        });

        // 创建并进行tab的初始化
        TabHost tabHost = (TabHost) findViewById(R.id.local_tabhost);
        // setup must run before any tab is added when the TabHost is found with findViewById
        // rather than supplied by a TabActivity.
        tabHost.setup();
        String title = getString(R.string.UI_AllSongs);
        /** 创建第一个tab */
        TabHost.TabSpec tabSpec1 = tabHost.newTabSpec("Tab1");
        tabSpec1.setIndicator(createTabIndication(tabHost, title,
                R.drawable.my_music_self_normal));
        tabSpec1.setContent(R.id.lstViewAllSongs);
        tabHost.addTab(tabSpec1);

        /** 创建第二个tab */
        title = getString(R.string.UI_Artist);
        TabHost.TabSpec tabSpec2 = tabHost.newTabSpec("Tab2");
        tabSpec2.setIndicator(createTabIndication(tabHost, title,
                R.drawable.my_music_libry_normal));
        tabSpec2.setContent(R.id.lstViewSinger);
        tabHost.addTab(tabSpec2);
        
        title = getString(R.string.UI_Album);
        TabHost.TabSpec tabSpec3 = tabHost.newTabSpec("Tab3");
        tabSpec3.setIndicator(createTabIndication(tabHost, title,
                R.drawable.my_music_libry_normal));
        tabSpec3.setContent(R.id.lstViewAlbum);
        tabHost.addTab(tabSpec3);
        
        // The first tab starts highlighted because it is the one shown at start. The listener
        // below moves the highlighted background to whichever tab is chosen.
        tabHost.getTabWidget().getChildAt(0).setBackgroundResource(R.drawable.topbar_bg_clicked);
        tabHost.getTabWidget().getChildAt(1).setBackgroundResource(R.drawable.main_top_bar_bg);
        tabHost.getTabWidget().getChildAt(2).setBackgroundResource(R.drawable.main_top_bar_bg);
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){

			@Override
			public void onTabChanged(String tabId) {
				if(tabId.equals("Tab1")){
					tabHost.getTabWidget().getChildAt(0).setBackgroundResource(R.drawable.topbar_bg_clicked);
			        tabHost.getTabWidget().getChildAt(1).setBackgroundResource(R.drawable.main_top_bar_bg);
			        tabHost.getTabWidget().getChildAt(2).setBackgroundResource(R.drawable.main_top_bar_bg);
					// Each branch also reloads its own tab's list, so switching back to a tab
					// picks up changes made since it was last shown.
					mUiHandler.sendEmptyMessage(GUI_LoadAllSongs);
				}
				else if(tabId.equals("Tab2")){
					tabHost.getTabWidget().getChildAt(0).setBackgroundResource(R.drawable.main_top_bar_bg);
			        tabHost.getTabWidget().getChildAt(1).setBackgroundResource(R.drawable.topbar_bg_clicked);
			        tabHost.getTabWidget().getChildAt(2).setBackgroundResource(R.drawable.main_top_bar_bg);
			        mUiHandler.sendEmptyMessage(GUI_LoadSingers);
				}
				else if(tabId.equals("Tab3")){
					tabHost.getTabWidget().getChildAt(0).setBackgroundResource(R.drawable.main_top_bar_bg);
			        tabHost.getTabWidget().getChildAt(1).setBackgroundResource(R.drawable.main_top_bar_bg);
			        tabHost.getTabWidget().getChildAt(2).setBackgroundResource(R.drawable.topbar_bg_clicked);
			        mUiHandler.sendEmptyMessage(GUI_LoadAlbums);
				}
		}});
        
        // 调用公共的方法，"底部控制面板"控制
        SetMiniPlayView();

        // 加载全部歌曲列表
        mUiHandler.sendEmptyMessage(GUI_LoadAllSongs);
     // 创建歌曲操作选择框
     		alertOper_localMusic = new AlertDialog.Builder(this)
     				.setTitle("Action")
     				.setItems(arrayOper_localMusic,
     						new DialogInterface.OnClickListener() {

     							@Override
     							public void onClick(DialogInterface dialog,
     									int which) {
     								// which is the position of the chosen entry in
     								// arrayOper_localMusic. Every choice acts on MusicSelIndex,
     								// the row stored when the song was tapped.
     								if (which == 0) {
     									// 播放
     									PlayMusicLocalAll(MusicSelIndex);
     								} else if (which == 1) {
     									// 从列表中删除
     									DeleteMusicFromAll(MusicSelIndex,
     											false);
     								} else if (which == 2) {
     									// 从列表中删除并删除文件
     									DeleteMusicFromAll(MusicSelIndex,
     											true);
     								}
     							}
     						})
     				.setNegativeButton("Cancel",
     						new DialogInterface.OnClickListener() {
     							// Cancel does nothing beyond the dialog closing itself.
     							@Override
     							public void onClick(DialogInterface dialog,
     									int which) {
     							}
     						}).create();
    }

    /**
     * 创建tab的指示视图
     * */
    public View createTabIndication(TabHost tabHost, String title, int icon) {
        // Inflating with a null parent leaves the view unattached, so the TabHost can place it as
        // the tab's indicator. The icon becomes the button's background, not its image.
        View view = LayoutInflater.from(this).inflate(
                R.layout.activity_main_tabitem, null, false);
        ImageButton imageView = (ImageButton) view
                .findViewById(R.id.maintab_icon);
        TextView textView = (TextView) view.findViewById(R.id.maintab_text);
        imageView.setBackgroundResource(icon);
        textView.setText(title);
        textView.setTextColor(getResources()
                .getColorStateList(android.R.color.black));
        return view;
    }

    /**
     * 根据消息加载对应的列表
     */
    @Override
    public boolean handleMessage(Message msg) {
        // Every case rebuilds its list from scratch. Other what values are ignored. Returning
        // false reports the message as not fully handled by this callback.
        switch (msg.what) {
        case GUI_LoadAllSongs:
            setAllSongsListView();
            break;

        case GUI_LoadSingers:
            setSingerListView();
            break;

        case GUI_LoadAlbums:
            setAlbumListView();
            break;
        }
        return false;
    }

    /**
     * 负责将全部歌曲的list显示到界面
     */
    private void setAllSongsListView() {

        // 取出全部音乐放在列表中，显示出来
        songListAdapter = new SongListAdapter(this, ContextApplication.dbAdapter);
        // allSongList is cleared and refilled in step with the adapter, so a row position in the
        // list is also an index into allSongList, which PlayMusicLocalAll and DeleteMusicFromAll
        // rely on. If allLocalSongs is null, the old allSongList stays and the new adapter is
        // empty.
        if (ContextApplication.allLocalSongs != null) {
        	allSongList.clear();
            int nSize = ContextApplication.allLocalSongs.size();
            for (int i = 0; i < nSize; i++) {
            	allSongList.AddSong(ContextApplication.allLocalSongs.get(i));
                songListAdapter.add(ContextApplication.allLocalSongs.get(i));
            }
        }
        listViewAllSongs.setAdapter(songListAdapter);
    }

    /**
     * 负责将全部歌手的list显示到界面
     */
    private void setSingerListView() {
        // 得到歌手的列表，显示出来
        singerListAdapter = new SingerAdapter(this);
        // A fresh adapter is filled from GetMusicData each time the Artist tab is chosen,
        // replacing the one that item clicks read.
        List<SingerInfo> lstSinger = GetMusicData.GetSingerData();
        int nSize = lstSinger.size();
        for (int i = 0; i < nSize; i++) {
            singerListAdapter.add(lstSinger.get(i));
        }
        listViewSingers.setAdapter(singerListAdapter);
    }

    /**
     * 负责将全部专辑的list显示到界面
     */
    private void setAlbumListView() {
        albumListAdapter = new AlbumAdapter(this);
        // Like the singer tab, album data is fetched again on every visit to the tab.
        List<AlbumInfo> lstAlbum = GetMusicData.GetAlbumData();
        int nSize = lstAlbum.size();
        for (int i = 0; i < nSize; i++) {
            albumListAdapter.add(lstAlbum.get(i));
        }
        listViewAlbum.setAdapter(albumListAdapter);
    }

    /**
     * 负责对话框的信息
     */
    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog;
        MyLog.d("hotmusic", "ActivityMain_onCreateDialog_id:" + id);
        switch (id) {
        // Only DLG_SHOWSONGS is built here. Any other id gets the default handling.
        case DLG_SHOWSONGS:
            // 显示和用户交互的对话框
        	dialog=buildPlayingQueueDialog(this);
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * 负责显示对话框中的信息
     */
    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        MyLog.d("hotmusic", "ActivityMain_onPrepareDialog_id:" + id);
        switch (id) {
        case DLG_SHOWSONGS:
            // The dialog is created once, so the adapter made then is reused. It is cleared and
            // refilled from the current showSongList on every showing. With a null or empty
            // selection the title is blanked and the list stays empty.
            if (dialog != null
                    && dialog.findViewById(R.id.listViewPlayingQueue) != null) {
                MyLog.d("hotmusic",
                        "onPrepareDialog_dialog.findViewById(R.id.listViewPlayingQueue)!=null:");

                ListView listView = (ListView) dialog
                        .findViewById(R.id.listViewPlayingQueue);
                TextView txtTitle = (TextView) dialog
                        .findViewById(R.id.txtTitle);
                PlayingQueueAdapter adapter = (PlayingQueueAdapter) listView
                        .getAdapter();
                if (adapter != null) {
                    adapter.Clear();
                    if (showSongList != null && showSongList.size() > 0) {
                        for (int i = 0; i < showSongList.size(); i++) {
                            adapter.add(showSongList.GetSong(i));
                        }
                        txtTitle.setText(mTitle);
                    } else {
                        txtTitle.setText("");
                    }
                    // Setting the adapter again makes the ListView rebuild its rows from the
                    // refilled contents.
                    listView.setAdapter(adapter);
                }
            }
            break;
        }
        super.onPrepareDialog(id, dialog);
    }

    /**
     * 创建显示歌曲列表的对话框
     */
    private Dialog buildPlayingQueueDialog(Context context) {
        MyLog.d("hotmusic", "buildPlayingQueueDialog");
        // 显示和用户交互的对话框
        View createPlayingQueueView = LayoutInflater.from(this).inflate(
                R.layout.playing_queue, null);
        TextView txtTitle = (TextView) createPlayingQueueView
                .findViewById(R.id.txtTitle);
        ListView listView = (ListView) createPlayingQueueView
                .findViewById(R.id.listViewPlayingQueue);
        PlayingQueueAdapter adapter = new PlayingQueueAdapter(context);

        // The title set here is replaced by mTitle or blanked in onPrepareDialog, which runs
        // before every showing.
        if (showSongList != null && showSongList.size() > 0) {
            for (int i = 0; i < showSongList.size(); i++) {
                adapter.add(showSongList.GetSong(i));
            }
            txtTitle.setText(getString(R.string.playingList));
        } else {
            txtTitle.setText(R.string.playingList);
        }

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                    int position, long id) {
                // position indexes showSongList because the adapter is filled from it in order.
                PlayClickedMusic(position, v);
            }
        });

        showMusicLstDialog = new Dialog(context, R.style.dialog);
        showMusicLstDialog.setContentView(createPlayingQueueView);

        // The dialog window is given half the display height and centred; for example, an 800 px
        // tall display gives a 400 px dialog.
        Window window = showMusicLstDialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();

        int height = getWindowManager().getDefaultDisplay().getHeight();
        params.height = height / 2;
        params.gravity = Gravity.CENTER;

        window.setAttributes(params);
        return showMusicLstDialog;
    }
    
    /**
     * The queue becomes a copy of allSongList, so that deleting the playing song removes it once
     * from each. mCurrentIndex is set even when the check below fails and nothing plays.
     */
    private void PlayMusicLocalAll(int position){
    	ContextApplication.songList = new SongList();
    	ContextApplication.songList.setLstSong(new Vector<Song>(allSongList.getLstSong()));
    	ContextApplication.mCurrentIndex = position;
    	// 及时发送播放的Broadcast
        if (ContextApplication.songList != null
                && ContextApplication.mCurrentIndex >= 0
                && ContextApplication.songList.size() > ContextApplication.mCurrentIndex
                && ContextApplication.songList.GetSong(ContextApplication.mCurrentIndex) != null) {
            // For 10 songs and position 3, every check passes and playback of index 3 is
            // requested. Position 10 fails the size check and sends nothing.
            ContextApplication.getInstance().SendPlayMusicBroadcast(this);
        }
    }
    
    private void DeleteMusicFromAll(int position,Boolean isDeleFile){
    	// position comes from the all-songs list, whose rows line up with allSongList.
    	Song songDele = allSongList.GetSong(position);
    	
    	// 先检查要删除的MusicInfo是不是正在播放的
        if (ContextApplication.songList != null
                && ContextApplication.mCurrentIndex >= 0
                && ContextApplication.songList.size() > ContextApplication.mCurrentIndex
                && ContextApplication.songList.GetSong(ContextApplication.mCurrentIndex) != null) {

            Song songPlay = ContextApplication.songList.GetSong(ContextApplication.mCurrentIndex);
            if(songPlay == null)
            	return;
            // Songs are matched by media ID rather than by index, because the queue may hold
            // another list, such as an album's songs.
            if (songPlay.getMediaID() == songDele.getMediaID()) {
                try {
                    MyLog.d("hotmusic", "ActivityMain_btnNext_onClick");
                    // 从播放列表中移除正在播放的歌曲
                    if (ContextApplication.songList != null
                            && ContextApplication.songList.size() > 0) {

                        // The playing song leaves the queue while mCurrentIndex stays, so whatever
                        // song slides into that slot is played. With 5 songs playing index 2, the
                        // old index 3 moves to 2 and plays.
                        ContextApplication.songList.remove(ContextApplication.mCurrentIndex);

                        // 及时发送播放的Broadcast
                        if (ContextApplication.songList
                                .GetSong(ContextApplication.mCurrentIndex) != null) {
                            ContextApplication.getInstance()
                                    .SendPlayMusicBroadcast(this);
                        }
                    } else {
                        return;
                    }
                } catch (Exception e) {
                    // A failure while updating the queue is only logged, and the deletion below
                    // still goes ahead.
                    MyLog.d("hotmusic","ActivityMain_btnNext_onClick_Exception:"+e.getMessage());
                }
            }
        }
        
        // 删除媒体库记录
        GetMusicData.deleteMedia(this,songDele.getMediaID());
        
        // 删除自身列表和内存列表
        songListAdapter.remove(position);
        songListAdapter.notifyDataSetChanged();
        // Dropping the same position from allSongList as from the adapter keeps the two aligned
        // for the next tap.
        allSongList.remove(position);
        
        // The song's record is also removed from the app database by media ID.
        ContextApplication.dbAdapter.deleteSongByMediaID(songDele.getMediaID());
        
        // Only the "Delete From SD Card" choice passes true, and the file is deleted only if it
        // still exists.
        if (isDeleFile) {
			File file = new File(songDele.getFilePath());
			if (file.exists()) {
				file.delete();
			}
			
		}
        
        // 更新播放列表
        Intent sendIntentDownlaoded = new Intent("DOWNLOADED");
        // Broadcast with the "DOWNLOADED" action and MRF_UPDATEDOWNLIST after every deletion,
        // whether or not the file was removed.
        sendIntentDownlaoded.putExtra("MainReceiverFlag", ReceiverFlag.MainReceiverFlag.MRF_UPDATEDOWNLIST);
        ContextApplication.getInstance().sendBroadcast(sendIntentDownlaoded);
    }

    /**
     * 处理点击了对话框列表中的歌曲的事件，以当前显示的歌曲作为播放列表并播放选中的歌曲
     * 
     * @param position
     *            选中的项目在当前显示的列表中的位置
     * @param v
     */
    private void PlayClickedMusic(int position, View v) {
        // 关闭本Dialog
        dismissDialog(DLG_SHOWSONGS);

        // 将播放列表替换为当前显示的歌曲
        ContextApplication.songList = new SongList();
        ContextApplication.songList.setLstSong(new Vector<Song>(showSongList.getLstSong()));
        // The queue becomes a copy of the singer's or album's songs, so that refilling the queue
        // leaves them as they are. position matches its order because onPrepareDialog fills the
        // adapter from showSongList in sequence.
        ContextApplication.mCurrentIndex = position;
        // 及时发送播放的Broadcast
        if (ContextApplication.songList != null
                && ContextApplication.mCurrentIndex >= 0
                && ContextApplication.songList.size() > ContextApplication.mCurrentIndex
                && ContextApplication.songList.GetSong(ContextApplication.mCurrentIndex) != null) {
            // For an album of 8 songs and a tap on row 5, the queue becomes those 8 songs and
            // index 5 is played.
            ContextApplication.getInstance().SendPlayMusicBroadcast(this);
        }
    }
}
