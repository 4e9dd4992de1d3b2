/*
 * Shows the favourite songs read from the database and plays a tapped one with the whole
 * favourites list as the queue. onCreate posts GUI_LoadMyLove, and handleMessage answers it by
 * loading the songs into showSongList and a fresh adapter. playDownloadMusic later copies
 * showSongList into the shared ContextApplication.songList. The back image opens Activity_TabHost.
 */
package my.talrorex.ushv;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import my.talrorex.ushv.Utils.CommonInfo;
import my.talrorex.ushv.entity.Song;
import my.talrorex.ushv.entity.SongList;
import my.talrorex.ushv.viewAdapter.SongListAdapter;

/**
 * 我的最爱歌曲列表
 */
public class Activity_MyLove extends MinPlayActivityBase {
	/**
     * UI内部控制相关常量
     */
	static final int GUI_Initialize = 6;
	static final int GUI_LoadMyLove = 15;
	

	private ListView lstViewMyLove;
	
	// 最爱歌曲列表适配器
    private SongListAdapter songListAdapter;
    
    // 从数据库中取出的最爱歌曲，以供播放使用
 	SongList showSongList;
	
	ImageView backview;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mylove);
		
		backview = (ImageView) findViewById(R.id.backToMain);
		backview.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Activity_MyLove.this,
						Activity_TabHost.class);
				startActivity(intent);
			}
		});
		
		lstViewMyLove = (ListView) findViewById(R.id.lstViewMyLove);
		
		lstViewMyLove.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// arg2 is the row position, which indexes showSongList because the adapter is
				// filled from it in order.
				playDownloadMusic(arg2);
			}});
		
        // 调用当前Activity公共的方法
        SetMiniPlayView();
        
        mUiHandler.sendEmptyMessage(GUI_LoadMyLove);
	}
	
	
	private void playDownloadMusic(int nPos){
		// The shared queue is emptied and refilled with the favourites. mCurrentIndex changes and
		// playback is requested only when nPos lies inside the filled queue; for example, 3 songs
		// and nPos 2 plays the third.
		ContextApplication.songList.clear();
		
		for (int i = 0; i < showSongList.size(); i++) {
			Song song = showSongList.GetSong(i);
			ContextApplication.songList.AddSong(song);
		}
		if(ContextApplication.songList.size()>nPos){
			ContextApplication.mCurrentIndex = nPos;
			ContextApplication.getInstance().SendPlayMusicBroadcast(this);
		}
	}
		
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		// Only GUI_LoadMyLove is handled. Other what values pass through, and false reports the
		// message as not fully handled.
		case GUI_LoadMyLove:
			setLstViewMyLove();
			break;
		}
		return false;
	}
	
	private void setLstViewMyLove() {
		showSongList = CommonInfo.GetSongListFromDb(ContextApplication.dbAdapter,4,-1);
		songListAdapter = new SongListAdapter(this, ContextApplication.dbAdapter);
		// A null result from the database leaves the adapter empty, so the list shows no rows.
		if (showSongList != null) {
            for (int i = 0; i < showSongList.size(); i++) {
            	songListAdapter.add(showSongList.GetSong(i));
            }
        }
		lstViewMyLove.setAdapter(songListAdapter);
	}

}
