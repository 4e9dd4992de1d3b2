/*
 * Shows the folders from ContextApplication.allFolderInfo in one list, and when a folder is
 * tapped, swaps that list for a second list of the folder's songs. Tapping a song copies the
 * folder's songs into the shared play queue and asks for playback. The two ListViews share one
 * screen and only one of them is visible at a time. setSongListView shows the song list, and the
 * back image and the Back key both hide it again. showSongList holds the songs of the folder
 * opened last, so playSelMusic relies on setSongListView having run first.
 */
package my.talrorex.ushv;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import my.talrorex.ushv.entity.FolderInfo;
import my.talrorex.ushv.entity.FolderList;
import my.talrorex.ushv.entity.Song;
import my.talrorex.ushv.entity.SongList;
import my.talrorex.ushv.viewAdapter.FolderAdapter;
import my.talrorex.ushv.viewAdapter.SongListAdapter;

/**
 * 按文件夹浏览本地音乐，点击文件夹后显示其中的歌曲
 */
public class Activity_Folder extends MinPlayActivityBase implements Handler.Callback {
	/**
     * UI内部控制相关常量
     */
	static final int GUI_Initialize = 6;
	
	/**
	 * Refers to the same object as ContextApplication.allFolderInfo, so the folder adapter works
	 * on the application's list.
	 */
	FolderList lstFolder;
	FolderAdapter mFolderAdapter;
	private ListView lstView_Folder;
	private ListView lstView_Song;
	
	// 从文件夹中取出的所有歌曲，以供播放使用
			SongList showSongList;
	private ImageView backview;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.folder_music);
		lstView_Folder = (ListView) findViewById(R.id.lstFolders);
		lstView_Song = (ListView) findViewById(R.id.lstSongs);
		// The song list starts hidden and becomes visible only after a folder is picked.
		lstView_Song.setVisibility(View.GONE);
		lstFolder = ContextApplication.allFolderInfo;
		mFolderAdapter = new FolderAdapter(this);
		mFolderAdapter.setList(lstFolder);
		lstView_Folder.setAdapter(mFolderAdapter);
		lstView_Folder.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// arg2 is the tapped row's position and is passed on as an index into lstFolder.
				setSongListView(arg2);
			}
		});
		lstView_Song.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				playSelMusic(arg2);
			}});
		
		backview = (ImageView) findViewById(R.id.backToMain);
		backview.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// While songs are showing, back returns to the folder list instead of leaving, the
				// same as the Back key in onKeyDown. Only from the folder list does it open
				// Activity_TabHost.
				if(lstView_Song.getVisibility()==View.VISIBLE){
					lstView_Song.setVisibility(View.GONE);
					lstView_Folder.setVisibility(View.VISIBLE);
				}
				else{
				Intent intent = new Intent(Activity_Folder.this,
						Activity_TabHost.class);
				startActivity(intent);
				}
			}
		});

		// 调用公共的方法，"底部控制面板"控制
		SetMiniPlayView();
		
		mUiHandler.sendEmptyMessage(GUI_Initialize);
	}
	
	private void playSelMusic(int nPos){
		// The shared queue is emptied and refilled with the open folder's songs. For a folder of 5
		// songs and nPos 2, the queue holds those 5 songs and index 2 is played.
		ContextApplication.songList.clear();
		
		for (int i = 0; i < showSongList.size(); i++) {
			Song song = showSongList.GetSong(i);
			ContextApplication.songList.AddSong(song);
		}
		// The index is set and playback is requested only when nPos lies inside the queue.
		// Otherwise mCurrentIndex keeps its old value.
		if(ContextApplication.songList.size()>nPos){
			ContextApplication.mCurrentIndex = nPos;
			ContextApplication.getInstance().SendPlayMusicBroadcast(this);
		}
	}
	
	private void setSongListView(int nPos) {
		FolderInfo selFolder = lstFolder.GetFolderInfo(nPos);
		showSongList = selFolder.getSongList();
		SongListAdapter songListAdapter = new SongListAdapter(
				this,ContextApplication.dbAdapter);
		// A folder with no song list leaves the new adapter empty, but the song view is still
		// shown.
		if (showSongList != null) {
			for (int i = 0; i < showSongList.size(); i++) {
				songListAdapter.add(showSongList.GetSong(i));
			}
		}
		lstView_Song.setVisibility(View.VISIBLE);
		lstView_Folder.setVisibility(View.GONE);
		lstView_Song.setAdapter(songListAdapter);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bHandle = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back is consumed only while songs are showing. Any other key, or Back on the folder
			// list, goes to the superclass.
			if(lstView_Song.getVisibility()==View.VISIBLE){
				lstView_Song.setVisibility(View.GONE);
				lstView_Folder.setVisibility(View.VISIBLE);
				bHandle = true;
			}
			break;
		}
		if (!bHandle) {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}
	

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case GUI_Initialize:
			InitView();
			break;
		}
		// Returning false reports that this callback did not fully handle the message.
		return false;
	}
	
	private void InitView() {
		
	}

}
