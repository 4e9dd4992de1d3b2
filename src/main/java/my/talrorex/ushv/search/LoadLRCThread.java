package my.talrorex.ushv.search;

import android.os.Handler;
import android.os.Message;

import my.talrorex.ushv.MinPlayActivityBase;
import my.talrorex.ushv.entity.Song;
import my.talrorex.ushv.lrc.Lyric;

/**
 * Builds the Lyric off the calling thread and always posts it with arg1 = GUI_LoadLRC. setSong
 * must be called before start.
 */
public class LoadLRCThread extends Thread {

	Song mSong;
	boolean mIsAutoDownloadLyric = true;
	Handler handler = null;

	public LoadLRCThread(Handler handler){
		this.handler = handler;
	}
	public void setSong(Song song) {
		this.mSong = song;
	}
	public void setIsAutoDownloadLyric(boolean isAutoDownload) {
		this.mIsAutoDownloadLyric = isAutoDownload;
	}

	@Override
	public void run() {
		Lyric lyric  = new Lyric(mSong,mIsAutoDownloadLyric);
		Message msg = new Message();
		msg.arg1 = MinPlayActivityBase.GUI_LoadLRC;
		msg.obj = lyric;
		handler.sendMessage(msg);
	}
}
