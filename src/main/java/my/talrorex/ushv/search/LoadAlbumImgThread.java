/*
 * Looks for an <album>.jpg file under the album cache directory and decodes it, or, if it is
 * absent and auto-download is on, downloads it to that path and decodes the saved file. The bitmap
 * goes to the handler given at construction, and nothing is posted when no bitmap results. The
 * work runs on this thread, away from the caller's.
 */
package my.talrorex.ushv.search;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import java.io.File;

import my.talrorex.ushv.MinPlayActivityBase;
import my.talrorex.ushv.Utils.Helper;
import my.talrorex.ushv.Utils.MusicUtils;
import my.talrorex.ushv.Utils.MyLog;
import my.talrorex.ushv.download.DownloadHelper;
import my.talrorex.ushv.entity.Song;

/**
 * Loads an album cover from the cache file, or downloads it when allowed. A decoded bitmap is
 * posted with arg1 = GUI_LoadAlbumImg and arg2 = media ID. setSong must be called before start.
 */
public class LoadAlbumImgThread extends Thread {

	Song mSong;
	boolean mIsAutoDownloadAlbum = true;
	Handler handler = null;

	public LoadAlbumImgThread(Handler handler) {
		this.handler = handler;

	}

	public void setSong(Song song) {
		this.mSong = song;
	}

	public void setIsAutoDownloadAlbum(boolean isAutoDownload) {
		this.mIsAutoDownloadAlbum = isAutoDownload;
	}

	@Override
	public void run() {
		
		Bitmap bp = null;
		
		// The path is built from the album name alone, so songs with the same album name share one
		// cover file.
		String albumImgPath = Helper.SDDOWNALBUMIMGPATH + mSong.getAlbum() + ".jpg";
		File fileAlbum = new File(albumImgPath);
		if (fileAlbum.exists()) {
			bp = MusicUtils.decodeFile(fileAlbum, 300);
		} else if (true == mIsAutoDownloadAlbum) {
			
			MyLog.d("hotmusic","Thread start download Album Image_mIsAutoDownloadAlbum:" + mIsAutoDownloadAlbum);
			Boolean ret = DownloadHelper.downloadAlbumImg(albumImgPath, mSong.getAlbum(), mSong.getArtist());
			if (ret) {
				// A true download result is not relied on alone; the file must also exist before
				// it is decoded.
				File fileAlbumRet = new File(albumImgPath);
				if (fileAlbumRet.exists()) {
					bp = MusicUtils.decodeFile(fileAlbumRet, 300);
				}
			}
		}
		MyLog.d("hotmusic", String.format("LoadAlbumImgThread Song Name:%s", mSong.getTitle()));
		
		if (bp != null) {
			Message msg = new Message();
			msg.arg1 = MinPlayActivityBase.GUI_LoadAlbumImg;
			msg.obj = bp;
			// The long media ID is narrowed to int to fit arg2.
			msg.arg2 = (int) mSong.getMediaID();
			handler.sendMessage(msg);
		}

	}

}
